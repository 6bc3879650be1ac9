package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Drives the client-side glow on everything a {@link CompanionEntity} reveals: every living non-player
 * within a revealing companion's reveal radius, plus the victim of a thrown shield. Each client tick the
 * glow is set for every revealed mob, and the original glow flag is restored once a mob is no longer
 * revealed.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class RevealOverlay {

    /**
     * Companions are searched within this many blocks of the player, so a companion farther out
     * reveals nothing even if its radius would reach the player.
     */
    private static final double SEER_SEARCH = 64.0D;

    /** Revealed mob id -> the glow flag to restore when it is no longer revealed. */
    private static final Map<Integer, Boolean> LIT = new HashMap<>();
    /**
     * The level the ids in LIT belong to; entity ids are only meaningful within one ClientLevel.
     */
    private static ClientLevel litLevel;

    private RevealOverlay() {}

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level != litLevel) { // rejoin / dimension change: drop stale ids + never restore into a dead level
            LIT.clear();
            litLevel = level;
        }
        if (level == null || mc.player == null) return;

        Set<Integer> revealed = new HashSet<>();

        // Every revealing companion near the player lights up the living mobs around it.
        for (CompanionEntity seer : level.getEntitiesOfClass(CompanionEntity.class,
                mc.player.getBoundingBox().inflate(SEER_SEARCH), CompanionEntity::isRevealing)) {
            double r = seer.getRevealRadius();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    seer.getBoundingBox().inflate(r), LivingEntity::isAlive)) {
                // The seer itself is a LivingEntity inside its own box, so it is skipped here
                // along with players.
                if (e == seer || e instanceof Player) continue; // players are never revealed
                // The box query is a cube of half-width r; this trims its corners to a true sphere
                // of radius r.
                if (e.distanceToSqr(seer) > r * r) continue;
                // add() is false for a mob already lit by an earlier seer this tick, so
                // setClientGlow runs once per mob per tick.
                if (revealed.add(e.getId())) {
                    boolean was = CompanionEntity.setClientGlow(e, true);
                    // putIfAbsent keeps the flag saved on the first tick of the reveal; later
                    // ticks would return true (our own glow) and must not overwrite it.
                    LIT.putIfAbsent(e.getId(), was);
                }
            }
        }

        // The victim of a thrown shield is outlined as well.
        for (CompanionEntity thrower : level.getEntitiesOfClass(CompanionEntity.class,
                mc.player.getBoundingBox().inflate(SEER_SEARCH), c -> c.shieldThrowVictim() != null)) {
            LivingEntity victim = thrower.shieldThrowVictim();
            // A victim already revealed by a seer is skipped, so its saved flag stays the
            // pre-reveal one.
            if (victim != null && victim.isAlive() && revealed.add(victim.getId())) {
                boolean was = CompanionEntity.setClientGlow(victim, true);
                LIT.putIfAbsent(victim.getId(), was);
            }
        }

        // Un-glow anything that is no longer revealed, restoring its original glow flag.
        LIT.entrySet().removeIf(entry -> {
            if (revealed.contains(entry.getKey())) return false;
            // A mob that has unloaded or died returns null; its entry is still dropped so LIT
            // cannot grow without bound.
            Entity e = level.getEntity(entry.getKey());
            if (e != null) CompanionEntity.setClientGlow(e, entry.getValue());
            return true;
        });
    }
}
