// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar, written from the mod's calls.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PayloadLoopback;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers play payloads with their codec, handler and direction (into PayloadLoopback). */
public class PayloadRegistrar {
    /**
     * The version and the optional flag go to PayloadLoopback, which stores them but never
     * compares them. No version check happens here, unlike NeoForge, where a version mismatch on a
     * payload that is not optional stops the connection.
     */
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) { this(version, false); }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PayloadLoopback.register(type, codec, handler, true, false, version, optional);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PayloadLoopback.register(type, codec, handler, false, true, version, optional);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PayloadLoopback.register(type, codec, handler, true, true, version, optional);
        return this;
    }

    public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version, optional); }

    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }
}
