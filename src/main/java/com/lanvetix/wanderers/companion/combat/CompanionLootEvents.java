package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Bonus water-creature drops. When a player, or a companion owned by a player, kills a water
 * creature, each drop independently has a chance to be duplicated at the corpse. The chance is the
 * highest {@code bonus_water_drops} trait among the owner's recruited companions near the corpse.
 */
@EventBusSubscriber(modid = "wanderers")
public final class CompanionLootEvents {

    /**
     * Static event handler only; no instances.
     */
    private CompanionLootEvents() {}

    /** Party-scan radius around the corpse for the drop-bonus proc. */
    private static final double AURA_RANGE = 16.0;

    @SubscribeEvent
    static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        // Non-water mobs are skipped before any party scan.
        if (dead.level().isClientSide() || !isWaterCreature(dead)) return;

        // Killer = a player directly, or a companion's player owner.
        Entity killer = event.getSource().getEntity();
        // Kills by anything other than a player or a player-owned companion give no bonus.
        Player owner = killer instanceof Player p ? p
                : (killer instanceof CompanionEntity ce && ce.getOwner() instanceof Player op ? op : null);
        if (owner == null) return;

        // Highest chance across the owner's recruited companions nearby.
        double bonus = 0.0;
        // Only recruited companions of the killer's owner within 16 blocks of the corpse count;
        // the killing companion need not be the one with the trait.
        for (CompanionEntity c : dead.level().getEntitiesOfClass(
                CompanionEntity.class, dead.getBoundingBox().inflate(AURA_RANGE),
                e -> e.isRecruited() && owner.equals(e.getOwner()))) {
            // Takes the maximum, not the sum, of the trait values.
            bonus = Math.max(bonus, c.traitValue("bonus_water_drops"));
        }
        // The trait value is used directly as a 0-1 chance; a value of 0.25 duplicates each drop
        // about a quarter of the time, and values of 1 or more always duplicate.
        if (bonus <= 0) return;

        // Each original drop independently rolls the bonus chance; success spawns ONE more
        // copy stack at the corpse (stack size preserved, not split).
        var rng = dead.getRandom();
        // Copies are collected separately so the drop list is not modified while it is being
        // iterated.
        java.util.List<ItemEntity> extra = new java.util.ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            if (rng.nextFloat() < bonus) {
                // Full stack copy, so a stack of 3 yields another 3.
                ItemStack copy = drop.getItem().copy();
                // Copies spawn at the corpse position, not at the original drop's position.
                extra.add(new ItemEntity(dead.level(), dead.getX(), dead.getY(), dead.getZ(), copy));
            }
        }
        event.getDrops().addAll(extra);
    }

    /**
     * Water-creature gate: the water mob categories, plus drowned and guardians, which vanilla
     * does not put in a water category.
     */
    private static boolean isWaterCreature(net.minecraft.world.entity.Entity e) {
        // These two are checked by class so they count whatever their category.
        if (e instanceof net.minecraft.world.entity.monster.Drowned) return true;
        if (e instanceof net.minecraft.world.entity.monster.Guardian) return true;
        net.minecraft.world.entity.MobCategory cat = e.getType().getCategory();
        return cat == net.minecraft.world.entity.MobCategory.WATER_CREATURE
                || cat == net.minecraft.world.entity.MobCategory.WATER_AMBIENT
                || cat == net.minecraft.world.entity.MobCategory.UNDERGROUND_WATER_CREATURE;
    }
}
