package com.lanvetix.wanderers.compat;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Vanilla villager helpers for companions: finding the nearest villager,
 * naming it, and expanding villager placeholders in lines. MCA details are
 * read through {@link McaCompat}.
 */
public final class Villagers {

    /** How far a companion notices a villager, in blocks. */
    public static final double RANGE = 16.0;

    /** The colour of a chat line spoken at a villager. */
    public static final int SPEECH_TINT = 0x8C7A5C;

    private Villagers() {}

    /** The villager nearest the companion, or {@code null} when there is none. */
    public static Villager nearest(CompanionEntity companion) {
        return nearest(companion.level(), companion.position(), RANGE);
    }

    /** The living villager nearest {@code from} within {@code range}, or {@code null}. */
    public static Villager nearest(Level level, Vec3 from, double range) {
        // A cube with half-side range, so corners reach further than range: with 16 a villager up
        // to about 27.7 blocks away can still be picked.
        AABB box = new AABB(
                from.x - range, from.y - range, from.z - range,
                from.x + range, from.y + range, from.z + range);
        Villager best = null;
        // Starting at MAX_VALUE lets the first villager always win; no villagers leaves best null.
        double bestSqr = Double.MAX_VALUE;
        for (Villager villager : level.getEntitiesOfClass(Villager.class, box, LivingEntity::isAlive)) {
            // Squared distance keeps the same ordering without a square root.
            double sqr = villager.position().distanceToSqr(from);
            // Strict comparison keeps the first villager found on a tie.
            if (sqr < bestSqr) {
                bestSqr = sqr;
                best = villager;
            }
        }
        return best;
    }

    /** Whether the companion is standing in a village (server side only). */
    public static boolean inVillage(CompanionEntity companion) {
        // Always false on the client.
        return companion.level() instanceof ServerLevel server
                && server.isVillage(companion.blockPosition());
    }

    /**
     * The name the companion would speak for this villager: its display name
     * when it has a custom name that differs from the generic type name,
     * otherwise "the villager".
     */
    public static String name(Villager villager) {
        if (villager == null) {
            return "the villager";
        }
        // An unnamed villager displays its type or profession description, so only a villager
        // with a custom name is spoken of by name.
        String named = villager.getDisplayName().getString();
        String generic = villager.getType().getDescription().getString();
        return villager.getCustomName() != null && !named.isBlank() && !named.equals(generic) ? named : "the villager";
    }

    /**
     * Expands the villager placeholders {@code {villager}}, {@code {village}}
     * and {@code {partner}}. A placeholder whose fact is unknowable collapses
     * to a natural phrase ("this place", "your family").
     */
    public static String substitute(CompanionEntity companion, ServerPlayer player, String line) {
        // Fast path: without a brace there is no placeholder to expand.
        if (line.indexOf('{') < 0) {
            return line;
        }
        // Each placeholder is checked first so the entity search and MCA lookups run only when
        // needed.
        if (line.contains("{villager}")) {
            // With no villager in range, name(null) gives "the villager".
            line = line.replace("{villager}", name(nearest(companion)));
        }
        if (line.contains("{village}")) {
            String village = McaCompat.villageName(companion);
            line = line.replace("{village}", village == null ? "this place" : village);
        }
        if (line.contains("{partner}")) {
            // A null player leads to a null name, so this falls back to "your family".
            String partner = McaCompat.playerPartnerName(player);
            line = line.replace("{partner}", partner == null ? "your family" : partner);
        }
        return line;
    }
}
