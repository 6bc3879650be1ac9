package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.client.ReplayCompat;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side creeper sense: while a companion with a warn radius is near the
 * player, living creepers close to the player get a client-only glow. Each
 * entity's previous glow state is remembered and restored once it leaves
 * range or the sense ends.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class HydroSenseOverlay {
    private HydroSenseOverlay() {}

    private static final double SENSER_SEARCH = 64.0D;
    private static final double GLOW_RADIUS = 6.0D;

    // Entities we made glow, id -> the value to restore when they leave range.
    private static final Map<Integer, Boolean> LIT = new HashMap<>();
    /**
     * This is the level whose entity ids are in LIT. Ids are per level.
     */
    private static ClientLevel litLevel;

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Old entries are dropped without restoring, since their entities belong to the previous
        // level.
        if (level != litLevel) { LIT.clear(); litLevel = level; } // changed world: just forget
        Player me = ReplayCompat.self(mc);
        // LIT is kept unchanged while there is no player, so restoring waits until one is back.
        if (level == null || me == null) return;

        Set<Integer> lit = new HashSet<>();
        // Sensing needs some companion with warnRadius > 0 inside a box 64 blocks around the
        // player.
        boolean sensing = !level.getEntitiesOfClass(CompanionEntity.class,
                me.getBoundingBox().inflate(SENSER_SEARCH), c -> c.warnRadius() > 0).isEmpty();
        if (sensing) {
            for (Creeper creeper : level.getEntitiesOfClass(
                    Creeper.class, me.getBoundingBox().inflate(GLOW_RADIUS), LivingEntity::isAlive)) {
                // The box query reaches its corners, beyond 6 blocks, so this cuts it down to a
                // 6-block sphere. lit.add also skips a creeper already handled.
                if (creeper.distanceToSqr(me) > 6.0D * 6.0D || !lit.add(creeper.getId())) continue;
                boolean was = CompanionEntity.setClientGlow(creeper, true);
                // On later ticks the glow is already ours, so only the first stored value is kept.
                LIT.putIfAbsent(creeper.getId(), was); // keep the original glow state
            }
        }
        // Drop and restore anything that left the ring or lost the sense.
        LIT.entrySet().removeIf(en -> {
            if (lit.contains(en.getKey())) return false;
            Entity gone = level.getEntity(en.getKey());
            // An entity no longer in the level is just forgotten, with nothing to restore.
            if (gone != null) CompanionEntity.setClientGlow(gone, en.getValue());
            return true;
        });
    }
}
