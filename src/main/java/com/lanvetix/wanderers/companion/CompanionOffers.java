package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.util.WorldClocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Lets a recruited companion offer her owner a tool or food from her own inventory.
 *
 * A tool is offered when the player broke one of a kind they have no spare for; food is offered
 * when the player is hungry and carries none. Only one offer is made per party at a time, and the
 * companion whose item fits best is chosen, with ties broken at random.
 */
@EventBusSubscriber(modid = "wanderers")
public final class CompanionOffers {

    /** How long a need for a broken tool stays open, in ticks. */
    private static final long NEED_TICKS = 2400L;
    /** Food level at or below which the player counts as hungry. */
    private static final int HUNGRY_AT = 10;
    /** Only companions within this distance of the player volunteer. */
    private static final double REACH = 8.0;
    /** Ticks after a party offer before the party may make another. */
    private static final long PARTY_COOLDOWN = 1_200L;

    /**
     * Edible items that are never offered as food: raw meat and fish, chorus fruit,
     * suspicious stew and golden apples.
     */
    private static final Set<Item> NOT_WHOLESOME = Set.of(
        Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON, Items.RABBIT,
        Items.COD, Items.SALMON, Items.TROPICAL_FISH, Items.CHORUS_FRUIT,
        Items.SUSPICIOUS_STEW, Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE);

    /** A tool kind the player ran out of, and the game time it happened. */
    private record Need(String kind, long at) {}

    /**
     * Open tool need per player UUID, at most one; a later break of a different kind replaces it.
     * Cleared on logout, on expiry, or once the player holds such a tool again.
     */
    private static final Map<UUID, Need> NEEDS = new HashMap<>();
    /** When each player's party may next make an offer. */
    private static final Map<UUID, Long> PARTY_READY = WorldClocks.track(new HashMap<>());
    /** When each player's party last sat down to vote. Throttles the re-election itself. */
    private static final Map<UUID, Long> LAST_ELECTION = WorldClocks.track(new HashMap<>());

    private CompanionOffers() {}

    @SubscribeEvent
    public static void onItemDestroyed(PlayerDestroyItemEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // Only the broken stack's item decides the kind; crossbows and bows both map to "bow".
        String kind = kindOf(event.getOriginal().getItem());
        if (kind == null) return;

        Player player = event.getEntity();
        // If the player still has a tool of this kind, no need is recorded and any earlier need is
        // left untouched.
        if (hasOwn(player, kind)) return;  // not truly out, so nobody owes you a swap

        NEEDS.put(player.getUUID(), new Need(kind, player.level().getGameTime()));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        NEEDS.remove(id);
        PARTY_READY.remove(id);
        LAST_ELECTION.remove(id);
    }

    // ---------- classifying items into the companion's tool vocabulary ----------

    /** The tool kind an item provides, or null. */
    private static String kindOf(Item item) {
        if (item instanceof AxeItem) return "axe";
        if (item instanceof PickaxeItem) return "pickaxe";
        if (item instanceof ShovelItem) return "shovel";
        if (item instanceof HoeItem) return "hoe";
        if (item instanceof SwordItem) return "sword";
        if (item instanceof BowItem || item instanceof CrossbowItem) return "bow";
        if (item instanceof ShieldItem) return "shield";
        return null;
    }

