// Stand-in for Minecraft's ClientboundCommandsPacket (not the real game): the command tree a player may use, as the
// server sends it to their client.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.tree.RootCommandNode;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.network.protocol.Packet;

public record ClientboundCommandsPacket(RootCommandNode<ClientSuggestionProvider> root) implements Packet<ClientPacketListener> {
}
