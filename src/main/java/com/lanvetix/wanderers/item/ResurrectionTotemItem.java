package com.lanvetix.wanderers.item;

import com.lanvetix.wanderers.companion.CompanionColors;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionNames;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Resurrection Totem.
 * <p>
 * Each totem is <b>bound</b> to the one companion it brought back: its CustomData
 * holds that companion's id. Right-click calls her back to your side, but only
 * once her soul has <b>settled</b> — a long wait, and she is lost the moment
 * the totem is.
 */
public class ResurrectionTotemItem extends Item {

    /** In-game days a companion's soul must rest before the totem will call her back. */
    public static final int REVIVE_DELAY_DAYS = 5;
    /**
     * One in-game day is 24000 ticks, so the delay is 5 × 24000 = 120000 ticks.
     */
    private static final long DAY_TICKS = 24000L;
    private static final long REVIVE_DELAY_TICKS = DAY_TICKS * REVIVE_DELAY_DAYS;

    /**
     * These keys are stored on the item stack itself. Renaming one makes existing totems read as
     * empty or unformed.
     */
    private static final String TAG_COMPANION = "Companion";
    /** Game time the companion died, stored on the totem itself. */
    private static final String TAG_DIED_AT = "DiedAt";
    /** Which body of hers this relic holds; absent when no form was given. */
    private static final String TAG_FORM = "Form";

    public ResurrectionTotemItem(Properties props) {
        super(props);
    }

    /** A totem already bound to a companion, with no form recorded. */
    public static ItemStack of(ResourceLocation companionId, long diedThen) {
        // An empty form writes no Form key at all, so boundForm reads it back as "".
        return of(companionId, diedThen, "");
    }

    /** A totem bound to a companion and a specific form of her. */
    public static ItemStack of(ResourceLocation companionId, long diedThen, String form) {
        ItemStack stack = new ItemStack(ModItems.RESURRECTION_TOTEM.get());
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_COMPANION, companionId.toString());
        tag.putLong(TAG_DIED_AT, diedThen);
        if (form != null && !form.isEmpty()) tag.putString(TAG_FORM, form);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** The form of the body this relic holds, or {@code ""} if none is recorded. */
    public static String boundForm(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing Form key comes back as "" from getString, and so does a stack with no custom
        // data.
        return data == null ? "" : data.copyTag().getString(TAG_FORM);
    }

