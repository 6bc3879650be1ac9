// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext, written from the mod's calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the packet it handles. */
public interface IPayloadContext {
    /** On the server the sending ServerPlayer; on the client the client's own player. */
    Player player();

    /** Runs the work on the receiving side's main thread (here: at once, handlers already run there). */
    CompletableFuture<Void> enqueueWork(Runnable work);

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);
}
