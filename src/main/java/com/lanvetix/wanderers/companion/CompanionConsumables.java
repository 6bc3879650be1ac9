package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CombatState;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.Vec3;

/**
 * Lets some companions use food and potions from their own inventory: fire resistance
 * when burning, thrown healing for a dying leader, healing themselves in a losing fight,
 * and comfort food when in a sour mood.
 */
public final class CompanionConsumables {
    private CompanionConsumables() {}

    /** Profile paths of the companions that eat and drink. */
    private static final Set<String> EATERS = Set.of("columbina", "rose_quartz", "pink_diamond");

    /** Ticks a consume action takes. */
    public static final int USE_TICKS = 45;

    /** How often (ticks) we check whether she should consume something. */
    public static final int CHECK_INTERVAL = 10;

    /** Minimum gap (ticks) between comfort meals. */
    private static final int COMFORT_COOLDOWN = 6000;

    /**
     * Fraction of max health: for a 20-health leader, throwing starts below 6.0 health.
     */
    private static final float DYING = 0.3F;
    /**
     * For a companion with 40 max health, healing in a fight starts below 20.0.
     */
    private static final float LOSING = 0.5F;
    /**
     * Compared squared in decide, so the leader must be closer than 16 blocks (256 squared).
     */
    private static final double REACH = 16.0;

    public static boolean canConsume(CompanionEntity companion) {
        return EATERS.contains(companion.profile().id().getPath());
    }

    /**
     * Checks the urges in priority order: fire, a dying leader, her own health in a fight,
     * then comfort. A null return means she has nothing on hand that wants doing — or is
     * downed, sleeping or casting.
     */
    public static Decision decide(CompanionEntity companion, ServerLevel level) {
        if (!canConsume(companion)) return null;
        if (companion.isDowned() || companion.isSleeping() || companion.isCasting()) return null;

        LivingEntity leader = companion.getOwner();
        boolean fighting = CombatState.fighting(companion)
                || (leader instanceof Player p && CombatState.partyFighting(companion, p));

        // Fire resistance when in lava or burning for more than a second.
        if (companion.isInLava() || (companion.isOnFire() && companion.getRemainingFireTicks() > 20)) {
            int slot = findPotion(companion, MobEffects.FIRE_RESISTANCE, false);
            if (slot >= 0) return new Decision(slot, Use.DRINK, null);
        }

        // A leader in danger gets seen to before the companion does.
        if (leader != null && leader.isAlive()
                && leader.getHealth() < leader.getMaxHealth() * DYING
                && companion.distanceToSqr(leader) < REACH * REACH) {
            // A ready healer is skipped here, and the check falls through to her own health.
            if (!healerWithHandsFree(companion)) {
                int slot = findThrowableHeal(companion);
                if (slot >= 0) return new Decision(slot, Use.THROW, leader);
            }
        }

        // Her own health, in a fight that isn't going well.
        if (fighting && companion.getHealth() < companion.getMaxHealth() * LOSING) {
            // The enchanted apple is tried first; eating wins over drinking whenever either apple
            // is carried.
            int slot = findItem(companion, Items.ENCHANTED_GOLDEN_APPLE);
            if (slot < 0) slot = findItem(companion, Items.GOLDEN_APPLE);
            if (slot >= 0) return new Decision(slot, Use.EAT, null);
            slot = findPotion(companion, MobEffects.HEAL, false);
            if (slot < 0) slot = findPotion(companion, MobEffects.REGENERATION, false);
            if (slot >= 0) return new Decision(slot, Use.DRINK, null);
        }

        // Comfort — only outside fights, when her mood is sour, and once the cooldown has passed.
        if (!fighting && sour(companion.getDominantEmotion())
                && companion.tickCount - companion.lastComfortTick() > COMFORT_COOLDOWN) {
            int slot = findComfortFood(companion);
            if (slot >= 0) return new Decision(slot, Use.COMFORT, null);
        }
        return null;
    }

    private static boolean sour(Emotion emotion) {
        return emotion.affinityMult < 1.0;
    }

    private static boolean healerWithHandsFree(CompanionEntity companion) {
        // A healer whose skill is ready heals with that instead of throwing a potion.
        return companion.classification().role() == CombatRole.HEALER && companion.isSkillReady();
    }

