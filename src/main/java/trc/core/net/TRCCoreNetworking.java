package trc.core.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.CoreLanguage;
import trc.core.TRCCoreSettings;
import trc.core.TRCLog;
import trc.core.Texts;
import trc.core.command.CommandNotice;
import trc.core.command.SettingsCommand;
import trc.core.settings.BoolSetting;
import trc.core.settings.ChoiceSetting;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.IntSetting;
import trc.core.settings.Setting;
import trc.core.settings.SettingsAccessList;
import trc.core.settings.SettingsAudit;
import trc.core.settings.SettingsManager;
import trc.core.settings.StringSetting;

/**
 * Networking for the in-game settings UI.
 *
 * <p>The server holds the truth. It sends each player a {@link SettingsSyncPayload} with the
 * sections they may see (none unless they may edit), applies a {@link SettingsEditPayload} to the
 * server's live {@link trc.core.settings.ISettingsHolder} after re-checking permission, holder and
 * setting id, and then broadcasts a fresh snapshot so every connected copy of the UI updates.</p>
 */
public final class TRCCoreNetworking {

    /**
     * Holder ids ending in this suffix are client-side and are skipped everywhere a server
     * section, signature or edit target is built.
     */
    private static final String CLIENT_SUFFIX = "_client";

    /** How often, in ticks, {@link #checkForChanges} polls server state. */
    private static final int PERMISSION_CHECK_INTERVAL = 20;

    /** The per-player state resent snapshots are compared against. */
    private record Rights(boolean edit, boolean manage, String language) {}

    /**
     * Per-player rights and client language the last snapshot was sent under; {@link #refreshRights}
     * resends only when these differ. Entries are removed on disconnect.
     */
    private static final Map<UUID, Rights> lastRights = new HashMap<>();

    /**
     * Counts ticks since the last poll. It is reset to 0 each time it reaches
     * PERMISSION_CHECK_INTERVAL, so a poll runs on every 20th tick.
     */
    private static int tickCounter;
    /** Signature of the section structure last broadcast, see {@link #structureSignature}. */
    private static String lastStructure = "";

    /** Registers the payload types. */
    public static void registerPayloads() {
        // Snapshots can carry many sections, so the sync payload is registered with a 1 MiB limit
        // rather than the default.
        PayloadTypeRegistry.clientboundPlay()
                .registerLarge(SettingsSyncPayload.TYPE, SettingsSyncPayload.CODEC, SettingsSyncPayload.MAX_JSON_LENGTH);
        PayloadTypeRegistry.serverboundPlay().register(SettingsEditPayload.TYPE, SettingsEditPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SettingsRefreshPayload.TYPE, SettingsRefreshPayload.CODEC);
    }

