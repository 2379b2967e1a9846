// Stand-in for Minecraft's ServerboundChatCommandPacket (not the real game): a command line, without its slash, that
// the client sends for the server to run as its player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListenerImpl> {
}