    private static int findItem(CompanionEntity companion, Item item) {
        // Only slots 0 to 14 are searched; the first match wins.
        for (int i = 0; i < 15; i++) if (companion.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    private static int findPotion(CompanionEntity companion, Holder<MobEffect> effect, boolean thrown) {
        for (int i = 0; i < 15; i++) {
            ItemStack stack = companion.getInventory().getItem(i);
            // Thrown requests accept splash or lingering potions; drink requests accept only plain
            // potions.
            boolean right = thrown
                    ? stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION)
                    : stack.is(Items.POTION);
            if (right && carries(stack, effect)) return i;
        }
        return -1;
    }

    private static int findThrowableHeal(CompanionEntity companion) {
        int slot = findPotion(companion, MobEffects.HEAL, true);
        return slot >= 0 ? slot : findPotion(companion, MobEffects.REGENERATION, true);
    }

    private static boolean carries(ItemStack stack, Holder<MobEffect> effect) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null) return false;
        for (MobEffectInstance instance : contents.getAllEffects()) {
            if (instance.getEffect().equals(effect)) return true;
        }
        return false;
    }

    /** Loved food wins over liked; the first liked food is the fallback. */
    private static int findComfortFood(CompanionEntity companion) {
        GiftTaste taste = companion.profile().giftTaste();
        int liked = -1;
        for (int i = 0; i < 15; i++) {
            ItemStack stack = companion.getInventory().getItem(i);
            // Non-food items are skipped even if they are in her gift tastes.
            if (stack.isEmpty() || stack.get(DataComponents.FOOD) == null) continue;
            if (taste.loved().contains(stack.getItem())) return i;
            if (liked < 0 && taste.liked().contains(stack.getItem())) liked = i;
        }
        return liked;
    }

    // ---- effects -------------------------------------------------------------

    /** Carries out a decision, using up one item from its slot. */
    public static void finish(CompanionEntity companion, ServerLevel level, Decision decision) {
        ItemStack stack = companion.getInventory().getItem(decision.slot());
        // The slot may have changed during the USE_TICKS wait; an emptied slot does nothing.
        if (stack.isEmpty()) return;

        switch (decision.use()) {
            case EAT, DRINK, COMFORT -> drinkOrEat(companion, level, stack, decision.use());
            case THROW -> throwAt(companion, level, stack, decision.target());
        }

        // One item, not the stack.
        stack.shrink(1);
        // The slot is set again after shrinking so an empty stack is stored as ItemStack.EMPTY.
        companion.getInventory().setItem(decision.slot(),
                stack.isEmpty() ? ItemStack.EMPTY : stack);
        // Only DRINK gives back a bottle, and only when the last potion is used; a stack of
        // several keeps its slot and no bottle is made.
        if (decision.use() == Use.DRINK && stack.isEmpty()) {
            companion.getInventory().setItem(decision.slot(), new ItemStack(Items.GLASS_BOTTLE));
        }
    }

    private static void drinkOrEat(CompanionEntity companion, ServerLevel level, ItemStack stack, Use use) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            // Heals half the food's nutrition value.
            companion.heal(food.nutrition() * 0.5F);
            for (FoodProperties.PossibleEffect effect : food.effects()) {
                if (companion.getRandom().nextFloat() < effect.probability()) {
                    companion.addEffect(new MobEffectInstance(effect.effect()));
                }
            }
        }
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents != null) contents.forEachEffect(companion::addEffect);

        level.playSound(null, companion.blockPosition(),
                use == Use.DRINK ? SoundEvents.GENERIC_DRINK : SoundEvents.GENERIC_EAT,
                SoundSource.NEUTRAL, 0.7F, 1.0F);

        if (use == Use.COMFORT) {
            GiftTaste taste = companion.profile().giftTaste();
            boolean loved = taste.loved().contains(stack.getItem());
            // Loved food gives ENCHANTED with 3 and 8; other food gives HAPPY with 2 and 5.
            companion.addOrRefreshMoodlet(Moodlet.ofMinutes(loved ? Emotion.ENCHANTED : Emotion.HAPPY,
                    loved ? 3 : 2, loved ? 8 : 5, "Ate something she loves"));
            companion.markComfortEaten();
        }
    }

    private static void throwAt(CompanionEntity companion, ServerLevel level, ItemStack stack, LivingEntity target) {
        if (target == null) return;
        ThrownPotion potion = new ThrownPotion(level, companion);
        // Only one potion is copied into the projectile; the stack itself is shrunk in finish.
        potion.setItem(stack.copyWithCount(1));
        // Lob it at the target's middle with a slight upward arc.
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0)
                .subtract(companion.position().add(0, companion.getEyeHeight(), 0));
        // Adding 20 percent of the distance to the vertical aim lifts the arc; at 10 blocks, the
        // aim rises 2 blocks.
        potion.shoot(to.x, to.y + to.length() * 0.2, to.z, 0.6F, 4.0F);
        potion.setPos(companion.getX(), companion.getEyeY() - 0.1, companion.getZ());
        level.addFreshEntity(potion);
    }

    // ---- the decision --------------------------------------------------------

    public enum Use { EAT, DRINK, THROW, COMFORT }

    public record Decision(int slot, Use use, LivingEntity target) {}
}
