package trc.core.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.Texts;
import trc.core.net.ClientSettingsCache;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.Setting;
import trc.core.settings.SettingsAudit;
import trc.core.settings.SettingsManager;

/**
 * The client-side {@code /trc} tree: settings of {@code _client} mods are read and changed locally,
 * anything else is left to the server's {@code /trc}.
 */
public final class TRCClientCommand {

    /** Client mod ids carry this suffix; any other id belongs to the server. */
    private static final String CLIENT_SUFFIX = "_client";

    /**
     * Suggests only client mod ids, as clientMods filters them; server mods come through the
     * server's own suggestions, merged in withOwnSuggestions.
     */
    private static final SuggestionProvider<FabricClientCommandSource> MODS = (context, builder) ->
            SharedSuggestionProvider.suggest(clientMods(), builder);

    /**
     * Gives no ids for a mod that is not a client mod, because clientSettingsOf then yields null,
     * so server settings are never suggested from here.
     */
    private static final SuggestionProvider<FabricClientCommandSource> SETTINGS = (context, builder) ->
            SharedSuggestionProvider.suggest(SettingsCommand.idsOf(clientSettingsOf(StringArgumentType.getString(context, "mod"))), builder);

    /**
     * Suggests values only when both the mod and the setting resolve locally; otherwise it
     * completes with no suggestions rather than failing.
     */
    private static final SuggestionProvider<FabricClientCommandSource> VALUES = (context, builder) -> {
        Setting setting = SettingsCommand.byId(clientSettingsOf(StringArgumentType.getString(context, "mod")),
                StringArgumentType.getString(context, "setting"));
        return setting == null
                ? builder.buildFuture()
                : SharedSuggestionProvider.suggest(SettingsCommand.valueSuggestions(setting), builder);
    };

    /**
     * Built lazily by ownTree and kept for the rest of the session; it is separate from the live
     * dispatcher and is used only for grafting and suggestions.
     */
    private static @Nullable CommandDispatcher<FabricClientCommandSource> ownTree;

    public static void register() {
        // The tree is rebuilt each time Fabric fires the registration event, so build must stay
        // free of side effects beyond registering.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> build(dispatcher));
    }

    private static void build(@NotNull CommandDispatcher<FabricClientCommandSource> dispatcher) {
        LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommands.literal("trc")
                .then(ClientCommands.argument("mod", StringArgumentType.word())
                        .suggests(MODS)
                        .then(ClientCommands.argument("setting", StringArgumentType.word())
                                .suggests(SETTINGS)
                                .executes(TRCClientCommand::read)
                                .then(ClientCommands.argument("value", StringArgumentType.greedyString())
                                        .suggests(VALUES)
                                        .executes(TRCClientCommand::write))));
        // The literal "reset" sits beside the "mod" argument; Brigadier tries the literal first,
        // so a mod named reset cannot be reached through the first branch.
        root.then(ClientCommands.literal("reset")
                .then(ClientCommands.argument("mod", StringArgumentType.word())
                        .suggests(MODS)
                        .then(ClientCommands.argument("setting", StringArgumentType.word())
                                .suggests(SETTINGS)
                                .executes(TRCClientCommand::reset))));
        // Lists the client mods, then asks the server for its own list when it has one.
        root.then(ClientCommands.literal("list")
                .executes(TRCClientCommand::list));

        // The same builder feeds both the live dispatcher and the private tree in ownTree, so both
        // trees always carry the same shape.
        dispatcher.register(root);
    }

    /**
     * Copies this end's own {@code /trc} branches into the {@code /trc} node of the given
     * suggestion tree, if that tree has one.
     */
    public static void graft(@NotNull CommandDispatcher<ClientSuggestionProvider> commands,
                             @NotNull FabricClientCommandSource source) {
        // With no server /trc node in the suggestion tree there is nothing to graft into, and the
        // client branches are left out of it.
        CommandNode<ClientSuggestionProvider> target = commands.getRoot().getChild("trc");
        if (target == null) {
            return;
        }
        CommandNode<FabricClientCommandSource> mine = ownTree().getRoot().getChild("trc");
        if (mine != null) {
            copyInto(mine, target, source);
        }
    }

