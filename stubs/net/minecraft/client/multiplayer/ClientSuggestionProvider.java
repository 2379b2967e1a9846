// Stand-in for Minecraft's ClientSuggestionProvider (not the real game): the local player as a command source; as in
// the game with Fabric API, it is the FabricClientCommandSource, and its answers show in the local chat.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ClientSuggestionProvider implements FabricClientCommandSource {
    private final Minecraft minecraft;

    public ClientSuggestionProvider(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public void sendFeedback(Component message) {
        minecraft.addChat(message);
    }

    @Override
    public void sendError(Component message) {
        minecraft.addChat(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    @Override
    public Minecraft getClient() {
        return minecraft;
    }
}
