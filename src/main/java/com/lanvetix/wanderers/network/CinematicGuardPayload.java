package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.CinematicGuard;
import com.lanvetix.wanderers.companion.CompanionEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client asks the server to guard the player for {@code ticks} while a companion cinematic plays.
 *
 * The request is honoured only if the player owns the companion, is within 32 blocks of her, and
 * her ultimate or recruit cinematic started recently by the server's own clock.
 *
 * ticks <= 0 releases the guard.
 */
public record CinematicGuardPayload(int companionId, int ticks) implements CustomPacketPayload {
    public static final Type<CinematicGuardPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "cinematic_guard"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CinematicGuardPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CinematicGuardPayload::companionId,
            ByteBufCodecs.VAR_INT, CinematicGuardPayload::ticks,
            CinematicGuardPayload::new
    );

    @Override
    public Type<CinematicGuardPayload> type() {
        return TYPE;
    }

    public static void handle(CinematicGuardPayload p, IPayloadContext ctx) {
        // Runs on the server thread, since it reads entities and level state.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer me)) {
                return;
            }

            // Release comes before every other check, so a guard can always be dropped, even away
            // from the companion.
            if (p.ticks() <= 0) {
                CinematicGuard.release(me);
                return;
            }

            if (!CinematicGuard.allowedHere(me)) {
                return;
            }

            // The id is looked up only in the player's current level. A companion in another
            // dimension is not found.
            if (!(me.serverLevel().getEntity(p.companionId()) instanceof CompanionEntity c)
                    || !c.isOwnedBy(me) || c.distanceTo(me) > 32) {
                return; // not your companion, or not here
            }

            // Only honour a request backed by the server's record of a recent cinematic.
            int ultAge  = c.animClock() - c.getUltimateAnimTick();
            // Ages are in animClock ticks. A negative age, where the recorded tick is ahead of the
            // clock, is rejected. For example, clock 1000 and ultimate tick 970 give age 30,
            // within 40.
            int joinAge = c.animClock() - c.getRecruitCinematicTick();

            boolean ultimate = ultAge  >= 0 && ultAge  <= 40;
            boolean joined   = joinAge >= 0 && joinAge <= 160;

            if (!ultimate && !joined) {
                return;
            }

            CinematicGuard.protect(me, p.ticks());
        });
    }
}
