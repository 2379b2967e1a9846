/*
 * Serves the server's /trc command: players and the console read, change, reset and list server
 * mods' settings, and the access-management branches hang off the same root. Suggestion providers
 * and executors all resolve a mod id through TRCCoreNetworking.serverHolders() and show only the
 * settings visibleSettings returns, after mayReach has checked the source. Each executor follows
 * one order: throttle check, permission refresh for trc-core, reach check, holder and setting
 * lookup, then for edits apply, commit, audit, reply to the source and notify other editors.
 */
package trc.core.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.TRCCore;
import trc.core.Texts;
import trc.core.net.RequestLimiter;
import trc.core.net.TRCCoreNetworking;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.Setting;
import trc.core.settings.SettingsAudit;

/**
 * {@code /trc} on the server: reading, changing, resetting and listing the settings of server mods,
 * limited to what the source may reach, plus the access-management branches.
 */
public final class TRCServerCommand {

    /**
     * Offers only mods that mayReach allows for this source and that have at least one visible
     * setting with an id, so suggestions never show a mod the executors would refuse.
     */
    private static final SuggestionProvider<CommandSourceStack> MODS =
            (context, builder) -> SharedSuggestionProvider.suggest(reachableMods(context.getSource()), builder);

    /**
     * settingsOf gives null both for an unknown mod and for one the source may not reach, so both
     * cases get the same suggestions.
     */
    private static final SuggestionProvider<CommandSourceStack> SETTINGS = (context, builder) -> {
        List<Setting> settings = settingsOf(context.getSource(), StringArgumentType.getString(context, "mod"));
        return SharedSuggestionProvider.suggest(SettingsCommand.idsOf(settings), builder);
    };

    /**
     * Resolves the typed mod and setting with the same reach and visibility rules as the
     * executors; when nothing resolves, an empty suggestion list is returned.
     */
    private static final SuggestionProvider<CommandSourceStack> VALUES = (context, builder) -> {
        Setting setting = resolve(context.getSource(),
                StringArgumentType.getString(context, "mod"),
                StringArgumentType.getString(context, "setting"));
        return setting == null
                ? builder.buildFuture()
                : SharedSuggestionProvider.suggest(SettingsCommand.valueSuggestions(setting), builder);
    };

    /** Registers the server's {@code /trc} tree. */
    public static void register() {
        // The registration environment is ignored, so the same tree is built for every kind of
        // server.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) -> build(dispatcher));
    }

    private static void build(@NotNull CommandDispatcher<CommandSourceStack> dispatcher) {
        // A player allowed only to set permissions still passes this root check, so the
        // AccessCommand branches are open to them. The mod/setting branch has no check of its own;
        // read and write apply mayReach per mod instead, which lets such a player reach trc-core.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("trc")
                .requires(source -> mayEdit(source) || AccessCommand.maySetPermissions(source))
                .then(Commands.argument("mod", StringArgumentType.word())
                        .suggests(MODS)
                        .then(Commands.argument("setting", StringArgumentType.word())
                                .suggests(SETTINGS)
                                .executes(TRCServerCommand::read)
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .suggests(VALUES)
                                        .executes(TRCServerCommand::write))));
        // reset and list need the edit permission themselves, so a player with only the
        // permission-setting right does not see them.
        root.then(Commands.literal("reset")
                .requires(TRCServerCommand::mayEdit)
                .then(Commands.argument("mod", StringArgumentType.word())
                        .suggests(MODS)
                        .then(Commands.argument("setting", StringArgumentType.word())
                                .suggests(SETTINGS)
                                .executes(TRCServerCommand::reset))));
        root.then(Commands.literal("list")
                .requires(TRCServerCommand::mayEdit)
                .executes(TRCServerCommand::list));
        // Branches for managing who may edit.
        AccessCommand.addTo(root);