    /** Whether the player already carries any tool of this kind. */
    private static boolean hasOwn(Player player, String kind) {
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && kind.equals(kindOf(stack.getItem()))) return true;
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (!stack.isEmpty() && kind.equals(kindOf(stack.getItem()))) return true;
        }
        return false;
    }

    /** The kind of a stack, for offers. Anything that is not a tool counts as food. */
    public static String kindFor(ItemStack stack) {
        String kind = kindOf(stack.getItem());
        return kind != null ? kind : "food";
    }

    // ---------- electing a volunteer ----------

    /**
     * Called from a companion's tick. Runs an election for her owner's party at most once a
     * second, and only when the owner is near, awake, out of combat and free for chatter.
     *
     * @see #elect
     */
    public static void consider(CompanionEntity companion, ServerLevel level) {
        if (companion.getStage() != RecruitStage.RECRUITED) return;
        if (!(companion.getOwner() instanceof ServerPlayer player)) return;
        if (!player.isAlive() || player.level() != level || companion.distanceTo(player) > REACH) return;

        // At most one election per party per second.
        long now = level.getGameTime();
        UUID id = player.getUUID();
        Long last = LAST_ELECTION.get(id);
        // The now >= last test makes a stored time from the future count as stale, so a game time
        // that goes backwards cannot block elections for good.
        if (last != null && now - last < 20L && now >= last) return;
        LAST_ELECTION.put(id, now);

        // Still within the party cooldown after the last offer.
        Long ready = PARTY_READY.get(id);
        // Same guard for the cooldown: a ready time more than PARTY_COOLDOWN ahead of now is
        // treated as stale and ignored.
        if (ready != null && now < ready && now >= ready - PARTY_COOLDOWN) return;

        // Asleep, fighting, or chatter on cooldown: not now.
        if (player.isSleeping() || CombatState.partyFighting(companion, player)) return;
        if (!PartyBanterEngine.chatterReady(player, now)) return;

        elect(player, level, now, false);
    }

    /**
     * Runs an election right away, ignoring the party cooldown and each companion's own offer
     * timer. A tool kind is first recorded as the player's need.
     */
    public static boolean force(ServerPlayer player, ServerLevel level, String kind) {
        // Clearing the cooldown lets this election run even right after another offer, though a
        // pending offer still blocks it.
        PARTY_READY.remove(player.getUUID());   // you asked; answer now
        // "food" is never stored as a need; a forced food election reaches the food branch through
        // the forced flag.
        if (!"food".equals(kind)) {
            NEEDS.put(player.getUUID(), new Need(kind, level.getGameTime()));
        }
        return elect(player, level, level.getGameTime(), true);
    }

    /**
     * The actual vote. Returns whether anyone volunteered.
     */
    private static boolean elect(ServerPlayer player, ServerLevel level, long now, boolean forced) {
        UUID id = player.getUUID();
        // One offer pending across the whole party means nobody else gets to make one.
        List<CompanionEntity> party = new ArrayList<>();
        for (CompanionEntity companion : level.getEntitiesOfClass(
                CompanionEntity.class, player.getBoundingBox().inflate(REACH))) {
            if (companion.getStage() != RecruitStage.RECRUITED) continue;
            if (!player.equals(companion.getOwner())) continue;
            // Returns at once rather than skipping, so one pending offer anywhere in range blocks
            // the whole party, forced or not.
            if (companion.hasOffer()) return false;
            // Downed, asleep or casting companions don't volunteer.
            if (companion.isDowned() || companion.isSleeping() || companion.isCasting()) continue;
            // A forced election skips each companion's own offer timer.
            if (!forced && now < companion.offerReadyAt()) continue;
            party.add(companion);
        }
        if (party.isEmpty()) return false;

        // Who may answer, and how well
        List<Candidate> candidates = new ArrayList<>();

        Need need = NEEDS.get(id);
        if (need != null) {
            // A need expires after NEED_TICKS, or once the player has such a tool again.
            if (now - need.at() > NEED_TICKS || now < need.at() || hasOwn(player, need.kind())) {
                NEEDS.remove(id);
            } else {
                for (CompanionEntity companion : party) {
                    add(candidates, companion, findTool(companion, need.kind()), true);
                }
            }
        }

        // Food is offered when forced without a tool need recorded this tick, or when the player is
        // hungry and carries no wholesome food.
        if (candidates.isEmpty() && ((forced && (need == null || need.at() != now))
                || (player.getFoodData().getFoodLevel() <= HUNGRY_AT && !carriesOwnFood(player)))) {
            for (CompanionEntity companion : party) {
                add(candidates, companion, findFood(companion), false);
            }
        }

        if (candidates.isEmpty()) return false;

        // Best tool or best lunch goes up. Ties are common, so pick among the tied rather than
        // always making the same companion the generous one.
        double best = Double.NEGATIVE_INFINITY;
        for (Candidate candidate : candidates) best = Math.max(best, candidate.score());
        List<Candidate> tied = new ArrayList<>();
        for (Candidate candidate : candidates) {
            // Scores within 1e-6 of the best count as tied, so floating point noise in quality
            // sums does not break a real tie.
            if (candidate.score() >= best - 1.0e-6) tied.add(candidate);
        }

        // tied is never empty here: the candidate that set best always passes its own test.
        Candidate winner = tied.get(level.getRandom().nextInt(tied.size()));
        winner.companion().beginOffer(player, winner.slot());
        // The cooldown is stamped only when an offer is actually made; a failed election leaves
        // the party free to try again next second.
        PARTY_READY.put(id, now + PARTY_COOLDOWN);

        // An offer spends the party's shared chatter cooldown.
        PartyBanterEngine.markChatter(player, now);
        return true;
    }

    private record Candidate(CompanionEntity companion, int slot, double score) {}

    private static void add(List<Candidate> candidates, CompanionEntity companion, int slot, boolean tool) {
        if (slot < 0) return;
        ItemStack stack = companion.getInventory().getItem(slot);
        candidates.add(new Candidate(companion, slot, tool ? quality(stack) : nourishment(stack)));
    }

    /** Tier speed and damage, enchantment, and the durability left in it. */
    private static double quality(ItemStack stack) {
        double score = 0;
        if (stack.getItem() instanceof TieredItem tiered) {
            Tier tier = tiered.getTier();
            // An iron pickaxe-like tier with speed 6 and damage bonus 2 scores 6*2 + 2*3 = 18
            // before enchantment and wear, so tier dominates; wear adds at most 1.
            score += tier.getSpeed() * 2.0 + tier.getAttackDamageBonus() * 3.0;
        }
        if (stack.isEnchanted()) score += 2;
        // The getMaxDamage() > 0 test keeps the wear ratio from dividing by zero.
        if (stack.isDamageableItem() && stack.getMaxDamage() > 0) {
            // Remaining durability as a fraction, 0 to 1; for example 150 of 250 left adds 0.6.
            score += (double) (stack.getMaxDamage() - stack.getDamageValue()) / stack.getMaxDamage();
        }
        return score;
    }

    private static double nourishment(ItemStack stack) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        // Saturation only breaks near ties: nutrition 6 with saturation 7.2 scores 6.72.
        return food == null ? 0 : food.nutrition() + food.saturation() * 0.1;
    }

    private static boolean carriesOwnFood(Player player) {
        // Only the main inventory is checked, not the offhand, unlike hasOwn.
        for (ItemStack stack : player.getInventory().items) {
            if (wholesome(stack)) return true;
        }
        return false;
    }

    /**
     * Food fit to hand to someone: edible, not on the NOT_WHOLESOME list, and with no
     * harmful effects.
     */
    public static boolean wholesome(ItemStack stack) {
        FoodProperties food = stack.isEmpty() ? null : stack.get(DataComponents.FOOD);
        if (food == null || NOT_WHOLESOME.contains(stack.getItem())) return false;
        for (FoodProperties.PossibleEffect effect : food.effects()) {
            // Any effect not marked beneficial, including neutral ones, disqualifies the food.
            if (!effect.effect().getEffect().value().isBeneficial()) return false;
        }
        return true;
    }

    /** Slot of the most nourishing wholesome food the companion will part with, or -1. */
    private static int findFood(CompanionEntity companion) {
        int best = -1;
        // Starting at 0 means food with a nourishment score of 0 is never chosen.
        double bestScore = 0;
        // Only slots 0 to 14 of the companion's inventory are searched; the same bound is used in
        // findTool.
        for (int slot = 0; slot < 15; slot++) {
            ItemStack stack = companion.getInventory().getItem(slot);
            if (!wholesome(stack)) continue;
            // Items she keeps for herself are never offered.
            if (companion.keepsForHerself(slot)) continue;
            double score = nourishment(stack);
            if (score > bestScore) {
                best = slot;
                bestScore = score;
            }
        }
        return best;
    }

    private static int findTool(CompanionEntity companion, String kind) {
        int best = -1;
        // Starting at negative infinity lets any matching tool win, even one with a score of 0,
        // such as an untiered bow or shield.
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int slot = 0; slot < 15; slot++) {
            ItemStack stack = companion.getInventory().getItem(slot);
            if (stack.isEmpty() || !kind.equals(kindOf(stack.getItem()))) continue;
            // Items she keeps for herself are never offered.
            if (companion.keepsForHerself(slot)) continue;
            double score = quality(stack);
            if (score > bestScore) {
                best = slot;
                bestScore = score;
            }
        }
        return best;
    }
}
