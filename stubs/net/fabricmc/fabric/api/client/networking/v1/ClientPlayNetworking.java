// Stand-in for Fabric API's ClientPlayNetworking (not the real API): payloads to and from the stand-in server,
// encoded with their registered codecs and handed to the receiver registered for their type.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> receivers = new HashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(type, handler) == null;
    }

    /** Whether the server has a receiver for the type; throws without a connection. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        connection();
        return ServerPlayNetworking.hasReceiver(type);
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = connection();
        CustomPacketPayload.Type<CustomPacketPayload> type = (CustomPacketPayload.Type<CustomPacketPayload>) payload.type();
        StreamCodec<? super ByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(type);
        // The encoded size is unlimited here, where the game caps a custom payload sent to the
        // server.
        ByteBuf buffer = Unpooled.buffer();
        codec.encode(buffer, payload);
        connection.sendToServer(player -> ServerPlayNetworking.receive(player, type, codec.decode(buffer)));
    }

    /** Host side: hands a decoded payload from the server to its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) receivers.get(type);
        if (handler != null) handler.receive(payload, new Context(Minecraft.getInstance()));
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return receivers.containsKey(type);
    }

    private static ClientPacketListener connection() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client == null ? null : client.getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
        return connection;
    }

    private ClientPlayNetworking() {
    }
}
