package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Feeds combat events into each companion's {@link FightLedger} and banks the
 * Battle IQ a finished fight was worth.
 */
@EventBusSubscriber(modid = "wanderers")
public final class BattleIqEvents {
    /** How far party members count toward the party's strength. */
    private static final double PARTY_RANGE = 32.0;
    /** Bounds on the difficulty multiplier. */
    private static final float MIN_DIFFICULTY = 0.25f;
    private static final float MAX_DIFFICULTY = 2.0f;
    /** Below this HP fraction is a close call worth noting. */
    private static final float CLOSE_CALL = 0.30f;

    private BattleIqEvents() {}

    /** Hits, in both directions: dealt and taken. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Zero-damage hits, such as fully blocked ones, teach nothing.
        if (victim.level().isClientSide() || event.getNewDamage() <= 0) return;
        Entity attacker = event.getSource().getEntity();

        // She hit a foe: note it, and credit repeated hits.
        if (attacker instanceof CompanionEntity c && c != victim && Threat.isFoeOf(c, victim)) {
            FightLedger ledger = open(c);
            ledger.noteFoe(victim.getUUID(), victim.getMaxHealth());
            // MULTI_HIT is credited only when noteHit reports true for this hit, judged against
            // the current game time.
            if (ledger.noteHit(victim.getUUID(), victim.level().getGameTime())) {
                learn(c, FightLedger.Lesson.MULTI_HIT);
            }
        }

        // A foe hit her: note the foe and her remaining health.
        if (victim instanceof CompanionEntity c && attacker instanceof LivingEntity foe
                && foe != c && Threat.isFoeOf(c, foe)) {
            FightLedger ledger = open(c);
            ledger.noteFoe(foe.getUUID(), foe.getMaxHealth());
            // The max(1f, …) keeps this from dividing by zero. Example: 6 of 20 health notes 0.3.
            ledger.noteHealth(c.getHealth() / Math.max(1f, c.getMaxHealth()));
        }
    }

    /** Kills she dealt; a companion's own death is not handled here. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Companion deaths are skipped here; companions going down reach onDowned instead.
        if (dead.level().isClientSide() || dead instanceof CompanionEntity) return;

        // Credit the kill to the companion that landed it.
        if (event.getSource().getEntity() instanceof CompanionEntity c
                && Threat.isFoeOf(c, dead)) {
            boolean right = BattleTactics.wasRightKill(c, dead);
            learn(c, right ? FightLedger.Lesson.RIGHT_KILL : FightLedger.Lesson.KILL);
        }
    }

    /** A companion was downed: she learns from it, and a foe companion that downed her gets the kill. */
    public static void onDowned(CompanionEntity fallen, DamageSource source) {
        if (fallen.level().isClientSide()) return;
        learn(fallen, FightLedger.Lesson.DOWNED);
        if (source != null && source.getEntity() instanceof CompanionEntity c && c != fallen
                && Threat.isFoeOf(c, fallen)) {
            learn(c, BattleTactics.wasRightKill(c, fallen)
                    ? FightLedger.Lesson.RIGHT_KILL : FightLedger.Lesson.KILL);
        }
    }

    /**
     * Reactions. Both halves of the credit: the actor who CAUSED it, and the
     * party mate who PRIMED it.
     */
    public static void onReaction(ReactionEvents.Context ctx) {
        if (ctx.source() instanceof CompanionEntity c && !c.level().isClientSide()) {
            learn(c, FightLedger.Lesson.REACTION);
            // Whoever left the aura, if it is another companion with the same owner.
            UUID primer = ElementSystem.state(ctx.victim()).auraBy;
            // Only a different companion sharing her non-null owner gets PRIMED; priming her own
            // reaction earns nothing extra.
            if (primer != null && !primer.equals(c.getUUID())
                    && c.level() instanceof ServerLevel server
                    && server.getEntity(primer) instanceof CompanionEntity mate
                    && c.getOwnerUUID() != null && c.getOwnerUUID().equals(mate.getOwnerUUID())) {
                learn(mate, FightLedger.Lesson.PRIMED);
            }
        }
    }

