package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Short stuns: while stunned, an entity's blows are cancelled and it is
 * rooted in place until the stun runs out.
 */
@EventBusSubscriber(modid = "wanderers")
public final class HitStun {
    private HitStun() {}

    private static final boolean TRACE = DevHooks.tracing();

    private static final String KEY = "wanderers_stunned_until";

    /** Stunned until this tick (game time). Monotonic: never shortens an
     *  existing stun. Stored in the entity's persistent data. */
    public static void stun(LivingEntity e, int ticks) {
        // Does nothing for zero or negative lengths, on the client, or where
        // CompanionEntity.ccImmune holds.
        if (ticks <= 0 || e.level().isClientSide() || CompanionEntity.ccImmune(e)) return;
        // Absolute game time, kept in persistent data so it is saved with the entity. Example: at
        // time 1000, stun(30) stores 1030; a later stun(10) at 1010 gives 1020 and is not stored.
        long until = e.level().getGameTime() + ticks;
        CompoundTag data = e.getPersistentData();
        // A missing key reads as 0, so the first stun is always stored.
        if (data.getLong(KEY) < until) data.putLong(KEY, until);
    }

    /** Drop a stun at once. */
    public static void clear(LivingEntity e) {
        if (e.level().isClientSide()) return;
        e.getPersistentData().remove(KEY);
        AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(ROOT_ID);
    }

    public static boolean isStunned(Entity e) {
        // False for null or non-living entities and always on the client. Stunned through tick
        // until minus 1.
        return e instanceof LivingEntity le
            && !le.level().isClientSide()
            && le.getPersistentData().getLong(KEY) > le.level().getGameTime();
    }

    /**
     * A stunned attacker cannot deal damage: any damage whose source entity
     * is stunned is cancelled. Damage without a source entity still applies.
     */
    @SubscribeEvent
    static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage with no source entity passes null here, which isStunned rejects.
        if (isStunned(event.getSource().getEntity())) {
            event.setCanceled(true);
            if (TRACE && event.getEntity().level() instanceof ServerLevel sl) {
                MutableComponent msg = Component.literal(String.format("[stun] %s's blow on %s cancelled (%.1f)",
                    event.getSource().getEntity().getName().getString(),
                    event.getEntity().getName().getString(), event.getAmount()));
                // Trace only: every player on the server sees it.
                sl.getServer().getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(msg));
            }
        }
    }

    /** The root: present while stunned, gone the tick it isn't. Self-cleaning
     *  both ways, so nothing else needs to know the modifier exists. */
    private static final ResourceLocation ROOT_ID =
        ResourceLocation.fromNamespaceAndPath("wanderers", "hit_stun");

    @SubscribeEvent
    static void onTick(EntityTickEvent.Pre event) {
        // Entities with no stored stun leave after one key lookup.
        if (!(event.getEntity() instanceof LivingEntity le) || le.level().isClientSide()
                || !le.getPersistentData().contains(KEY)) return;
        AttributeInstance speed = le.getAttribute(Attributes.MOVEMENT_SPEED);
        if (isStunned(le)) {
            if (le instanceof Mob mob) mob.getNavigation().stop();
            // -1.0 with ADD_MULTIPLIED_TOTAL scales the final speed by 0. Transient modifiers
            // aren't saved, so after a reload this adds it again while the stored stun still runs.
            if (speed != null && !speed.hasModifier(ROOT_ID))
                speed.addTransientModifier(new AttributeModifier(
                    ROOT_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            // stun over: drop both the modifier and the stored record
            if (speed != null) speed.removeModifier(ROOT_ID);
            // With the key gone, later ticks leave at the check above.
            le.getPersistentData().remove(KEY);
        }
    }
}
