package com.lanvetix.wanderers.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Stable references to the small UI icons of the companion screens.
 *
 * <p>The icons live on one shared <b>14&nbsp;px sprite sheet</b>
 * ({@code textures/gui/icons.png}) of 256&times;256. Every icon is
 * <b>14&times;14</b>; the {@link Icon} pairs below are the top-left of each
 * icon on the sheet. Drawing is done with
 * {@link #draw(GuiGraphics, Icon, int, int)}.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class CompanionIcons {

    /**
     * Holds only constants and a static helper, so it is never instantiated.
     */
    private CompanionIcons() {}

    /** Shared companion-UI icon sheet. */
    public static final ResourceLocation SHEET = ResourceLocation.fromNamespaceAndPath("wanderers", "textures/gui/icons.png");

    /**
     * The blit needs the full sheet size to turn pixel coordinates into texture coordinates, so
     * this must match the real size of icons.png or every icon samples the wrong region.
     */
    private static final int SHEET_SIZE = 256;
    /** Every icon, at the size it is blitted. */
    private static final int ICON = 14;

    /** A slot on {@link #SHEET}: its top-left (u, v). */
    public record Icon(int u, int v) {}

    // --- Slots on the shared sheet (top-left) ---
    /** Interaction-log icon. */
    public static final Icon INTERACTION_LOG = new Icon(33, 17);
    /** Note icon, blue variant. */
    public static final Icon NOTE_BLUE  = new Icon(49, 1);
    /** Note icon, white variant. */
    public static final Icon NOTE_WHITE = new Icon(65, 1);
    /** Third person icon. */
    public static final Icon PERSON_3 = new Icon(33, 1);

    // --- Person icons ---
    /** First person icon. */
    public static final Icon PERSON_1 = new Icon(81, 17);
    /** Second person icon. */
    public static final Icon PERSON_2 = new Icon(129, 17);

    // --- Affinity faces ---
    /** Neutral affinity. */
    public static final Icon AFFINITY_NEUTRAL  = new Icon(81, 1);
    /** Negative affinity. */
    public static final Icon AFFINITY_NEGATIVE = new Icon(97, 1);
    /** High affinity. */
    public static final Icon AFFINITY_HIGH     = new Icon(113, 1);

    // --- Home buttons ---
    /** Set-home button. */
    public static final Icon HOME_SET = new Icon(97, 17);
    /** Clear-home (unset) button. */
    public static final Icon HOME_UNSET = new Icon(113, 17);

    /** Draw an icon at {@code (x,y)}, at full size. */
    public static void draw(GuiGraphics g, Icon icon, int x, int y) {
        // Width and height on screen equal the region taken from the sheet, so icons are drawn
        // 1:1; a slot must start at least 14 px from the right and bottom edges of the 256 px
        // sheet.
        g.blit(SHEET, x, y, ICON, ICON, icon.u(), icon.v(), ICON, ICON, SHEET_SIZE, SHEET_SIZE);
    }
}