    /** Registers server-side receivers, connection lifecycle and the tick poll. */
    public static void registerServerHandlers() {
        ServerPlayNetworking.registerGlobalReceiver(SettingsEditPayload.TYPE, (payload, ctx) -> {
            // The tolerant codec decodes unreadable packets to this placeholder. It is compared by
            // identity and never reaches applyEdit.
            if (payload == SettingsEditPayload.INVALID) return;
            // The key includes the holder and setting id, so the limiter tells edits to different
            // settings apart, while repeated edits to one setting share a key.
            RequestLimiter.submit(ctx.server(), ctx.player(),
                    "edit\n" + payload.modId() + "\n" + payload.settingId(),
                    () -> applyEdit(ctx.server(), ctx.player(), payload));
        });

        ServerPlayNetworking.registerGlobalReceiver(SettingsRefreshPayload.TYPE,
                (payload, ctx) -> RequestLimiter.submit(ctx.server(), ctx.player(), "refresh",
                        () -> refresh(ctx.server(), ctx.player())));

        // The join snapshot is sent before refreshRights, so refreshRights finds this player's
        // Rights already recorded and does not send them a second copy.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            SettingsAccessList.reconcile(handler.getPlayer().nameAndId());
            sendTo(server, handler.getPlayer());
            refreshRights(server);
        });

        // Dropping the entry means a rejoining player counts as new in sendTo (previous == null),
        // so their command tree is always resent.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            lastRights.remove(handler.getPlayer().getUUID());
            RequestLimiter.forget(handler.getPlayer().getUUID());
        });

        // The limiter is drained before the change poll is registered, so on a given tick queued
        // requests run ahead of the poll.
        ServerTickEvents.END_SERVER_TICK
                .register(RequestLimiter::drain);

        ServerTickEvents.END_SERVER_TICK
                .register(TRCCoreNetworking::checkForChanges);
    }

    // ---- incoming: refresh / edit ----

    /** The settings menu asks for its state: reconcile the player's access-list entry and resend their snapshot. */
    private static void refresh(@NotNull MinecraftServer server, @NotNull ServerPlayer player) {
        SettingsAccessList.reconcile(player.nameAndId());
        sendTo(server, player);
    }

    // ---- permission ----

    /**
     * May this player change settings on this server right now? Gates every incoming edit.
     *
     * <ul>
     *   <li>The integrated server's owner always may.</li>
     *   <li>Permission editors always may.</li>
     *   <li>An entry on {@link SettingsAccessList} decides next: blacklisted may not, whitelisted may.</li>
     *   <li>Otherwise, on a local world {@link TRCCoreSettings#ALLOW_LAN_EDITS} decides, and on a
     *       dedicated server the player's op level must reach {@link TRCCoreSettings#REQUIRED_OP_LEVEL}.</li>
     * </ul>
     */
    public static boolean mayEdit(@NotNull MinecraftServer server, @Nullable ServerPlayer player) {
        if (player == null) return false;
        // These owner and permission-editor checks come before the access list, so neither can be
        // blacklisted out of editing.
        if (server.isSingleplayerOwner(player.nameAndId())) return true;
        if (SettingsAccessList.isPermissionEditor(player.nameAndId())) return true;
        // An explicit list entry outranks the default rights below.
        switch (SettingsAccessList.of(player.nameAndId())) {
            case BLACKLISTED -> { return false; }
            case WHITELISTED -> { return true; }
            default -> { /* default rights below */ }
        }
        // Any server that is not dedicated, including an integrated world that has not been opened
        // to LAN, falls back to ALLOW_LAN_EDITS.
        if (!server.isDedicatedServer()) {
            return TRCCoreSettings.ALLOW_LAN_EDITS.value;
        }
        return permissionLevel(server, player) >= TRCCoreSettings.REQUIRED_OP_LEVEL.value;
    }

    /**
     * Can this player change TRC-Core's own permission settings? Only the integrated server's owner
     * and permission editors.
     */
    public static boolean maySetPermissionSetting(@NotNull MinecraftServer server, @Nullable ServerPlayer player) {
        if (player == null) return false;
        if (server.isSingleplayerOwner(player.nameAndId())) return true;
        return SettingsAccessList.isPermissionEditor(player.nameAndId());
    }

    private static int permissionLevel(@NotNull MinecraftServer server, @NotNull ServerPlayer player) {
        return server.getProfilePermissions(player.nameAndId()).level().id();
    }

    /**
     * Polled every {@link #PERMISSION_CHECK_INTERVAL} ticks: broadcasts when the section structure
     * changed, otherwise resends to players whose rights or language changed.
     */
    private static void checkForChanges(@NotNull MinecraftServer server) {
        // Counts up to PERMISSION_CHECK_INTERVAL; the poll body runs only on the tick that reaches
        // it.
        if (++tickCounter < PERMISSION_CHECK_INTERVAL) return;
        tickCounter = 0;

        String structure = structureSignature(server);
        if (!structure.equals(lastStructure)) {
            lastStructure = structure;
            // The broadcast already resends to everyone, so the per-player rights pass is skipped
            // on this tick.
            broadcast(server); // includes the command-tree resend for every who-may-edit flip
            return;
        }
        refreshRights(server);
    }

    /** Re-checks every connected player's rights and resends to those whose rights or language changed. */
    public static void refreshPermissions(@NotNull MinecraftServer server) {
        refreshRights(server);
    }

    /** Resends to each connected player whose current rights differ from those in {@link #lastRights}. */
    private static void refreshRights(@NotNull MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Rights now = new Rights(mayEdit(server, player), maySetPermissionSetting(server, player),
                    player.clientInformation().language());
            // A missing entry compares unequal to a non-null Rights, so a player without a
            // recorded snapshot is always sent one.
            if (!now.equals(lastRights.get(player.getUUID()))) {
                sendTo(server, player);
            }
        }
    }

    /**
     * Dedicated/published status plus each non-client holder's id and visible setting count; a change
     * means the set of sections has changed.
     */
    @NotNull
    private static String structureSignature(@NotNull MinecraftServer server) {
        // Dedicated and published state are included because they decide which TRC-Core setting is
        // visible, for example when a LAN world gets opened.
        StringBuilder signature = new StringBuilder()
                .append(server.isDedicatedServer()).append('|')
                .append(server.isPublished()).append('|');
        for (Map.Entry<String, ISettingsHolder> entry :
                SettingsManager.getSettingsManager().getRegisteredMods().entrySet()) {
            if (entry.getKey().endsWith(CLIENT_SUFFIX)) continue;
            List<Setting> settings = visibleSettings(server, entry.getValue());
            if (settings.isEmpty()) continue; // counts what the snapshot counts (empty holders ship no section)
            signature.append(entry.getKey()).append(',').append(settings.size()).append(';');
        }
        return signature.toString();
    }

    // ---- outgoing ----

    /**
     * The sections {@code player} is allowed to see: nothing unless they may edit; otherwise every
     * non-client holder with visible settings, with TRC-Core's own section last and only for players
     * who may set permission settings. If no addon section exists, the list stays empty.
     */
    @NotNull
    private static List<SettingsSnapshot.Section> buildSnapshot(@NotNull MinecraftServer server, ServerPlayer player) {
        List<SettingsSnapshot.Section> sections = new ArrayList<>();
        SettingsSnapshot.Section core = null;
        // A player who may not edit gets an empty list. The sync payload still carries their
        // rights flags.
        if (!mayEdit(server, player)) return sections;
        for (Map.Entry<String, ISettingsHolder> entry :
                SettingsManager.getSettingsManager().getRegisteredMods().entrySet()) {
            if (entry.getKey().endsWith(CLIENT_SUFFIX)) continue;
            List<Setting> settings = visibleSettings(server, entry.getValue());
            if (settings.isEmpty()) continue;
            String name = displayName(entry.getKey());
            if (entry.getValue() == TRCCoreSettings.INSTANCE) {
                // Core's own section is translated into the viewer's client language.
                String language = player.clientInformation().language();
                name = CoreLanguage.get(language, "trc-core.section.name", name);
                settings = SettingsSnapshot.renamed(settings,
                        setting -> CoreLanguage.get(language, "trc-core.setting." + setting.id, setting.name));
            }
            SettingsSnapshot.Section section = SettingsSnapshot.Section.forClient(entry.getKey(), name, settings);
            if (entry.getValue() == TRCCoreSettings.INSTANCE) core = section;
            else sections.add(section);
        }
        // Without any addon section, TRC-Core's own section is dropped too, since it only gates
        // addon settings. This matches the edit check in applyEdit.
        if (sections.isEmpty()) return sections;
        if (core != null && maySetPermissionSetting(server, player)) sections.add(core);
        return sections;
    }

    /**
     * Uses the same visibility rules as the snapshot, so an addon holder with no visible settings
     * does not count.
     */
    private static boolean hasAddonServerSettings(@NotNull MinecraftServer server) {
        for (var entry : SettingsManager.getSettingsManager().getRegisteredMods().entrySet()) {
            if (entry.getKey().endsWith(CLIENT_SUFFIX) || entry.getValue() == TRCCoreSettings.INSTANCE) continue;
            if (!visibleSettings(server, entry.getValue()).isEmpty()) return true;
        }
        return false;
    }

    /**
     * The settings a holder shows on this server. Addon holders show all of theirs; TRC-Core shows
     * {@link TRCCoreSettings#REQUIRED_OP_LEVEL} on a dedicated server,
     * {@link TRCCoreSettings#ALLOW_LAN_EDITS} on a published local world, and nothing otherwise.
     */
    @NotNull
    public static List<Setting> visibleSettings(@NotNull MinecraftServer server, @NotNull ISettingsHolder holder) {
        if (holder != TRCCoreSettings.INSTANCE) return holder.getSettings();
        if (server.isDedicatedServer()) return List.of(TRCCoreSettings.REQUIRED_OP_LEVEL);
        return server.isPublished() ? List.of(TRCCoreSettings.ALLOW_LAN_EDITS) : List.of();
    }

    /** Display name for a holder id, as the settings command shows it. */
    @NotNull
    private static String displayName(String modId) {
        return SettingsCommand.displayNameOf(modId);
    }

    /**
     * Sends one player their current rights and settings snapshot. A null player is ignored. The
     * command tree is resent only when their edit or manage rights changed; the snapshot is sent
     * only if the player can receive it.
     */
    public static void sendTo(@NotNull MinecraftServer server, @Nullable ServerPlayer player) {
        if (player == null) return;
        boolean allowed = mayEdit(server, player);
        boolean manage = maySetPermissionSetting(server, player);
        Rights now = new Rights(allowed, manage, player.clientInformation().language());
        // Rights are recorded before the canSend check, so a client without the payload channel
        // still gets its rights tracked and is not retried on every poll.
        Rights previous = lastRights.put(player.getUUID(), now);
        // Rebuild the command tree only when the rights it depends on changed.
        if (previous == null || previous.edit() != allowed || previous.manage() != manage) {
            server.getCommands().sendCommands(player);
        }
        // Clients that have not registered the sync channel get no snapshot, but they may still
        // get the command-tree resend above.
        if (!ServerPlayNetworking.canSend(player, SettingsSyncPayload.TYPE)) return;
        ServerPlayNetworking.send(player, new SettingsSyncPayload(allowed, manage,
                SettingsSnapshot.encode(buildSnapshot(server, player))));
    }

    /** Sends every connected player their current snapshot. */
    public static void broadcast(@NotNull MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendTo(server, player);
        }
    }

    // ---- the server's local edit path ----

    /** The registered holders except client-side ones (ids ending in {@code _client}). */
    @NotNull
    public static Map<String, ISettingsHolder> serverHolders() {
        var all = SettingsManager.getSettingsManager().getRegisteredMods();
        Map<String, ISettingsHolder> allowed = new LinkedHashMap<>();
        for (Map.Entry<String, ISettingsHolder> entry : all.entrySet()) {
            if (entry.getKey().endsWith(CLIENT_SUFFIX)) continue;
            allowed.put(entry.getKey(), entry.getValue());
        }
        return allowed;
    }

    /** Applies and marks dirty a server-side holder change, then broadcasts. */
    public static void commitServerSide(@NotNull MinecraftServer server, @NotNull ISettingsHolder holder) {
        holder.onSettingsChanged();
        SettingsManager.getSettingsManager().markDirty(holder);
        broadcast(server);
    }

    /** Applies one {@link SettingsEditPayload} to the live server settings after permission and identity checks. */
    private static void applyEdit(@NotNull MinecraftServer server, @NotNull ServerPlayer player,
            @NotNull SettingsEditPayload edit) {
        String who = SettingsAudit.clean(player.getName().getString());
        String modId = SettingsAudit.clean(edit.modId()); // edit comes off the wire: sanitize before any of it touches a log
        String settingId = SettingsAudit.clean(edit.settingId());
        if (!mayEdit(server, player)) {
            TRCLog.CORE.warn("Rejected settings edit from {} (no permission): {}/{}", who, modId, settingId);
            // Resync the client so its UI reflects the denied rights.
            sendTo(server, player);
            return;
        }

        // The lookup uses the raw id. The cleaned copies above are used only for logging.
        ISettingsHolder holder = SettingsManager.getSettingsManager().getRegisteredMods().get(edit.modId());
        // A holder id ending in _client is rejected even when it is registered, because only
        // server holders may be edited from a client.
        if (holder == null || edit.modId().endsWith(CLIENT_SUFFIX)) {
            TRCLog.CORE.warn("Rejected settings edit from {}: unknown server holder {}", who, modId);
            return;
        }
        if (holder == TRCCoreSettings.INSTANCE) {
            // Core's own settings are only editable while addon server settings exist, and only by
            // players who may set permission settings.
            refreshPermissions(server);
            if (!hasAddonServerSettings(server)) {
                TRCLog.CORE.warn("Rejected settings edit from {}: no server settings to gate", who);
                return;
            }
            if (!maySetPermissionSetting(server, player)) {
                TRCLog.CORE.warn("Rejected settings edit from {}: not a permission editor", who);
                return;
            }
        }
        // Looking up the setting in visibleSettings, not in every setting of the holder, means a
        // hidden TRC-Core setting cannot be edited by id.
        Setting target = SettingsCommand.byId(visibleSettings(server, holder), edit.settingId());
        if (target == null) {
            TRCLog.CORE.warn("Rejected settings edit from {}: unknown setting {}/{}", who, modId, settingId);
            return;
        }

        // Captured before applyValue mutates the setting, for the audit entry's old value.
        String before = SettingsAudit.valueOf(target);
        if (!applyValue(target, edit.value())) {
            TRCLog.CORE.warn("Rejected settings edit from {}: bad value '{}' for {}/{}", who,
                    SettingsAudit.isSensitive(target) ? "(hidden)" : SettingsAudit.clean(edit.value()), modId, settingId);
            return;
        }
        // Runs before the preview check, so a preview takes effect live even though it is never
        // saved.
        holder.onSettingsChanged();

        // A singleplayer owner's preview is applied live but not audited, saved or broadcast.
        if (edit.preview() && server.isSingleplayerOwner(player.nameAndId())) {
            return;
        }
        // Past this point a change is audited, announced to other editors, saved and broadcast, in
        // that order.
        SettingsAudit.settingChanged(server, player, edit.modId(), target, before, SettingsAudit.valueOf(target));
        // Tell the other settings editors about the change.
        CommandNotice.toOthers(server, player,
                CommandNotice.Audience.SETTINGS_EDITORS, null,
                Texts.chat("trc-core.notice.ui.set", "%s set %s %s to %s (%s).",
                        CommandNotice.actor(player),
                        edit.modId(), target.id, SettingsCommand.shownValue(edit.modId(), target), target.name));
        // The setting is marked dirty only after the audit and notice. A rejected or preview edit
        // is never marked dirty.
        SettingsManager.getSettingsManager().markDirty(holder);

        broadcast(server); // re-sync our own UI and everyone else's after the change
    }

    /** Parses a serialized setting value and applies it to the matching setting type. */
    private static boolean applyValue(@NotNull Setting setting, String raw) {
        switch (setting) {
            case BoolSetting bool -> {
                // Only the exact literals are accepted.
                if (!"true".equals(raw) && !"false".equals(raw)) return false;
                bool.value = Boolean.parseBoolean(raw);
                return true;
            }
            case IntSetting number -> {
                // Out-of-range values are clamped to the setting's bounds.
                try {
                    // For example, with bounds 0..10 the input " 42 " becomes 10 and "-3" becomes
                    // 0. Whitespace around the number is allowed.
                    number.value = Math.clamp(Integer.parseInt(raw.trim()), number.minValue, number.maxValue);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            case ChoiceSetting choice -> {
                // This check comes before floorMod, which would throw ArithmeticException on a
                // size of zero.
                if (choice.values.isEmpty()) return false;
                // Indices wrap around the number of choices.
                try {
                    // floorMod keeps the index non-negative. For example, with 3 choices, -1
                    // becomes 2 and 4 becomes 1.
                    choice.index = Math.floorMod(Integer.parseInt(raw.trim()), choice.values.size());
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            case StringSetting text -> {
                // Overlong values are cut to maxLength.
                text.value = raw.length() > text.maxLength ? raw.substring(0, text.maxLength) : raw;
                return true;
            }
            default -> {
                // An unrecognized setting type is reported as a bad value, so the caller logs and
                // rejects the edit.
                return false;
            }
        }
    }

    private TRCCoreNetworking() {}
}
