// Stand-in for Minecraft's ClientPacketListener (not the real game): the client's end of its connection to the
// stand-in server; what crosses it is handled on the other side's next tick.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerPlayer player;
    private final ClientSuggestionProvider suggestionsProvider;
    private CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();

    /** {@code player} is the local player as the server knows it. */
    public ClientPacketListener(Minecraft minecraft, ServerPlayer player) {
        this.minecraft = minecraft;
        this.player = player;
        this.suggestionsProvider = new ClientSuggestionProvider(minecraft);
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }

    /** The command tree the server sent. */
    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    public void handleCommands(ClientboundCommandsPacket packet) {
        commands = new CommandDispatcher<>();
        for (CommandNode<ClientSuggestionProvider> child : packet.root().getChildren()) commands.getRoot().addChild(child);
    }

    public void send(Packet<?> packet) {
        // Any other packet is dropped here, while the game sends every packet to the server.
        if (packet instanceof ServerboundChatCommandPacket command) {
            sendToServer(sender -> sender.connection.handleChatCommand(command));
        }
    }

    /** The player typed a command (without its slash): the client's own commands first, else the server's. */
    public void sendCommand(String command) {
        if (!ClientCommands.execute(command, suggestionsProvider)) send(new ServerboundChatCommandPacket(command));
    }

    // ---- host side ----

    /** Handles something from the server on the client's next tick. */
    public void enqueue(Runnable task) {
        minecraft.execute(task);
    }

    /** Handles something from this client on the server's next tick, for its player. */
    public void sendToServer(Consumer<ServerPlayer> task) {
        player.getServer().execute(() -> task.accept(player));
    }

    public ServerPlayer getServerPlayer() {
        return player;
    }
}