        dispatcher.register(root);
    }

    /** The console always may; a player needs the edit permission. */
    private static boolean mayEdit(@NotNull CommandSourceStack source) {
        // getPlayer is null for any source that is not a player, so command blocks pass along with
        // the console.
        ServerPlayer player = source.getPlayer();
        return player == null || TRCCoreNetworking.mayEdit(source.getServer(), player);
    }

    /**
     * Whether the source may reach a particular mod's settings.
     *
     * <p>{@code trc-core} holds the permission settings, so reaching it needs the permission-setting
     * permission; any other mod needs the edit permission.
     */
    private static boolean mayReach(@NotNull CommandSourceStack source, String modId) {
        // Non-player sources reach every mod.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            return true;
        }
        // Example: "/trc trc-core x" needs maySetPermissionSetting, while "/trc othermod x" needs
        // only mayEdit.
        return TRCCore.MOD_ID.equals(modId)
                ? TRCCoreNetworking.maySetPermissionSetting(source.getServer(), player)
                : TRCCoreNetworking.mayEdit(source.getServer(), player);
    }

    /** Refreshes the server's permissions before {@code trc-core}'s own settings are touched. */
    private static void refreshIfPermissionSetting(@NotNull CommandSourceStack source, String modId) {
        // Executors call this before mayReach, so the reach check for trc-core uses freshly
        // refreshed permissions.
        if (TRCCore.MOD_ID.equals(modId)) {
            TRCCoreNetworking.refreshPermissions(source.getServer());
        }
    }

    /**
     * Asks {@link trc.core.net.RequestLimiter} for room for this request.
     *
     * @return {@code true}, after telling the source, when the request is refused
     */
    static boolean refuseIfThrottled(@NotNull CommandSourceStack source) {
        // The player may be null for the console; RequestLimiter gets it as it is.
        if (RequestLimiter.tryAcquire(source.getServer(), source.getPlayer())) {
            return false;
        }
        source.sendFailure(Texts.chat("trc-core.command.throttled",
                "Too many TRC-Core requests at once. Try again in a moment.").withStyle(ChatFormatting.RED));
        return true;
    }

    // ----- who may reach what -----

    /** Mods the source may reach that have at least one visible setting with an id. */
    private static @NotNull List<String> reachableMods(@NotNull CommandSourceStack source) {
        // Built fresh on each call, so the caller may sort or change the returned list.
        List<String> mods = new ArrayList<>();
        MinecraftServer server = source.getServer();
        for (var entry : TRCCoreNetworking.serverHolders().entrySet()) {
            // A mod is skipped when the source may not reach it, or when none of its visible
            // settings has an id.
            if (!mayReach(source, entry.getKey()) || !SettingsCommand.hasAnyId(TRCCoreNetworking.visibleSettings(server, entry.getValue()))) {
                continue;
            }
            mods.add(entry.getKey());
        }
        return mods;
    }

    /**
     * Returns null for an unreachable mod as well as an unknown one; callers that must tell these
     * apart check mayReach first.
     */
    private static @Nullable List<Setting> settingsOf(@NotNull CommandSourceStack source, String modId) {
        if (!mayReach(source, modId)) {
            return null;
        }
        ISettingsHolder holder = holderOf(modId);
        return holder == null ? null : TRCCoreNetworking.visibleSettings(source.getServer(), holder);
    }

    /** The server holder registered under an id, or {@code null}. */
    private static @Nullable ISettingsHolder holderOf(String modId) {
        return TRCCoreNetworking.serverHolders().get(modId);
    }

    /** The one setting an id names, if a mod of that name exists and may be reached at all. */
    private static @Nullable Setting resolve(@NotNull CommandSourceStack source, String modId, String settingId) {
        // settingsOf may be null here, and that null is handed to byId as it is.
        return SettingsCommand.byId(settingsOf(source, modId), settingId);
    }

    // ----- list -----

    private static int list(@NotNull CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The throttle check runs before any lookup, so a refused request does no work.
        if (refuseIfThrottled(source)) {
            return 0;
        }
        List<String> mods = reachableMods(source);
        // A null comparator sorts the ids in natural String order, so the list is alphabetical.
        mods.sort(null);

        if (mods.isEmpty()) {
            source.sendSuccess(() -> Texts.chat("trc-core.command.list.none_server",
                    "No server mods with settings you can reach.").withStyle(ChatFormatting.GRAY), false);
            // An empty list yields 0, matching the count returned below.
            return 0;
        }
        source.sendSuccess(() -> SettingsCommand.listHeading(Texts.chat("trc-core.command.list.server", "Server mods:")), false);
        for (String modId : mods) {
            // The count covers only visible settings, so it matches what read and write will
            // accept; it is computed before the lazy reply supplier captures it.
            int count = TRCCoreNetworking.visibleSettings(source.getServer(), holderOf(modId)).size();
            source.sendSuccess(() -> SettingsCommand.listEntry(modId, SettingsCommand.displayNameOf(modId), count), false);
        }
        return mods.size();
    }

    // ----- read, write and reset -----

    private static int read(@NotNull CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (refuseIfThrottled(source)) {
            return 0;
        }
        String modId = StringArgumentType.getString(context, "mod");
        String settingId = StringArgumentType.getString(context, "setting");
        // The refresh comes first so that the mayReach check just below sees current permissions.
        refreshIfPermissionSetting(source, modId);
        if (!mayReach(source, modId)) {
            source.sendFailure(denied(modId));
            return 0;
        }
        // Reach has already passed, so a null here can only mean the mod is not registered.
        List<Setting> settings = settingsOf(source, modId);
        if (settings == null) {
            source.sendFailure(SettingsCommand.unknownMod(modId));
            return 0;
        }
        Setting setting = SettingsCommand.byId(settings, settingId);
        if (setting == null) {
            source.sendFailure(SettingsCommand.unknownSetting(modId, settingId));
            return 0;
        }
        // false keeps the reply from being broadcast to other operators.
        source.sendSuccess(() -> SettingsCommand.reading(modId, setting), false);
        return 1;
    }

    private static int write(@NotNull CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (refuseIfThrottled(source)) {
            return 0;
        }
        String modId = StringArgumentType.getString(context, "mod");
        String settingId = StringArgumentType.getString(context, "setting");
        String raw = StringArgumentType.getString(context, "value");
        refreshIfPermissionSetting(source, modId);
        if (!mayReach(source, modId)) {
            source.sendFailure(denied(modId));
            return 0;
        }

        // The holder is looked up directly because commitServerSide needs it.
        ISettingsHolder holder = holderOf(modId);
        if (holder == null) {
            source.sendFailure(SettingsCommand.unknownMod(modId));
            return 0;
        }
        // Only settings visible on this server can be changed here.
        Setting setting = SettingsCommand.byId(TRCCoreNetworking.visibleSettings(source.getServer(), holder), settingId);
        if (setting == null) {
            source.sendFailure(SettingsCommand.unknownSetting(modId, settingId));
            return 0;
        }
        // A value that does not parse is rejected before anything changes, so nothing is committed
        // or audited.
        SettingsCommand.ParsedValue value = SettingsCommand.parse(setting, raw);
        if (value == null) {
            source.sendFailure(SettingsCommand.badValue(setting, raw));
            return 0;
        }

        // The audit entry is written after the commit so it describes committed state.
        String before = SettingsAudit.valueOf(setting);
        SettingsCommand.apply(setting, value);
        // The commit runs before the audit, so the logged new value is the committed one.
        TRCCoreNetworking.commitServerSide(source.getServer(), holder);
        SettingsAudit.settingChanged(source.getServer(), source.getPlayer(), modId, setting,
                before, SettingsAudit.valueOf(setting));

        source.sendSuccess(() -> SettingsCommand.changed(modId, setting, value), false);
        // Other settings editors are told of the change; shownValue gives the value as displayed
        // after the commit.
        CommandNotice.toOthers(source, CommandNotice.Audience.SETTINGS_EDITORS, null, Texts.chat(
                "trc-core.notice.command.set", "%s set %s %s to %s (%s).",
                CommandNotice.actor(source), modId, setting.id,
                SettingsCommand.shownValue(modId, setting), setting.name));
        // 1 is the command result for one changed setting.
        return 1;
    }

    private static int reset(@NotNull CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (refuseIfThrottled(source)) {
            return 0;
        }
        String modId = StringArgumentType.getString(context, "mod");
        String settingId = StringArgumentType.getString(context, "setting");
        refreshIfPermissionSetting(source, modId);
        if (!mayReach(source, modId)) {
            source.sendFailure(denied(modId));
            return 0;
        }
        ISettingsHolder holder = holderOf(modId);
        if (holder == null) {
            source.sendFailure(SettingsCommand.unknownMod(modId));
            return 0;
        }
        Setting setting = SettingsCommand.byId(TRCCoreNetworking.visibleSettings(source.getServer(), holder), settingId);
        if (setting == null) {
            source.sendFailure(SettingsCommand.unknownSetting(modId, settingId));
            return 0;
        }

        // Reset mirrors write: capture the old value, reset, commit, then audit with both values.
        String before = SettingsAudit.valueOf(setting);
        setting.reset();
        TRCCoreNetworking.commitServerSide(source.getServer(), holder);
        SettingsAudit.settingChanged(source.getServer(), source.getPlayer(), modId, setting,
                before, SettingsAudit.valueOf(setting));

        source.sendSuccess(() -> SettingsCommand.wasReset(modId, setting), false);
        // The notice shows the value left after the reset, which is the setting's default.
        CommandNotice.toOthers(source, CommandNotice.Audience.SETTINGS_EDITORS, null, Texts.chat(
                "trc-core.notice.command.reset", "%s reset %s %s to %s (%s).",
                CommandNotice.actor(source), modId, setting.id,
                SettingsCommand.shownValue(modId, setting), setting.name));
        return 1;
    }

    /** The refusal shown when a mod may not be reached; {@code trc-core} gets its own wording. */
    @NotNull
    private static Component denied(String modId) {
        // trc-core refusals name the permission editor, since reaching trc-core needs that right
        // and not the edit right.
        return TRCCore.MOD_ID.equals(modId)
                ? Texts.chat("trc-core.command.denied.core",
                "Only a permission editor may change TRC-Core's own settings.")
                : Texts.chat("trc-core.command.denied", "You are not allowed to change this server's settings.");
    }

    /**
     * Only static members; no instance is meant to exist.
     */
    private TRCServerCommand() {
    }
}
