// Stand-in for NeoForge's payload channel, written from the mod's calls (client and server in one process).
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The in-process connection between the integrated server and the one client.
 * A sent payload is encoded with its STREAM_CODEC into a buffer, decoded again, and its handler is queued
 * for the receiving side. Public API for the console:
 * - setServerPlayer(s): the ServerPlayer of the local client (sender of client-to-server payloads; the
 *   only receiver of server-to-client payloads; null/absent means no client connected).
 * - setClientPlayer(s): the client's own player (context.player() on the client side).
 * - setRegistryAccess(s): the registries handed to RegistryFriendlyByteBuf.
 * - drainServer() once per server tick, drainClient() once per client tick: run the queued handlers.
 * With -Dloopback.trace=true each crossing payload is printed.
 * A payload that was not registered, or is sent in a direction it was not registered for, throws.
 */
public final class PayloadLoopback {
    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toServer, boolean toClient, String version, boolean optional) {}

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new HashMap<>();
    private static final Queue<Runnable> TO_SERVER = new ArrayDeque<>();
    private static final Queue<Runnable> TO_CLIENT = new ArrayDeque<>();
    private static Supplier<? extends ServerPlayer> serverPlayer = () -> null;
    private static Supplier<? extends Player> clientPlayer = () -> null;
    private static Supplier<? extends RegistryAccess> registryAccess = () -> null;

    private PayloadLoopback() {}

    public static void setServerPlayer(Supplier<? extends ServerPlayer> s) { serverPlayer = s; }
    public static void setClientPlayer(Supplier<? extends Player> s) { clientPlayer = s; }
    public static void setRegistryAccess(Supplier<? extends RegistryAccess> s) { registryAccess = s; }

    /** The ServerPlayer of the local client, or null. */
    public static ServerPlayer localServerPlayer() { return serverPlayer.get(); }

    public static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toServer, boolean toClient, String version, boolean optional) {
        if (REGISTERED.containsKey(type.id()))
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        REGISTERED.put(type.id(), new Registration<>(type, codec, handler, toServer, toClient, version, optional));
    }

    /** Client to server: the handler runs on the next drainServer() with the local ServerPlayer as sender. */
    public static void sendToServer(CustomPacketPayload payload) {
        Registration<?> reg = lookup(payload, true);
        ServerPlayer sender = serverPlayer.get();
        if (sender == null) throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: not connected");
        enqueue(TO_SERVER, reg, payload, sender, true);
    }

    /** Server to the given player; only the local client's player is connected, others drop it. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> reg = lookup(payload, false);
        if (player == null || player != serverPlayer.get()) return;
        enqueue(TO_CLIENT, reg, payload, player, false);
    }

    /** Runs the handlers of the payloads that reached the server; returns how many ran. */
    public static int drainServer() { return drain(TO_SERVER); }

    /** Runs the handlers of the payloads that reached the client; returns how many ran. */
    public static int drainClient() { return drain(TO_CLIENT); }

    private static int drain(Queue<Runnable> q) {
        int n;
        synchronized (PayloadLoopback.class) { n = q.size(); }
        // only what was queued before; payloads sent by handlers wait for the next drain
        for (int i = 0; i < n; i++) {
            Runnable r;
            synchronized (PayloadLoopback.class) { r = q.poll(); }
            if (r == null) return i;
            r.run();
        }
        return n;
    }

    private static synchronized Registration<?> lookup(CustomPacketPayload payload, boolean toServer) {
        ResourceLocation id = payload.type().id();
        Registration<?> reg = REGISTERED.get(id);
        if (reg == null) throw new UnsupportedOperationException("Payload " + id + " is not registered");
        if (toServer ? !reg.toServer() : !reg.toClient())
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the " + (toServer ? "server" : "client"));
        return reg;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void enqueue(Queue<Runnable> q, Registration<T> reg, CustomPacketPayload payload,
                                                                ServerPlayer sender, boolean serverSide) {
        ByteBuf raw = Unpooled.buffer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, registryAccess.get());
        reg.codec().encode(buf, (T) payload);
        T copy = reg.codec().decode(buf);
        if (buf.readableBytes() > 0)
            throw new IllegalStateException("Payload " + reg.type().id() + " left " + buf.readableBytes() + " bytes unread");
        raw.release();
        if (Boolean.getBoolean("loopback.trace"))
            System.out.println("[payload] " + reg.type().id() + (serverSide ? " -> server " : " -> client ") + copy);
        Context ctx = new Context(serverSide, sender);
        synchronized (PayloadLoopback.class) { q.add(() -> reg.handler().handle(copy, ctx)); }
    }

    private record Context(boolean serverSide, ServerPlayer sender) implements IPayloadContext {
        @Override
        public Player player() { return serverSide ? sender : clientPlayer.get(); }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (serverSide) sendToPlayer(sender, payload);
            else sendToServer(payload);
        }
    }
}
