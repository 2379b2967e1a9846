package trc.core.command;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.Texts;
import trc.core.net.TRCCoreNetworking;

/**
 * Notices that tell other players allowed to see it that something was
 * changed.
 */
public final class CommandNotice {

    public static final String SETTING_COMMAND_PREFIX = "trc-core.notice.command.";

    public static final String SETTING_UI_PREFIX = "trc-core.notice.ui.";

    /** Who an announcement is meant for. */
    public enum Audience {
        /**
         * Reaches players who may set the permission setting.
         */
        PERMISSION_ADMINS,
        /**
         * Reaches players who may edit settings.
         */
        SETTINGS_EDITORS;

        boolean reaches(@NotNull MinecraftServer server, @NotNull ServerPlayer player) {
            return this == PERMISSION_ADMINS
                    ? TRCCoreNetworking.maySetPermissionSetting(server, player)
                    : TRCCoreNetworking.mayEdit(server, player);
        }
    }

    static void toOthers(@NotNull CommandSourceStack source, @NotNull Audience audience,
            @Nullable ServerPlayer except, @NotNull Component notice) {
        // Resolves the actor from the source; a non-player source passes null as the actor.
        toOthers(source.getServer(), source.getPlayer(), audience, except, notice);
    }

    /**
     * Sends the notice, grey and italic, to every online player in the
     * audience except the actor and {@code except}. When a player acted, the
     * console gets a copy as well; {@code actor} null means the console acted.
     */
    public static void toOthers(@NotNull MinecraftServer server, @Nullable ServerPlayer actor,
            @NotNull Audience audience, @Nullable ServerPlayer except,
            @NotNull Component notice) {
        // Players get a grey italic copy; the original is left unstyled for the console.
        Component styled = notice.copy()
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Skipped by reference: the actor was told directly, and except is usually the
            // affected player, told on their own.
            if (player == actor || player == except) continue;
            if (audience.reaches(server, player)) player.sendSystemMessage(styled);
        }
        // When the console acted it already saw its own success line, so it gets no copy.
        if (actor != null) server.sendSystemMessage(notice);
    }

    /** Who it was for the message: a name, or a word standing in for the console. */
    static @NotNull Component actor(@NotNull CommandSourceStack source) {
        return actor(source.getPlayer());
    }

    /** The player's name, or the console's stand-in when {@code player} is null. */
    public static @NotNull Component actor(@Nullable ServerPlayer player) {
        // A null player stands for the console, named by a translated phrase.
        return player == null
                ? Texts.chat("trc-core.notice.console", "The server console")
                : Component.literal(player.getName().getString());
    }

    private CommandNotice() {
    }
}
