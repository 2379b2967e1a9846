/*
 * Registers the whitelist, blacklist and editors subcommands under a given root and runs their
 * add, remove and list actions against SettingsAccessList. All three lists share one code path
 * driven by a ListSpec, which supplies the list kind, the notice audience and every message. Each
 * action first passes the shared throttle and a refreshed permission check, then changes or reads
 * the list. A successful change is audited, broadcast through TRCCoreNetworking, and announced to
 * the actor, the affected player and the list's audience. Online players are resolved by id or by
 * name, so messages use their exact name.
 */
package trc.core.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.Texts;
import trc.core.net.TRCCoreNetworking;
import trc.core.settings.SettingsAccessList;
import trc.core.settings.SettingsAudit;

/**
 * The whitelist, blacklist and editors subcommands -- adding to, removing
 * from and listing the three access lists.
 */
public final class AccessCommand {

    /**
     * Used only for add: suggests the names of players online when the suggestion is requested;
     * the argument itself still accepts any single-word name or id, online or not.
     */
    private static final SuggestionProvider<CommandSourceStack> ONLINE_PLAYERS =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    context.getSource().getServer().getPlayerList().getPlayers()
                            .stream().map(player -> player.getName().getString()),
                    builder);

    /**
     * The four wordings of one change: other goes to the rest of the audience with actor and
     * target filled in, you goes to the actor naming the target, self goes to an actor who changed
     * their own entry, and target goes to the affected player naming the actor.
     */
    private record Action(
            Texts.Text other, Texts.Text you, Texts.Text self, Texts.Text target) {
    }

    /**
     * One access list: the literal it is reached under, the list it drives,
     * who is told about changes to it, and every message it produces.
     */
    private record ListSpec(
            String literal,
            SettingsAccessList.Kind kind,
            CommandNotice.Audience audience,
            Action add,
            Action remove,
            Texts.Text alreadyOn,
            Texts.Text notOn,
            Texts.Text heading,
            Texts.Text empty) {
    }

    /**
     * addTo attaches the subcommands in this order. The whitelist and blacklist notify settings
     * editors, while the editors list notifies permission admins instead.
     */
    private static final List<ListSpec> LISTS = List.of(
            new ListSpec("whitelist", SettingsAccessList.Kind.WHITELIST,
                    CommandNotice.Audience.SETTINGS_EDITORS,
                    new Action(
                            Texts.text("trc-core.access.whitelist.add.other",
                                    "%1$s granted %2$s access to the TRC server settings."),
                            Texts.text("trc-core.access.whitelist.add.you",
                                    "You granted %s access to the TRC server settings."),
                            Texts.text("trc-core.access.whitelist.add.self",
                                    "You granted yourself access to the TRC server settings."),
                            Texts.text("trc-core.access.whitelist.add.target",
                                    "%s granted you access to the TRC server settings.")),
                    new Action(
                            Texts.text("trc-core.access.whitelist.remove.other",
                                    "%1$s revoked %2$s's granted access to the TRC server settings."),
                            Texts.text("trc-core.access.whitelist.remove.you",
                                    "You revoked %s's granted access to the TRC server settings."),
                            Texts.text("trc-core.access.whitelist.remove.self",
                                    "You revoked your own granted access to the TRC server settings."),
                            Texts.text("trc-core.access.whitelist.remove.target",
                                    "%s revoked your granted access to the TRC server settings.")),
                    Texts.text("trc-core.access.whitelist.already",
                            "%s already has granted access to the TRC server settings."),
                    Texts.text("trc-core.access.whitelist.not_on",
                            "%s has no granted access to the TRC server settings."),
                    Texts.text("trc-core.access.whitelist.heading",
                            "Granted access to the TRC server settings:"),
                    Texts.text("trc-core.access.whitelist.empty",
                            "Nobody has granted access to the TRC server settings.")),
            new ListSpec("blacklist", SettingsAccessList.Kind.BLACKLIST,
                    CommandNotice.Audience.SETTINGS_EDITORS,
                    new Action(
                            Texts.text("trc-core.access.blacklist.add.other",
                                    "%1$s blocked %2$s from the TRC server settings."),
                            Texts.text("trc-core.access.blacklist.add.you",
                                    "You blocked %s from the TRC server settings."),
                            Texts.text("trc-core.access.blacklist.add.self",
                                    "You blocked yourself from the TRC server settings."),
                            Texts.text("trc-core.access.blacklist.add.target",
                                    "%s blocked you from the TRC server settings.")),
                    new Action(
                            Texts.text("trc-core.access.blacklist.remove.other",
                                    "%1$s unblocked %2$s from the TRC server settings."),
                            Texts.text("trc-core.access.blacklist.remove.you",
                                    "You unblocked %s from the TRC server settings."),
                            Texts.text("trc-core.access.blacklist.remove.self",
                                    "You unblocked yourself from the TRC server settings."),
                            Texts.text("trc-core.access.blacklist.remove.target",
                                    "%s unblocked you from the TRC server settings.")),
                    Texts.text("trc-core.access.blacklist.already",
                            "%s is already blocked from the TRC server settings."),
                    Texts.text("trc-core.access.blacklist.not_on",
                            "%s is not blocked from the TRC server settings."),
                    Texts.text("trc-core.access.blacklist.heading",
                            "Blocked from the TRC server settings:"),
                    Texts.text("trc-core.access.blacklist.empty",
                            "Nobody is blocked from the TRC server settings.")),
            new ListSpec("editors", SettingsAccessList.Kind.PERMISSION_EDITORS,
                    CommandNotice.Audience.PERMISSION_ADMINS,
                    new Action(
                            Texts.text("trc-core.access.editors.add.other",
                                    "%1$s made %2$s an administrator of TRC permissions."),
                            Texts.text("trc-core.access.editors.add.you",
                                    "You made %s an administrator of TRC permissions."),
                            Texts.text("trc-core.access.editors.add.self",
                                    "You made yourself an administrator of TRC permissions."),
                            Texts.text("trc-core.access.editors.add.target",
                                    "%s made you an administrator of TRC permissions.")),
                    new Action(
                            Texts.text("trc-core.access.editors.remove.other",
                                    "%1$s removed %2$s as an administrator of TRC permissions."),
                            Texts.text("trc-core.access.editors.remove.you",
                                    "You removed %s as an administrator of TRC permissions."),
                            Texts.text("trc-core.access.editors.remove.self",
                                    "You removed yourself as an administrator of TRC permissions."),
                            Texts.text("trc-core.access.editors.remove.target",
                                    "%s removed you as an administrator of TRC permissions.")),
                    Texts.text("trc-core.access.editors.already",
                            "%s is already an administrator of TRC permissions."),
                    Texts.text("trc-core.access.editors.not_on",
                            "%s is not an administrator of TRC permissions."),
                    Texts.text("trc-core.access.editors.heading",
                            "Administrators of TRC permissions:"),
                    Texts.text("trc-core.access.editors.empty",
                            "Nobody is an administrator of TRC permissions.")));

    /**
     * The console always may manage the access lists; a player only with the
     * right to set the permission setting.
     */
    public static boolean maySetPermissions(@NotNull CommandSourceStack source) {
        // A source without a player is let through unconditionally. This same predicate is both
        // the requires() filter on each list literal and the check inside refuseWithoutPermission.
        ServerPlayer player = source.getPlayer();
        return player == null
                || TRCCoreNetworking.maySetPermissionSetting(source.getServer(), player);
    }

    /**
     * Re-checks the permission at run time, after refreshing it, and tells the
     * source when it is refused.
     */
    private static boolean refuseWithoutPermission(@NotNull CommandSourceStack source) {
        // The requires() filter is evaluated when the command is parsed or offered, so permissions
        // are refreshed and checked again here when it runs. A true result means refused, and
        // callers then return 0.
        TRCCoreNetworking.refreshPermissions(source.getServer());
        if (maySetPermissions(source)) return false;
        source.sendFailure(Texts.chat("trc-core.access.denied",
                "You are not allowed to manage TRC permissions.")
                .withStyle(ChatFormatting.RED));
        return true;
    }

    public static void addTo(
            @NotNull LiteralArgumentBuilder<CommandSourceStack> root) {
        // Each spec gets the same three children, so whitelist, for example, becomes whitelist add
        // <player>, whitelist remove <player> and whitelist list. The word argument takes one
        // unquoted token, which is enough for a name or a hyphenated id.
        for (ListSpec spec : LISTS) {
            root.then(Commands.literal(spec.literal())
                    .requires(AccessCommand::maySetPermissions)
                    .then(Commands.literal("add")
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYERS)
                                    .executes(context -> add(context, spec))))
                    .then(Commands.literal("remove")
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .suggests(entriesOf(spec))
                                    .executes(context -> remove(context, spec))))
                    .then(Commands.literal("list")
                            .executes(context -> list(context, spec))));
        }
    }

    /**
     * Suggests what this list currently contains: the name where one is
     * known, otherwise the raw id.
     */
    private static @NotNull SuggestionProvider<CommandSourceStack> entriesOf(
            @NotNull ListSpec spec) {
        // The provider runs on each suggestion request, so it reflects the list as it is at that
        // moment rather than when the tree was built.
        return (context, builder) -> {
            List<String> names = new ArrayList<>();
            for (SettingsAccessList.Entry entry : SettingsAccessList.entries(spec.kind())) {
                // An entry with a name is suggested by name; otherwise its stored id is suggested.
                names.add(entry.name != null ? entry.name : entry.uuid);
            }
            return SharedSuggestionProvider.suggest(names, builder);
        };
    }

    private static int add(
            @NotNull CommandContext<CommandSourceStack> context,
            @NotNull ListSpec spec) {
        CommandSourceStack source = context.getSource();
        String name = StringArgumentType.getString(context, "player");
        // The throttle runs before the permission check, so a throttled source is turned away
        // before any permission refresh.
        if (TRCServerCommand.refuseIfThrottled(source)) return 0;
        if (refuseWithoutPermission(source)) return 0;

        // An online match, by id or by name, passes the player's name-and-id pair to the list and
        // lets messages use the exact spelling. With no match, the typed text is passed as given.
        ServerPlayer online = onlinePlayer(source.getServer(), name);
        String target = online != null ? online.getName().getString() : name;
        boolean added = online != null
                ? SettingsAccessList.add(spec.kind(), online.nameAndId())
                : SettingsAccessList.add(spec.kind(), name);
        // A false result is reported as the target already being on the list, and nothing is
        // audited, broadcast or announced.
        if (!added) {
            source.sendFailure(spec.alreadyOn().get(target).withStyle(ChatFormatting.RED));
            return 0;
        }

        // The audit records the text as typed, e.g. whitelist add steve, even when the online
        // player's name is spelled Steve.
        SettingsAudit.action(source.getServer(), source.getPlayer(),
                spec.literal() + " add", name);
        // The broadcast runs only after a successful change.
        TRCCoreNetworking.broadcast(source.getServer());
        announce(source, spec, spec.add(), target, online);
        return 1;
    }

    private static int remove(
            @NotNull CommandContext<CommandSourceStack> context,
            @NotNull ListSpec spec) {
        CommandSourceStack source = context.getSource();
        String name = StringArgumentType.getString(context, "player");
        if (TRCServerCommand.refuseIfThrottled(source)) return 0;
        if (refuseWithoutPermission(source)) return 0;

        // Here the online lookup only shapes the messages and picks the affected player; the
        // removal itself is keyed on the typed name or id.
        ServerPlayer online = onlinePlayer(source.getServer(), name);
        String target = online != null ? online.getName().getString() : name;
        if (!SettingsAccessList.remove(spec.kind(), name)) {
            source.sendFailure(spec.notOn().get(target).withStyle(ChatFormatting.RED));
            return 0;
        }

        SettingsAudit.action(source.getServer(), source.getPlayer(),
                spec.literal() + " remove", name);
        TRCCoreNetworking.broadcast(source.getServer());
        announce(source, spec, spec.remove(), target, online);
        return 1;
    }

    /**
     * Tells the actor, the affected player (if online and not the actor) and
     * the rest of the list's audience, each in their own words.
     */
    private static void announce(
            @NotNull CommandSourceStack source,
            @NotNull ListSpec spec,
            @NotNull Action action,
            @NotNull String target,
            @Nullable ServerPlayer affected) {
        // self is true only when the resolved player is the very same object as the source's
        // player, so a console action never counts as self.
        boolean self = affected != null && affected == source.getPlayer();
        Component actor = CommandNotice.actor(source);

        // For example, when A adds online player B, A sees the you wording naming B, B sees the
        // target wording naming A, and other audience members see the other wording with both
        // names. The false flag keeps vanilla's operator broadcast off, because toOthers does the
        // announcing.
        source.sendSuccess(() -> self
                ? action.self().get()
                : action.you().get(target), false);

        // An offline target, or an actor who changed their own entry, gets no direct message.
        if (affected != null && !self) {
            affected.sendSystemMessage(
                    action.target().get(actor).withStyle(ChatFormatting.YELLOW));
        }

        // Passing affected as the exception keeps the target from getting the notice twice;
        // toOthers skips the actor itself.
        CommandNotice.toOthers(source, spec.audience(), affected,
                action.other().get(actor, target));
    }

    private static int list(
            @NotNull CommandContext<CommandSourceStack> context,
            @NotNull ListSpec spec) {
        CommandSourceStack source = context.getSource();
        if (TRCServerCommand.refuseIfThrottled(source)) return 0;
        if (refuseWithoutPermission(source)) return 0;

        List<SettingsAccessList.Entry> entries = SettingsAccessList.entries(spec.kind());
        // An empty list replies in grey and returns 0, so the command result equals the number of
        // entries shown.
        if (entries.isEmpty()) {
            source.sendSuccess(() -> spec.empty().get().withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        source.sendSuccess(() -> spec.heading().get().withStyle(ChatFormatting.YELLOW), false);
        // Each entry gets its own line, indented under the heading, and the method returns the
        // entry count.
        for (SettingsAccessList.Entry entry : entries) {
            source.sendSuccess(() -> Component.literal("  ").append(describe(entry)), false);
        }
        return entries.size();
    }

    /** One list line: name and id, a name still waiting for its id, or the bare id. */
    private static @NotNull Component describe(@NotNull SettingsAccessList.Entry entry) {
        // With both parts known the line reads e.g. Steve (id); a name alone gets the no-id-yet
        // wording; otherwise only the id is printed.
        if (entry.name != null && entry.uuid != null) {
            return Component.literal(entry.name + " (" + entry.uuid + ")");
        }
        if (entry.name != null) {
            return Texts.chat("trc-core.access.no_id", "%s (no id yet)", entry.name);
        }
        return Component.literal(String.valueOf(entry.uuid));
    }

    /** The online player behind a name-or-id argument, or null if offline. */
    private static @Nullable ServerPlayer onlinePlayer(
            @NotNull MinecraftServer server, @NotNull String raw) {
        // Text that parses as a UUID is looked up only by id, so an offline player's id returns
        // null without trying names. Anything else, such as Steve, makes UUID.fromString throw,
        // and the trimmed text is then looked up by name.
        try {
            return server.getPlayerList().getPlayer(UUID.fromString(raw.trim()));
        } catch (IllegalArgumentException e) {
            return server.getPlayerList().getPlayerByName(raw.trim());
        }
    }

    /**
     * Static holder; never instantiated.
     */
    private AccessCommand() {
    }

}
