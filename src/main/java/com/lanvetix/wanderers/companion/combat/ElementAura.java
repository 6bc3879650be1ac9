package com.lanvetix.wanderers.companion.combat;

/**
 * The current elemental-application aura
 * on a mob (attached via {@link com.lanvetix.wanderers.registry.ModAttachments#ELEMENT_AURA}).
 * Set by {@link ElementSystem#applyElement}: a single aura slot.
 * A same-element hit just refreshes the timer; a different element that reacts triggers the
 * reaction and clears the slot; a non-reacting new element simply overwrites the slot.
 *
 * @param element      element currently on the target — physical = no aura
 * @param expiry game tick the aura dissolves at — {@code <= currentTick} means inert
 */
public record ElementAura(Element element, long expiry) {
    /** Sentinel for "no aura". */
    public static final ElementAura NONE = new ElementAura(Element.PHYSICAL, 0L);

    /**
     * Both a future expiry and a non-physical element are needed; NONE is inactive at every tick.
     */
    public boolean isActive(long now) {
        return expiry > now && element != Element.PHYSICAL;
    }
}
