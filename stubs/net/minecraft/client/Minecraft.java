// Stand-in for Minecraft's client (not the real game): one in-process client, its open screen, its chat and its
// connection to a stand-in server, ticked by the host.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public class Minecraft {
    private static Minecraft instance;

    /** The open screen, or null. */
    public Screen screen;
    public final Font font = new Font();
    /** The GUI-scaled window size that screens are laid out in. */
    public int width = 427;
    public int height = 240;
    /** Every line shown in the local chat, in order. */
    public final List<Component> chat = new ArrayList<>();

    private final NameAndId profile;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;

    /** Host side: the client of the player {@code name}; there is one per game. */
    public Minecraft(String name) {
        this.profile = NameAndId.offline(name);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public NameAndId getProfile() {
        return profile;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Whether this client runs the server it is joined to, as in a single-player world. */
    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** Closes the open screen (it is told it was removed) and opens {@code next}, sized and initialised. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        // A null screen stays empty here, where the game opens its title screen when no world is
        // loaded.
        screen = next;
        if (next != null) next.init(this, width, height);
    }

    public void setScreenAndShow(Screen next) {
        setScreen(next);
    }

    /** A game message from the server shows unless a mod filters it out. */
    public void receiveGameMessage(Component message) {
        if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, false)) addChat(message);
    }

    public void addChat(Component message) {
        chat.add(message);
        System.out.println("[" + profile.name() + "] " + message.getString());
    }

    // ---- host side ----

    /** Runs a task on the client's next tick. */
    public void execute(Runnable task) {
        // Always queued for the next tick here, where the game runs a task at once when called on
        // its own thread outside another task.
        tasks.add(task);
    }

    /** One tick: what the server sent is handled, then the end-of-tick event fires. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Joins {@code server} as this client's player, in {@code language}; the client's commands are built anew. */
    public void join(MinecraftServer server, String language) {
        ServerPlayer player = new ServerPlayer(profile, new ClientInformation(language));
        if (server.isSingleplayerOwner(profile)) singleplayerServer = server;
        connection = new ClientPacketListener(this, player);
        ClientCommands.rebuild();
        server.join(player, connection);
    }

    /** The player types a chat line: a command when it starts with a slash. */
    public void typeInChat(String line) {
        if (line.startsWith("/")) connection.sendCommand(line.substring(1));
        else addChat(Component.literal("<" + profile.name() + "> " + line));
    }

    public void disconnect() {
        if (connection == null) return;
        ServerPlayer player = connection.getServerPlayer();
        player.getServer().disconnect(player);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection = null;
        singleplayerServer = null;
    }

    /** A key is pressed, named like {@code u} or {@code key.keyboard.u}: the open screen takes it, else the key mappings bound to it. */
    public void pressKey(String name) {
        InputConstants.Key key = InputConstants.getKey(name.startsWith("key.") ? name : "key.keyboard." + name);
        if (screen != null) screen.keyPressed(new KeyEvent(key.getValue(), 0, 0));
        else KeyMapping.click(key);
    }

    /** Text typed on the keyboard goes to the open screen. */
    public void typeText(String text) {
        text.codePoints().forEach(character -> screen.charTyped(new CharacterEvent(character)));
    }

    /** The left button clicks a widget of the open screen, scrolled into view first. */
    public void click(AbstractWidget widget) {
        for (AbstractWidget shown : screen.widgets()) {
            if (shown instanceof ScrollableLayout.Container container) container.scrollToShow(widget);
        }
        MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    /** The game closes: the screen first, then the mods are told. */
    public void stop() {
        setScreen(null);
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }
}
