/*
 * On the server, each use walks a fixed order of checks on the player: the first use only marks
 * the teardrop as handled and hints at the sky, and later uses need open sky above the player's
 * block and no Columbina already present. Only when every check passes does it spawn a
 * CorruptedTeardropEntity, consume one item and move the day clock to night. Each step the player
 * sees comes through DreamThoughtPayload lines sent to that one player.
 */
package com.lanvetix.wanderers.item;

import com.lanvetix.wanderers.companion.ColumbinaQuest;
import com.lanvetix.wanderers.entity.CorruptedTeardropEntity;
import com.lanvetix.wanderers.network.DreamThoughtPayload;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.world.ColumbinaArrival;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Corrupted Teardrop. Used under the open sky, it is released upward as an
 * entity and the world turns to night.
 *
 * <p>The first use only lets the player feel its pull; it can't be released
 * beneath cover, nor once Columbina is already in the world.
 */
public class CorruptedTeardropItem extends Item {

    public CorruptedTeardropItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client it returns consume and does nothing else, so every check and effect here
        // runs server-side only.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) {
            return InteractionResultHolder.consume(stack);
        }

        // This is read before the first-use branch, but that branch ignores it, so the first hint
        // fires indoors as well.
        boolean openSky = server.canSeeSky(sp.blockPosition());

        // The first handling only notices the pull and hints that it wants the sky.
        if (!ColumbinaQuest.hasHandledCorrupted(sp)) {
            // The mark is set before anything is sent, so this branch runs once per player and
            // every later use goes on to the sky check.
            ColumbinaQuest.markHandledCorrupted(sp);
            PacketDistributor.sendToPlayer(sp,
                    new DreamThoughtPayload("It's heavier than it was. And it's pulling — upward.", 100));
            PacketDistributor.sendToPlayer(sp,
                    new DreamThoughtPayload("...Not in here. It wants the sky.", 100));
            server.playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 0.7F, 0.5F);
            return InteractionResultHolder.success(stack);
        }

        // Under cover, it can't reach the sky.
        if (!openSky) {
            PacketDistributor.sendToPlayer(sp,
                    new DreamThoughtPayload("Nothing. There's too much between it and the sky.", 90));
            return InteractionResultHolder.fail(stack);
        }

        // ── Call her back ────────────────────────────────────────────────
        if (ColumbinaArrival.alreadyInTheWorld(sp)) {
            PacketDistributor.sendToPlayer(sp,
                            new DreamThoughtPayload("Nothing. It has gone quiet in my hand — as though whatever it was calling has already answered.", 110));
            return InteractionResultHolder.fail(stack);
        }

        CorruptedTeardropEntity relic = ModEntities.CORRUPTED_TEARDROP_ENTITY.get().create(server);
        // If the entity type yields no instance, the use fails and the stack is left whole.
        if (relic == null) return InteractionResultHolder.fail(stack);
        // The entity starts 1.2 blocks above the player's feet, with the player's yaw and zero
        // pitch.
        relic.moveTo(sp.getX(), sp.getY() + 1.2, sp.getZ(), sp.getYRot(), 0.0F);
        relic.configure(sp, sp.getY());
        server.addFreshEntity(relic);
        // One item is removed only after the entity is added, so all earlier failures keep the
        // stack intact.
        stack.shrink(1);

        // Set the clock to night (tick 14000 of the current day).
        long dayTime = server.getDayTime();
        // Integer division keeps the current day's start and adds 14000, so dayTime 50000 gives 2
        // × 24000 + 14000 = 62000; a time of 20000 is set back to 14000 on the same day.
        server.setDayTime((dayTime / 24000L) * 24000L + 14000L);

        server.playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.PLAYERS, 1.0f, 0.4f);
        PacketDistributor.sendToPlayer(sp,
                new DreamThoughtPayload("It's out of my hands. Whatever wanted the sky has it now.", 110));
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Both tooltip lines are translation keys, so their text lives in the language files
        // rather than here.
        tooltip.add(Component.translatable("item.wanderers.corrupted_teardrop.desc")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        tooltip.add(Component.translatable("item.wanderers.corrupted_teardrop.desc2")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