    /**
     * Copies {@code from}'s branches into {@code into}, merging into branches that already exist there.
     * Branches the source cannot use are skipped.
     */
    private static void copyInto(@NotNull CommandNode<FabricClientCommandSource> from,
                                 @NotNull CommandNode into,
                                 @NotNull FabricClientCommandSource source) {
        // Children that already exist on the server side are merged rather than replaced, so
        // branches present on both ends keep the server's node and gain the client's children.
        for (CommandNode<FabricClientCommandSource> child : from.getChildren()) {
            CommandNode existing = into.getChild(child.getName());
            if (existing != null) {
                copyInto(child, existing, source);
                continue;
            }
            // The canUse test runs only for new branches; an existing branch is merged even when
            // this source could not use the client's version of it.
            if (!child.canUse(source)) {
                continue;
            }
            ArgumentBuilder<FabricClientCommandSource, ?> builder = child.createBuilder();
            // The copy must be usable by any ClientSuggestionProvider, since the source's own
            // check was already made against the FabricClientCommandSource above.
            builder.requires(ignored -> true);
            // The copy only marks the branch as executable; it does nothing itself.
            if (builder.getCommand() != null) {
                // Replaces the real command with a no-op so that the grafted node never runs
                // client logic through the suggestion tree's type.
                builder.executes(context -> 0);
            }
            CommandNode<FabricClientCommandSource> copy = builder.build();
            // Children are copied before the node is added, so a recursive merge never meets a
            // half-built branch.
            copyInto(child, copy, source);
            into.addChild(copy);
        }
    }

    /**
     * Not synchronized; it relies on being called from a single thread, such as the client thread.
     */
    private static @NotNull CommandDispatcher<FabricClientCommandSource> ownTree() {
        if (ownTree == null) {
            CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
            build(dispatcher);
            ownTree = dispatcher;
        }
        return ownTree;
    }

    /**
     * Merges the server's completions with this end's own, when the line is {@code /trc}.
     *
     * @return the merged future, or {@code null} when the line is not a {@code /trc} command
     */
    public static @Nullable CompletableFuture<Suggestions> withOwnSuggestions(@NotNull String input,
                                                                              @NotNull FabricClientCommandSource source,
                                                                              @NotNull CompletableFuture<Suggestions> fromServer) {
        StringReader reader = new StringReader(input);
        // A leading slash is optional; "/trc x" and "trc x" are both recognised.
        if (reader.canRead() && reader.peek() == '/') {
            reader.skip();
        }
        // Needs the trailing space, so "trc" alone or "trcfoo" returns null and the server's
        // completions are used unchanged.
        if (!input.startsWith("trc ", reader.getCursor())) {
            return null;
        }
        CommandDispatcher<FabricClientCommandSource> own = ownTree();
        // Parsing starts after any slash, so cursor positions line up with the input that is
        // passed to Suggestions.merge.
        CompletableFuture<Suggestions> fromClient = own.getCompletionSuggestions(own.parse(reader, source));
        // Completes only once both sides have completed; a failed server future makes the merged
        // future fail too.
        return fromServer.thenCombine(fromClient,
                (server, client) -> Suggestions.merge(input, List.of(server, client)));
    }

    // ----- forwarding: branches that are not client mods -----

    /**
     * The named mod is not a client mod. Without TRC-Core on the server it is reported as unknown;
     * otherwise the line is rejected as an unknown client command so that it goes to the server.
     */
    private static int toServer(@NotNull CommandContext<FabricClientCommandSource> context, @NotNull String modId)
            throws CommandSyntaxException {
        // Without TRC-Core on the server, sending the line on would only produce an
        // unknown-command reply there, so it is reported here instead.
        if (!ClientSettingsCache.serverHasCore()) {
            context.getSource().sendError(SettingsCommand.unknownMod(modId));
            return 0;
        }
        // Throwing the dispatcher's unknown-command error makes the client command layer treat the
        // line as not handled locally and pass it on to the server.
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
    }

    /** Sends the line to the server as a command packet. */
    private static void forward(@NotNull CommandContext<FabricClientCommandSource> context, @NotNull String line) {
        ClientPacketListener connection = context.getSource().getClient().getConnection();
        // With no connection, such as on the title screen, the packet is dropped silently.
        if (connection != null) {
            connection.send(new ServerboundChatCommandPacket(line));
        }
    }

    // ----- list: this mod's side, and the server's once there is one -----

