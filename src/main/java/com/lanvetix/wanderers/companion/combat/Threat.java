package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Decides who a wanderer treats as hostile.
 * <p>
 * A foe is an {@link Enemy}, or a mob targeting a player or a companion. Other companions are
 * never foes on that account, and tamed animals only when they target a player or a companion.
 * <p>
 * Players and companions of a different side become rivals when the sides are at war
 * ({@link WarDeclarations}), when either side is targeting the other, or while a remembered feud
 * is still fresh.
 */
public final class Threat {

    /** How long a declared war counts, in ticks. */
    private static final int WAR_MEMORY = 200;
    /** How long a remembered feud counts, in ticks. */
    private static final long FEUD_MEMORY = 1_200L;

    private Threat() {}

    /**
     * Is this entity hostile regardless of who is asking?
     */
    public static boolean isFoe(Entity entity) {
        LivingEntity aimedAt = entity instanceof Mob mob ? mob.getTarget() : null;
        boolean atUs = aimedAt instanceof Player || aimedAt instanceof CompanionEntity;

        // other wanderers are never foes here
        if (entity instanceof CompanionEntity) {
            // Checked before Enemy, so a companion is never a general foe even if it is also an
            // Enemy.
            return false;
        }

        // tamed animals only when they target a player or a companion
        if (entity instanceof TamableAnimal tame && tame.isTame()) {
            // Checked before Enemy, so a tamed Enemy is a foe only while targeting a player or
            // companion; an untamed one falls through.
            return atUs;
        }

        // hostile mobs
        if (entity instanceof Enemy) {
            return true;
        }

        // other mobs targeting a player or a companion
        return atUs;
    }

    /**
     * Is this entity a foe in general, or a rival of {@code self}?
     */
    public static boolean isFoeOf(@Nullable LivingEntity self, Entity entity) {
        // With a null self, only general foes count.
        return isFoe(entity) || (self != null && isRival(self, entity));
    }

    /**
     * Who a living thing fights for, if anyone: the player herself for a player, the
     * {@linkplain TamableAnimal#getOwnerUUID() owner} for a tamed creature, and nothing for
     * anything else.
     */
    @Nullable
    public static UUID sideOf(@Nullable Entity e) {
        if (e instanceof Player p) return p.getUUID();
        // An untamed creature has no owner UUID and so no side.
        if (e instanceof TamableAnimal t) return t.getOwnerUUID();
        return null;
    }

    /** Is {@code e} fighting for the side {@code side}? An entity with no side never is. */
    private static boolean onSide(@Nullable Entity e, UUID side) {
        return e != null && side.equals(sideOf(e));
    }

    /**
     * Is this player or companion a rival of {@code self} right now? Only across different sides,
     * only when PvP is allowed, and only while a feud is fresh or the sides are at war.
     */
    public static boolean isRival(LivingEntity self, Entity entity) {
        if (!(entity instanceof CompanionEntity) && !(entity instanceof Player)) {
            return false;
        }
        // Herself and the dead are never rivals.
        if (entity == self || !(entity instanceof LivingEntity them) || !them.isAlive()) {
            return false;
        }
        // spectators and creative players take no part
        if (them instanceof Player p && (p.isSpectator() || p.isCreative())) {
            return false;
        }
        UUID ours = sideOf(self);
        UUID theirs = sideOf(them);
        // Both need a side, and the sides must differ.
        if (ours == null || theirs == null || ours.equals(theirs)) {
            return false;
        }
        // a server without PvP has no rivals
        if (self.level().getServer() != null && !self.level().getServer().isPvpAllowed()) {
            // Where there is no server, the PvP rule is not checked.
            return false;
        }
        // a feud she still remembers
        long now = self.level().getGameTime();
        // The feud is checked first, so a rivalry outlives the war by up to FEUD_MEMORY ticks
        // (1200, i.e. 60 s).
        if (self instanceof CompanionEntity c && c.feudFresh(theirs, now, FEUD_MEMORY)) {
            return true;
        }
        // at war now: remember it as a feud
        if (atWar(self, them, ours, theirs)) {
            // The feud is refreshed on every check that finds war, so it runs from the last such
            // check.
            if (self instanceof CompanionEntity c) c.rememberFeud(theirs, now);
            return true;
        }
        return false;
    }

    /**
     * Are the two sides at war: a recent declaration, or either side targeting the other?
     */
    private static boolean atWar(LivingEntity self, LivingEntity them, UUID ours, UUID theirs) {
        long now = self.level().getGameTime();
        // WAR_MEMORY is 200 ticks, i.e. 10 s.
        if (WarDeclarations.declared(ours, theirs, now, WAR_MEMORY)) return true;

        // they are targeting one of ours
        if (them instanceof Mob mob && onSide(mob.getTarget(), ours)) return true;

        // we or our owner are targeting one of theirs
        LivingEntity owner = (self instanceof CompanionEntity c) ? c.getOwner() : self;
        // A player's owner resolves to herself, so she is checked once.
        for (LivingEntity us : (owner != null && owner != self) ? List.of(self, owner) : List.of(self)) {
            if (us instanceof Mob mob && onSide(mob.getTarget(), theirs)) return true;
        }
        return false;
    }

    /** The opposite of {@link #isFoe}. */
    public static boolean isInnocent(Entity entity) {
        return !isFoe(entity);
    }

    /**
     * Is this entity a danger to the given ally: a foe in general, or a mob targeting that ally?
     */
    public static boolean threatens(Entity entity, LivingEntity ally) {
        return isFoe(entity) || (entity instanceof Mob mob && mob.getTarget() == ally);
    }

    /**
     * The friendly-fire guard: may the caster hurt this entity? Never herself, her owner, or
     * companions of the same owner; players and companions only when they are rivals.
     */
    public static boolean canHarm(CompanionEntity caster, Entity hit) {
        // Non-living entities are never harmed.
        if (hit == caster || !(hit instanceof LivingEntity)) {
            return false;
        }
        UUID ownerId = caster.getOwnerUUID();
        // An ownerless caster may harm any living thing but a player or herself, with no rival
        // check.
        if (ownerId == null) {
            return !(hit instanceof Player);
        }
        // her owner
        if (hit instanceof Player p && ownerId.equals(p.getUUID())) {
            return false;
        }
        // players and companions only when rivals
        if ((hit instanceof Player || hit instanceof CompanionEntity) && !isRival(caster, hit)) {
            // The rival check also rejects same-side companions; the same-owner check below
            // catches companions this one lets through.
            return false;
        }
        // companions of the same owner
        if (hit instanceof CompanionEntity c && ownerId.equals(c.getOwnerUUID())) {
            return false;
        }
        return true;
    }
}
