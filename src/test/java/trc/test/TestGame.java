package trc.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Does the game's part for a test: a fresh game folder under target/game, the mods' entrypoints through the
 * stand-in loader, a started server and, for a client game, the local player "Host" joined to it.
 */
public final class TestGame {
    public static final String HOST = "Host";

    public final MinecraftServer server;
    /** The local player's client, or null for a server alone. */
    public final Minecraft client;

    private TestGame(MinecraftServer server, Minecraft client) {
        this.server = server;
        this.client = client;
    }

    /** Empties the test's game folder and points the loader at it; files put there before a start are found. */
    public static Path gameDir(Class<?> test) {
        // The folder is per test class, so classes never share settings files.
        Path dir = Path.of("target", "game", test.getSimpleName()).toAbsolutePath();
        try {
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    // Reverse order deletes each file before the directory holding it.
                    for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
                }
            }
            // The settings folder exists before start, so a test can put files there first.
            Files.createDirectories(dir.resolve("config/trc-settings"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // This must be set before the entrypoints run; file() later resolves from the same
        // directory.
        System.setProperty(FabricLoader.GAME_DIR_PROPERTY, dir.toString());
        return dir;
    }

    /** Runs the main entrypoints and starts a dedicated server. */
    public static TestGame dedicated() {
        FabricLoader.runEntrypoints(false);
        return started(MinecraftServer.dedicated(), null);
    }

    /** Runs the main and client entrypoints; {@link #HOST}'s client joins a server it owns or a dedicated one. */
    public static TestGame withClient(boolean dedicated) {
        FabricLoader.runEntrypoints(true);
        Minecraft client = new Minecraft(HOST);
        // An integrated server is owned by the host's profile.
        return started(dedicated ? MinecraftServer.dedicated() : MinecraftServer.integrated(client.getProfile()), client);
    }

    private static TestGame started(MinecraftServer server, Minecraft client) {
        server.start();
        if (client != null) client.join(server, "en_us");
        TestGame game = new TestGame(server, client);
        // Every game has had one tick before the test starts. SettingsFileTest counts this tick
        // toward the 20 before a save.
        game.tick(1);
        return game;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            // Each tick runs the server first, then the client.
            if (client != null) client.tick();
        }
    }

    /** A player whose client has no mods joins. */
    public ServerPlayer join(String name) {
        ServerPlayer player = server.joinWithoutMod(name);
        tick(1);
        return player;
    }

    public void op(ServerPlayer player, int level) {
        server.setPermissionLevel(player.nameAndId(), level);
    }

    /** The console runs a line; returns what it was told. */
    public List<String> console(String line) {
        // Only messages that arrive after this index are returned.
        int before = server.consoleMessages.size();
        server.runCommand(line);
        tick(1);
        return texts(server.consoleMessages.subList(before, server.consoleMessages.size()));
    }

    /** A player's client sends a command line; returns what the player was told. */
    public List<String> as(ServerPlayer player, String line) {
        int before = player.messages.size();
        // The packet is handed to the server's executor, and the tick below runs before the
        // messages are read.
        player.getServer().execute(() -> player.connection.handleChatCommand(new ServerboundChatCommandPacket(line)));
        tick(1);
        return texts(player.messages.subList(before, player.messages.size()));
    }

    /** The local player types a line in chat; returns what shows in their chat. */
    public List<String> type(String line) {
        int before = client.chat.size();
        client.typeInChat(line);
        tick(2);
        return texts(client.chat.subList(before, client.chat.size()));
    }

    /** What is logged while {@code action} runs: slf4j-simple writes to whatever System.err is at the time. */
    public static String logOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes sure every write reaches the buffer. The finally block restores
        // System.err even if the action throws.
        System.setErr(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    public static List<String> texts(List<Component> messages) {
        return messages.stream().map(Component::getString).toList();
    }

    public Path file(String name) {
        // This follows the loader's current game directory, so it points at the folder of the most
        // recent gameDir call.
        return FabricLoader.getInstance().getGameDir().resolve("config/trc-settings").resolve(name);
    }

    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