    /** The companion this totem is bound to, or null for an empty totem. */
    public static ResourceLocation boundCompanion(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        if (!tag.contains(TAG_COMPANION)) return null;
        // An unparseable id gives null here, so a damaged tag behaves like an empty totem.
        return ResourceLocation.tryParse(tag.getString(TAG_COMPANION));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ResourceLocation companionId = boundCompanion(stack);

        if (companionId == null) {
            // Shown only on the client so the message appears once. Both sides still return fail.
            if (level.isClientSide()) {
                player.displayClientMessage(Component.literal("This relic holds no soul.")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
            return InteractionResultHolder.fail(stack);
        }

        // The client stops here. Every check and the revival itself run on the server only.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.consume(stack);
        }

        CompanionProgress progress = CompanionProgress.get(serverLevel);
        String name = CompanionNames.familiar(companionId);
        int color = CompanionColors.of(companionId);

        // Already walking with you? Then she is here — don't burn the relic.
        if (!progress.isAwaitingRevival(companionId)) {
            player.displayClientMessage(Component.literal(name + " has already returned.")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }

        // Her soul rests for a long period after death. The totem only finds it
        // once that time has passed — so this is never a quick combat swap.
        long elapsed = progress.deadFor(companionId, serverLevel.getDayTime(), serverLevel.getGameTime());
        if (elapsed < REVIVE_DELAY_TICKS) {
            // For example, 100000 ticks elapsed leaves 20000, which describeWait shows as "20
            // hours".
            long remaining = REVIVE_DELAY_TICKS - elapsed;
            player.displayClientMessage(Component.literal("Her soul has not yet settled — ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(describeWait(remaining)).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" remain.").withStyle(ChatFormatting.GRAY)), true);
            level.playSound(null, player.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.PLAYERS, 0.6f, 0.7f);
            return InteractionResultHolder.fail(stack);
        }

        // Some companions are held back from returning; the relic is kept.
        if (CompanionRegistry.isHeldBack(companionId)) {
            // No message is sent here, and the stack is returned unchanged.
            return InteractionResultHolder.fail(stack);
        }

        // If creation fails, the relic is kept and nothing has been recorded yet.
        CompanionEntity companion = ModEntities.COMPANION.get().create(serverLevel);
        if (companion == null) return InteractionResultHolder.fail(stack);
        Vec3 returnSpot = player.position();

        // Bring her back beside you. profileId is set before she enters the world.
        companion.setProfileId(companionId.toString());
        // Health and position are set before she is added to the world, so she appears whole and
        // at the player's spot.
        companion.setHealth(companion.getMaxHealth());
        companion.moveTo(returnSpot.x, returnSpot.y, returnSpot.z, player.getYRot(), 0);
        serverLevel.addFreshEntity(companion);

        // She is alive again.
        progress.setDeadSince(companionId, 0, 0);
        // Records the new entity as her current body, replacing any earlier one.
        progress.setBodyUUID(companionId, companion.getUUID());

        // A relic used by someone other than her last owner is a stranger's revival.
        UUID trueOwner = progress.lastOwner(companionId);
        // A companion with no recorded owner counts as the user's own revival.
        if (trueOwner != null && !trueOwner.equals(player.getUUID())) {
            companion.revivedByStranger(serverPlayer);
        } else {
            companion.revivedBy(serverPlayer);
        }

        serverLevel.sendParticles(ParticleTypes.SOUL, returnSpot.x, returnSpot.y + 1, returnSpot.z,
                40, 0.4, 0.8, 0.4, 0.03);
        serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                returnSpot.x, returnSpot.y + 1, returnSpot.z, 60, 0.5, 0.9, 0.5, 0.2);
        level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE,
                SoundSource.PLAYERS, 0.9f, 1.0f);

        // false sends this to chat rather than the action bar, unlike the other messages here.
        player.displayClientMessage(Component.literal("")
                .append(Component.literal(name).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color))))
                .append(Component.literal(" has returned to you.").withStyle(ChatFormatting.GRAY)), false);

        // Every failure path above returns the stack untouched. Only a completed revival reaches
        // this line.
        stack.shrink(1); // the relic is spent — do not bring her back twice
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        ResourceLocation id = boundCompanion(stack);
        if (id == null) return super.getName(stack);
        // The bound name uses a translation key with her familiar name as the argument. Unbound
        // totems keep the plain item name.
        return Component.translatable("item.wanderers.resurrection_totem.bound",
                CompanionNames.familiar(id));
    }

    // Always glinting.
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        ResourceLocation id = boundCompanion(stack);
        if (id == null) {
            tooltip.add(Component.literal("An empty vessel. It holds no soul.")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return;
        }
        tooltip.add(Component.literal("Right-click to call her back to your side.")
                .withStyle(ChatFormatting.DARK_GRAY));
        // The day count comes from the constant, so the tooltip stays in step with the real delay.
        tooltip.add(Component.literal("Her soul must settle for " + REVIVE_DELAY_DAYS + " days first.")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Lose the relic, and you lose her.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /** Render the remaining rest time in days or hours, for the player's benefit. */
    private static String describeWait(long ticks) {
        // Whole days round down, so 30000 ticks reads "1 day". Under a day it counts 1000-tick
        // hours, at least 1: 23999 ticks reads "23 hours" and 500 reads "1 hour".
        long days = ticks / DAY_TICKS;
        if (days >= 1) return days + (days == 1 ? " day" : " days");
        long hours = Math.max(1, ticks / 1000);
        return hours + (hours == 1 ? " hour" : " hours");
    }
}
