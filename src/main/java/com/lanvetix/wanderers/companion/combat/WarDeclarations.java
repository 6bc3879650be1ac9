package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.util.WorldClocks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Tracks war between sides of players and companions.
 * <p>
 * Every blow from one side to another is recorded per direction. A second blow in the same
 * direction within {@link #STRIKE_WINDOW} ticks declares war between the two sides, and further
 * blows while war stands keep it fresh.
 */
@EventBusSubscriber(modid = "wanderers")
public final class WarDeclarations {

    /**
     * Ticks within which a repeated blow declares war.
     */
    public static final int STRIKE_WINDOW = 200;

    /**
     * Time of the last blow per direction, keyed "from>to".
     */
    private static final Map<String, Long> LAST_BLOW = WorldClocks.track(new HashMap<>());
    /**
     * Time war was last declared or refreshed per pair of sides, keyed "a|b".
     */
    private static final Map<String, Long> DECLARED = WorldClocks.track(new HashMap<>());

    private WarDeclarations() {
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Blows that end up dealing no damage never count toward war.
        if (event.getNewDamage() <= 0) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Only tracked on the server.
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }
        // only blows between players and companions count
        if (!(victim instanceof Player) && !(victim instanceof CompanionEntity)) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof Player) && !(attacker instanceof CompanionEntity)) {
            return;
        }
        UUID from = Threat.sideOf(attacker);
        UUID to = Threat.sideOf(victim);
        // The blow is ignored when either side is missing or both sides are the same.
        if (from == null || to == null || from.equals(to)) {
            return; // no side, or the same side
        }
        long now = level.getGameTime();

        // put records this blow and returns the previous one in one step. Keys are per direction,
        // so A hitting B and B hitting A do not add up.
        Long last = LAST_BLOW.put(from + ">" + to, now);
        // The window is inclusive, e.g. blows at 1000 and 1200 declare war and 1000 and 1201 do
        // not; a timestamp ahead of now never counts.
        boolean second = last != null && now - last >= 0 && now - last <= STRIKE_WINDOW;
        // Once war stands, any blow in either direction within STRIKE_WINDOW of the last
        // declaration refreshes it.
        if (second || declared(from, to, now, STRIKE_WINDOW)) {
            DECLARED.put(pair(from, to), now);
        }
    }

    /** Was war declared between these sides within {@code memory} ticks? */
    public static boolean declared(UUID a, UUID b, long now, long memory) {
        Long at = DECLARED.get(pair(a, b));
        // The bound is exclusive, e.g. declared at 1000 with memory 200, it counts through 1199.
        return at != null && now - at >= 0 && now - at < memory;
    }

    /**
     * Clears every war and recorded blow involving the given side.
     */
    public static void callOff(UUID side) {
        String s = side.toString();
        // Keys are built from UUID strings, so the side is matched as the first or second part of
        // the key.
        DECLARED.keySet().removeIf(k -> k.startsWith(s + "|") || k.endsWith("|" + s));
        LAST_BLOW.keySet().removeIf(k -> k.startsWith(s + ">") || k.endsWith(">" + s));
    }

    private static String pair(UUID a, UUID b) {
        // Ordered, so both directions share one key and {@link #declared} is symmetric.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }
}