    private static int list(@NotNull CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        List<String> mods = clientMods();
        // Sorting in place is fine because clientMods returns a fresh list.
        mods.sort(null);

        if (mods.isEmpty()) {
            source.sendFeedback(Texts.chat("trc-core.command.list.none_client", "No client mods with settings.")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            source.sendFeedback(SettingsCommand.listHeading(Texts.chat("trc-core.command.list.client", "Client mods:")));
            for (String modId : mods) {
                source.sendFeedback(SettingsCommand.listEntry(modId, SettingsCommand.displayNameOf(modId),
                        clientHolder(modId).getSettings().size()));
            }
        }

        // When the server has TRC-Core and has sent its settings, let it list its own mods too.
        if (ClientSettingsCache.serverHasCore() && !ClientSettingsCache.sections().isEmpty()) {
            // An empty sections cache is treated as the server not having sent anything yet, so
            // nothing is forwarded.
            forward(context, "trc list");
        }
        // Returns only the count of client mods; the server's reply comes separately.
        return mods.size();
    }

    // ----- read and write: this mod's own settings, locally -----

    private static int read(@NotNull CommandContext<FabricClientCommandSource> context) throws CommandSyntaxException {
        String modId = StringArgumentType.getString(context, "mod");
        String settingId = StringArgumentType.getString(context, "setting");
        ISettingsHolder holder = clientHolder(modId);
        if (holder == null) {
            // A non-client id, or an unregistered client id, ends up here; the latter is still
            // treated like a server mod.
            return toServer(context, modId);
        }
        Setting setting = SettingsCommand.byId(holder.getSettings(), settingId);
        if (setting == null) {
            context.getSource().sendError(SettingsCommand.unknownSetting(modId, settingId));
            return 0;
        }
        context.getSource().sendFeedback(SettingsCommand.reading(modId, setting));
        return 1;
    }

    private static int reset(@NotNull CommandContext<FabricClientCommandSource> context) throws CommandSyntaxException {
        String modId = StringArgumentType.getString(context, "mod");
        String settingId = StringArgumentType.getString(context, "setting");
        ISettingsHolder holder = clientHolder(modId);
        if (holder == null) {
            return toServer(context, modId);
        }
        Setting setting = SettingsCommand.byId(holder.getSettings(), settingId);
        if (setting == null) {
            context.getSource().sendError(SettingsCommand.unknownSetting(modId, settingId));
            return 0;
        }
        // The change is applied before commit so that the holder's listeners see the new value.
        setting.reset();
        commit(holder);
        context.getSource().sendFeedback(SettingsCommand.wasReset(modId, setting));
        return 1;
    }

    private static int write(@NotNull CommandContext<FabricClientCommandSource> context) throws CommandSyntaxException {
        String modId = StringArgumentType.getString(context, "mod");
        String settingId = StringArgumentType.getString(context, "setting");
        String raw = StringArgumentType.getString(context, "value");
        ISettingsHolder holder = clientHolder(modId);
        if (holder == null) {
            return toServer(context, modId);
        }
        Setting setting = SettingsCommand.byId(holder.getSettings(), settingId);
        if (setting == null) {
            context.getSource().sendError(SettingsCommand.unknownSetting(modId, settingId));
            return 0;
        }
        // A null parse result means the raw text does not fit the setting; nothing changes in that
        // case.
        SettingsCommand.ParsedValue value = SettingsCommand.parse(setting, raw);
        if (value == null) {
            context.getSource().sendError(SettingsCommand.badValue(setting, raw));
            return 0;
        }
        SettingsCommand.apply(setting, value);
        commit(holder);
        context.getSource().sendFeedback(SettingsCommand.changed(modId, setting, value));
        return 1;
    }

    /**
     * Commits one change to a client-side holder: notifies the holder, records the change locally
     * and marks the holder for saving.
     */
    private static void commit(@NotNull ISettingsHolder holder) {
        // Order matters: the holder reacts first, then the audit records the change, then saving
        // is scheduled.
        holder.onSettingsChanged();
        SettingsAudit.localChanged(holder);
        SettingsManager.getSettingsManager().markDirty(holder);
    }

    // ----- resolution: client holders only -----

    /** The {@code _client} holder the player named, or {@code null} for any other id. */
    private static @Nullable ISettingsHolder clientHolder(@NotNull String modId) {
        // The suffix check comes first, so server holders registered locally are never resolved as
        // client mods.
        if (!modId.endsWith(CLIENT_SUFFIX)) {
            return null;
        }
        return SettingsManager.getSettingsManager().getRegisteredMods().get(modId);
    }

    private static @Nullable List<Setting> clientSettingsOf(@NotNull String modId) {
        ISettingsHolder holder = clientHolder(modId);
        return holder == null ? null : holder.getSettings();
    }

    /** Client mods with at least one setting that has an id. */
    private static @NotNull List<String> clientMods() {
        List<String> mods = new ArrayList<>();
        for (var entry : SettingsManager.getSettingsManager().getRegisteredMods().entrySet()) {
            // Mods whose settings all lack ids are left out, since they could not be named in a
            // command.
            if (!entry.getKey().endsWith(CLIENT_SUFFIX) || !SettingsCommand.hasAnyId(entry.getValue().getSettings())) {
                continue;
            }
            mods.add(entry.getKey());
        }
        return mods;
    }

    private TRCClientCommand() {
    }
}
