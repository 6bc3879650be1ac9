// Stand-in for Minecraft's Item, written from the mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.ItemAbility;

/** One kind of item. Its default components (stack size, damage, food...) come from its Properties. */
public class Item implements ItemLike {
    /** Default data components every stack of this item starts from. */
    final Map<DataComponentType<?>, Object> components;
    private final boolean fireResistant;

    public Item(Properties properties) {
        this.components = new HashMap<>(properties.components);
        this.fireResistant = properties.fireResistant;
    }

    /** Each block's item form, filled as BlockItems are made. */
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    @Override public Item asItem() { return this; }

    // ---- overridable behaviour (the plain item does nothing special) ----

    /** Food is eaten over its eat time when the player is hungry (or it is always edible); other items pass. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return InteractionResultHolder.pass(stack);
        if (!food.canAlwaysEat() && !player.getAbilities().invulnerable && !player.getFoodData().needsFood()) {
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {}

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    /** Food: the eater takes it (nutrition for players) and its effects roll by their chance. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return stack;
        if (entity instanceof Player player) player.getFoodData().eat(food);
        if (!level.isClientSide()) {
            for (FoodProperties.PossibleEffect effect : food.effects()) {
                if (entity.getRandom().nextFloat() < effect.probability()) entity.addEffect(effect.effect());
            }
        }
        return entity.eat(level, stack);
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food == null ? 0 : food.eatDurationTicks();
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return stack.has(DataComponents.FOOD) ? (this == Items.HONEY_BOTTLE ? UseAnim.DRINK : UseAnim.EAT) : UseAnim.NONE;
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }

    /** NeoForge's hook for tool actions; the plain item has none. */
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return false; }

    public SoundEvent getEatingSound() { return SoundEvents.GENERIC_EAT; }

    public SoundEvent getDrinkingSound() { return SoundEvents.GENERIC_DRINK; }

    /** "item.namespace.path", from the id this item was registered under. */
    public String getDescriptionId() { return "item." + Items.idOf(this).toString().replace(':', '.'); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    @Override public String toString() { return Items.idOf(this).getPath(); }

    /** Where tooltips are built; the stand-in needs no registries or map data from it. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    /** Builder of an item's default components. */
    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        boolean fireResistant;

        public Properties() { components.put(DataComponents.MAX_STACK_SIZE, 64); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) { return component(DataComponents.MAX_STACK_SIZE, size); }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_STACK_SIZE, 1);
            component(DataComponents.MAX_DAMAGE, maxDamage);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties fireResistant() {
            fireResistant = true;
            return this;
        }
    }
}
