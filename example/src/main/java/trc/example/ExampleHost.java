/*
 * Drives the game from a console. main runs the mods' entrypoints, builds the local client and a
 * dedicated or integrated server, and joins the player, then reads lines from standard input. Each
 * line goes through run(), which maps its first word to a server or client call, and after every
 * line, failing or not, tick() advances both sides. The server and client fields are the state
 * that run() and its helpers share.
 */
package trc.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * Does the game's part, and no more, on the stand-ins: runs the mods' entrypoints, starts a server, joins the
 * local player, then reads lines from standard input and advances the game 20 ticks after each.
 *
 * <p>Arguments: {@code --dedicated} for a dedicated server instead of the player's own world, {@code --offline} for
 * online-mode off.
 */
public final class ExampleHost {
    private static final String PLAYER = "Player";

    private final MinecraftServer server;
    private final Minecraft client;

    private ExampleHost(MinecraftServer server, Minecraft client) {
        this.server = server;
        this.client = client;
    }

    public static void main(String[] args) throws IOException {
        List<String> options = List.of(args);
        System.out.println("Game folder: " + FabricLoader.getInstance().getGameDir());
        // Entrypoints run before any client or server exists, so each addon's init, such as the
        // register call in ExampleAddon, is done before the server starts.
        FabricLoader.runEntrypoints(true);
        Minecraft client = new Minecraft(PLAYER);
        MinecraftServer server = options.contains("--dedicated") ? MinecraftServer.dedicated()
                : MinecraftServer.integrated(client.getProfile());
        server.setUsesAuthentication(!options.contains("--offline"));
        server.start();
        client.join(server, "en_us");
        ExampleHost host = new ExampleHost(server, client);
        host.tick();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Ready. Type /<command>, console <command>, as <name> /<command>, op <name> <level>, lan, "
                + "key <key>, screen, click <n>, type <text> or quit.");
        // Surrounding spaces are trimmed, so ' quit ' also stops the loop; end of input, where
        // readLine gives null, stops it too.
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            // A bad line, such as 'click x' (NumberFormatException) or 'as Bob' with no command
            // (ArrayIndexOutOfBoundsException), only prints its exception; the loop goes on and
            // still ticks.
            try {
                host.run(line.trim());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            host.tick();
        }
        client.disconnect();
        server.stop();
        client.stop();
    }

    private void run(String line) {
        // Splits at the first space only: 'as Bob /trc list' gives 'as' and 'Bob /trc list', and a
        // word on its own leaves rest empty.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> { }
            case "console" -> server.runCommand(rest);
            case "as" -> as(rest.split(" ", 2)[0], rest.split(" ", 2)[1]);
            // 'op Bob 2' sets level 2 for Bob, whether or not he is online; a missing level throws
            // and is printed by main.
            case "op" -> server.setPermissionLevel(profile(rest.split(" ")[0]), Integer.parseInt(rest.split(" ")[1]));
            case "lan" -> server.publish();
            case "key" -> client.pressKey(rest);
            case "screen" -> printScreen();
            // The index is a position in the screen's full widget list, hidden widgets included,
            // matching the numbers printScreen prints.
            case "click" -> client.click(widgets().get(Integer.parseInt(rest)));
            case "type" -> client.typeText(rest);
            default -> {
                if (line.startsWith("/")) client.typeInChat(line);
                else System.out.println("! Unknown line: " + line);
            }
        }
    }

    /** Another player, without the mod on their client, sends a command; they join on first use. */
    private void as(String name, String command) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        ServerPlayer sender = player != null ? player : server.joinWithoutMod(name);
        // The chat command packet carries the command without its slash, as the tests' packets do,
        // so one leading slash is dropped.
        String line = command.startsWith("/") ? command.substring(1) : command;
        // Queued through server.execute rather than run directly; the ticks that follow each input
        // line give the queued task its turn.
        server.execute(() -> sender.connection.handleChatCommand(new ServerboundChatCommandPacket(line)));
    }

    private NameAndId profile(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        return player != null ? player.nameAndId() : NameAndId.offline(name);
    }

    private List<AbstractWidget> widgets() {
        if (client.screen == null) throw new IllegalStateException("No screen is open");
        return client.screen.widgets();
    }

    private void printScreen() {
        if (client.screen == null) {
            System.out.println("No screen is open.");
            return;
        }
        System.out.println("Screen: " + client.screen.getTitle().getString());
        List<AbstractWidget> widgets = widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            // A hidden widget prints nothing but still uses up its index, which keeps the numbers
            // in line with click.
            if (!widget.visible) continue;
            String value = switch (widget) {
                case EditBox box -> " value='" + box.getValue() + "'";
                case AbstractSliderButton slider -> String.format(" value=%.2f", slider.getValue());
                default -> "";
            };
            System.out.printf("%3d %s '%s'%s%s%s%n", i, widget.getClass().getSimpleName(), widget.getMessage().getString(),
                    value, widget.active ? "" : " (inactive)", widget.isFocused() ? " (focused)" : "");
        }
    }

    private void tick() {
        for (int i = 0; i < 20; i++) {
            server.tick();
            client.tick();
        }
    }
}
