// Stand-in for Minecraft's server (not the real game): an integrated server owned by one player or a dedicated one,
// with its players, permission levels, commands and ticks, run in-process by the host.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final boolean dedicated;
    private final NameAndId owner;
    private final PlayerList playerList = new PlayerList();
    private final Map<UUID, Integer> permissionLevels = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();
    private boolean published;
    private boolean onlineMode = true;
    private int tickCount;
    /** Every message the console received, in order. */
    public final List<Component> consoleMessages = new ArrayList<>();

    private MinecraftServer(boolean dedicated, NameAndId owner) {
        this.dedicated = dedicated;
        this.owner = owner;
    }

    /** Host side: a single-player world's server, owned by {@code owner}. */
    public static MinecraftServer integrated(NameAndId owner) {
        return new MinecraftServer(false, owner);
    }

    /** Host side: a dedicated server. */
    public static MinecraftServer dedicated() {
        return new MinecraftServer(true, null);
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return !dedicated && owner != null && owner.equals(player);
    }

    public boolean isPublished() {
        return published;
    }

    public boolean usesAuthentication() {
        return onlineMode;
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The owner of a single-player world has every right; anybody else has the level set for them, else 0. */
    public LevelBasedPermissionSet getProfilePermissions(NameAndId player) {
        int level = isSingleplayerOwner(player) ? 4 : permissionLevels.getOrDefault(player.id(), 0);
        return new LevelBasedPermissionSet(new PermissionLevel(level));
    }

    public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        System.out.println("[console] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    // ---- host side ----

    /** Runs a task on the server's next tick. */
    public void execute(Runnable task) {
        // This always waits for the next tick, even from the server thread, where Minecraft runs
        // the task at once.
        tasks.add(task);
    }

    /** Builds the command tree and tells the mods the server has started. */
    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext(),
                dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One tick: what the clients sent is handled, then the end-of-tick event fires. */
    public void tick() {
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Tells the mods the server is stopping, then lets every player go. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : playerList.getPlayers()) disconnect(player);
    }

    /** The console runs a line. */
    public void runCommand(String line) {
        commands.performPrefixedCommand(createCommandSourceStack(), line);
    }

    /** A player joins; {@code client} is the stand-in client on their end, or null for a client without the mod. */
    public void join(ServerPlayer player, ClientPacketListener client) {
        player.connection = new ServerGamePacketListenerImpl(this, player, client);
        playerList.getPlayers().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), this);
    }

    /** A player whose client has no mods joins under {@code name}. */
    public ServerPlayer joinWithoutMod(String name) {
        ServerPlayer player = new ServerPlayer(NameAndId.offline(name), new ClientInformation("en_us"));
        join(player, null);
        return player;
    }

    public void disconnect(ServerPlayer player) {
        if (playerList.getPlayers().remove(player)) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        }
    }

    public void setPermissionLevel(NameAndId player, int level) {
        permissionLevels.put(player.id(), level);
    }

    /** Opens the world to LAN. */
    public void publish() {
        published = true;
    }

    public void setUsesAuthentication(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }
}
