// Stand-in for Minecraft's ServerPlayer (not the real game): a player on the stand-in server; the system messages it
// receives are kept, and printed or passed on to its client.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;

public class ServerPlayer {
    public ServerGamePacketListenerImpl connection;
    private final NameAndId profile;
    private ClientInformation information;
    /** Every system message this player received, in order. */
    public final List<Component> messages = new ArrayList<>();

    public ServerPlayer(NameAndId profile, ClientInformation information) {
        this.profile = profile;
        this.information = information;
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    public UUID getUUID() {
        return profile.id();
    }

    public NameAndId nameAndId() {
        return profile;
    }

    public ClientInformation clientInformation() {
        return information;
    }

    /** Host side: the client reports new options, e.g. another language. */
    public void updateOptions(ClientInformation information) {
        this.information = information;
    }

    public MinecraftServer getServer() {
        // This throws before join, while connection is null; Minecraft's player holds its server
        // directly.
        return connection.server();
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
        if (connection != null && connection.client() != null) {
            connection.client().enqueue(() -> connection.client().getMinecraft().receiveGameMessage(message));
        } else {
            System.out.println("[" + profile.name() + "] " + message.getString());
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(getServer(), this);
    }
}
