// Stand-in for Fabric API's ServerPlayNetworking (not the real API): payloads to and from the stand-in client,
// encoded with their registered codecs and handed to the receiver registered for their type.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> receivers = new HashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(type, handler) == null;
    }

    /** Whether the player's client has a receiver for the type; a player without one has a client without the mod. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.client() != null && ClientPlayNetworking.hasReceiver(type);
    }

    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        ClientPacketListener client = player.connection.client();
        if (client == null) return;
        CustomPacketPayload.Type<CustomPacketPayload> type = (CustomPacketPayload.Type<CustomPacketPayload>) payload.type();
        StreamCodec<? super ByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(type);
        // The encoded size is unlimited here, where the game caps a custom payload sent to a
        // client.
        ByteBuf buffer = Unpooled.buffer();
        codec.encode(buffer, payload);
        client.enqueue(() -> ClientPlayNetworking.receive(type, codec.decode(buffer)));
    }

    /** Host side: hands a decoded payload from {@code player}'s client to its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, CustomPacketPayload.Type<T> type, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) receivers.get(type);
        if (handler != null) handler.receive(payload, new Context(player.connection.server(), player));
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return receivers.containsKey(type);
    }

    private ServerPlayNetworking() {
    }
}