    private static FightLedger open(CompanionEntity c) {
        FightLedger ledger = c.fightLedger();
        ledger.open();
        return ledger;
    }

    private static void learn(CompanionEntity c, FightLedger.Lesson lesson) {
        // Only recruited companions learn, and only then does a lesson open the ledger. onDamage
        // opens it for any companion.
        if (c.isRecruited()) open(c).note(lesson);
    }

    // -- the fight is over: score it, bank it, step back ---------------------------

    /**
     * Score the finished fight and bank what it was worth. Does nothing unless
     * her ledger is open and she is on a server level.
     */
    public static void bank(CompanionEntity c) {
        FightLedger ledger = c.fightLedger();
        // close() runs at the end, so a second call does nothing until the ledger is opened again.
        if (!ledger.isOpen() || !(c.level() instanceof ServerLevel server)) return;

        // Closing lessons, only if she is still standing.
        if (!c.isDowned()) {
            // This counts only if she was never downed in this fight and her health dipped below
            // 30%.
            if (ledger.lowestHealthFrac() < CLOSE_CALL && ledger.count(FightLedger.Lesson.DOWNED) == 0) {
                ledger.note(FightLedger.Lesson.CLOSE_CALL);
            }
            // Every foe she fought is dead, gone or downed: she won.
            if (!ledger.foes().isEmpty() && allFoesDown(server, ledger)) {
                ledger.note(FightLedger.Lesson.WON);
            }
        }

        float difficulty = difficulty(c, ledger);
        // One fight is worth at most 3.0 raw. Example: a total of 2.0 at difficulty 2.0 gives 4.0,
        // which is capped to 3.0.
        float raw = Math.min(ledger.rawTotal() * difficulty, 3.0f);

        int before = c.getBattleIq();
        // A zero or negative score skips learnBattle entirely.
        List<BattleIq.Tactic> unlocked = raw > 0 ? c.learnBattle(raw) : List.of();
        DevHooks.server.noteIq(c,
                String.format(Locale.ROOT,
                        "fight over: %s | difficulty %.2f -> raw %.2f | IQ %d -> %d%s",
                        ledger.describe(), difficulty, raw, before, c.getBattleIq(),
                        unlocked.isEmpty() ? "" : " | LEARNED " + unlocked));
        ledger.close();
    }

    /** True when no foe in the ledger is still alive and standing. */
    private static boolean allFoesDown(ServerLevel server, FightLedger ledger) {
        for (UUID id : ledger.foes()) {
            Entity e = server.getEntity(id);
            // A foe no longer found on this level counts as down.
            if (e instanceof LivingEntity foe && foe.isAlive()
                    && !(foe instanceof CompanionEntity fc && fc.isDowned())) return false;
        }
        return true;
    }

    /**
     * How hard that fight was for HER side, as a multiplier.
     *
     * <p>The foes' total max HP against her party's: her max HP, plus every
     * companion with the same owner in range, plus her leader if in range.
     */
    private static float difficulty(CompanionEntity c, FightLedger ledger) {
        // Mates are found in a 32-block box, while the leader is held to a true 32-block distance.
        // Neither counts without an owner.
        float party = c.getMaxHealth();
        UUID owner = c.getOwnerUUID();
        if (owner != null) {
            for (CompanionEntity mate : c.level().getEntitiesOfClass(CompanionEntity.class,
                    c.getBoundingBox().inflate(PARTY_RANGE),
                    m -> m != c && owner.equals(m.getOwnerUUID()))) {
                party += mate.getMaxHealth();
            }
            Player leader = c.level().getPlayerByUUID(owner);
            if (leader != null && leader.distanceTo(c) < PARTY_RANGE) party += leader.getMaxHealth();
        }
        // Example: 60 foe health against a party of 40 gives 1.5, while 5 against 40 gives 0.125
        // and is raised to 0.25. The max(1f, …) guards an empty party total.
        float ratio = ledger.foesMaxHealth() / Math.max(1f, party);
        return Math.max(MIN_DIFFICULTY, Math.min(MAX_DIFFICULTY, ratio));
    }
}
