// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real game): the server's end of one player's
// connection; {@code client} is the stand-in client on the other end, or null for a client without the mod.
package net.minecraft.server.network;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, ClientPacketListener client) {
    public ServerPlayer getPlayer() {
        return player;
    }

    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        // Runs on the calling thread, unlike Minecraft's, which moves to the server thread.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }
}
