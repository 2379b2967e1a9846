// Stand-in for Minecraft's Commands (not the real game): the server's command dispatcher, running typed lines and
// sending each player the part of the tree they may use.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.server.level.ServerPlayer;

public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a line typed with or without its slash; a failure is told to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // Only the exception's message is sent here. The game also sends a second line that
            // shows the input up to the cursor and ends in <--[HERE].
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /** Sends the player's client the branches the player may use, as a tree of its own. */
    public void sendCommands(ServerPlayer player) {
        ClientPacketListener client = player.connection.client();
        if (client == null) return;
        CommandDispatcher<ClientSuggestionProvider> tree = new CommandDispatcher<>();
        copyUsable(dispatcher.getRoot(), tree.getRoot(), player.createCommandSourceStack());
        client.enqueue(() -> client.handleCommands(new ClientboundCommandsPacket(tree.getRoot())));
    }

    private static <S> void copyUsable(CommandNode<CommandSourceStack> from, CommandNode<S> into, CommandSourceStack source) {
        for (CommandNode<CommandSourceStack> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            // Argument nodes are rebuilt without their suggestion providers, and redirects are not
            // copied. The game's command packet carries both.
            ArgumentBuilder<S, ?> builder = child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument
                    ? RequiredArgumentBuilder.argument(argument.getName(), argument.getType())
                    : LiteralArgumentBuilder.literal(child.getName());
            if (child.getCommand() != null) builder.executes(context -> 0);
            CommandNode<S> copy = builder.build();
            copyUsable(child, copy, source);
            into.addChild(copy);
        }
    }
}
