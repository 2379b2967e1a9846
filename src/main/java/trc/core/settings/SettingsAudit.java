package trc.core.settings;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.TRCLog;

/**
 * Writes a line to the TRC log for every change to the settings, saying who made it and how they were allowed to.
 *
 * <p>The authority is one of: {@code console}, {@code host} for the single-player owner, {@code whitelist} or {@code blacklist} for a listed
 * player, the operator level on a dedicated server, and {@code lan} otherwise.</p>
 */
public final class SettingsAudit {

	/**
	 * Local time with no zone, so audit lines from different machines are only comparable in the
	 * same time zone.
	 */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Stands in for the value of a setting that is a secret, so the log records that it changed and nothing else.
	 */
	public static final String HIDDEN = "(hidden)";

	/** Who is permitted to do something, in the terms that are used to decide. */
	public static @NotNull String authorityOf (@Nullable MinecraftServer server, @Nullable ServerPlayer player) {
		if (player == null) {
			return "console";
		}
		if (server == null) {
			return "unknown";
		}
		// The host check comes first, so the single-player owner is reported as host even when
		// listed.
		if (server.isSingleplayerOwner(player.nameAndId())) {
			return "host";
		}
		// DEFAULT falls through to the server type; a listed player is reported by list rather
		// than operator level.
		return switch (SettingsAccessList.of(player.nameAndId())) {
			case WHITELISTED -> "whitelist";
			case BLACKLISTED -> "blacklist";
			case DEFAULT -> server.isDedicatedServer()
					// On a dedicated server, the player's operator level.
					? "op:" + server.getProfilePermissions(player.nameAndId()).level().id()
					// Otherwise a guest in a LAN world.
					: "lan";
		};
	}

	public static @NotNull String actorOf (@Nullable ServerPlayer player) {
		return player == null ? "server console" : player.getName().getString() + " (" + player.getUUID() + ")";
	}

	/**
	 * Logs one authorized change to a setting.
	 */
	public static void settingChanged (@Nullable MinecraftServer server, @Nullable ServerPlayer player, String modId, @NotNull Setting setting, String from, String to) {
		TRCLog.CORE.info("[audit] {} | {} [{}] | {}/{} ({}) | '{}' -> '{}'",
				now(), clean(actorOf(player)), authorityOf(server, player), clean(modId), setting.id == null ? "-" : clean(setting.id), clean(setting.name), logged(setting, from), logged(setting, to));
	}

	/**
	 * The last known value of each setting, keyed by identity, so a local save only logs the settings whose value actually changed.
	 */
	private static final Map <Setting, String> committed =
			Collections.synchronizedMap(new IdentityHashMap <> ());

	/**
	 * Records the current value of every setting of the holder.
	 */
	public static void remember (@NotNull ISettingsHolder holder) {
		for (Setting setting : holder.getSettings()) {
			committed.put(setting, valueOf(setting));
		}
	}

	/**
	 * Logs every setting whose value differs from the remembered one, and remembers the new values.
	 */
	public static void localChanged (@NotNull ISettingsHolder holder) {
		for (Setting setting : holder.getSettings()) {
			String now = valueOf(setting);
			// put returns the old value and stores the new one in a single step, so each change is
			// logged once.
			String before = committed.put(setting, now);
			// Nothing remembered yet means nothing to compare against.
			if (before == null || before.equals(now)) {
				continue;
			}
			TRCLog.CLIENT.info("[audit] {} | this client [client] | {}/{} ({}) | '{}' -> '{}'",
					now(), clean(holder.getModId()), clean(setting.id), clean(setting.name), logged(setting, before), logged(setting, now));
		}
	}

	/**
	 * Whether the setting holds a secret, whose value must not be logged.
	 */
	public static boolean isSensitive (@NotNull Setting setting) {
		return setting instanceof StringSetting text && text.sensitive;
	}

	/**
	 * A value as the log shows it: cleaned, or {@link #HIDDEN} for a secret, so only the change is logged.
	 */
	private static @NotNull String logged (@NotNull Setting setting, @Nullable String value) {
		return isSensitive(setting) ? HIDDEN : clean(value);
	}

	/**
	 * Logs an action that changes state: who did it, how they were allowed, what they did.
	 */
	public static void action (@Nullable MinecraftServer server, @Nullable ServerPlayer player, String what, String detail) {
		TRCLog.CORE.info("[audit] {} | {} [{}] | {} | {}", now(), clean(actorOf(player)), authorityOf(server, player), clean(what), clean(detail));
	}

	/**
	 * A value can come from a player, so a newline in one would start a second line in the log that nobody wrote.
	 * Backslashes are escaped too: without that, a value containing a literal {@code \n} would sit in the file as the very same two characters an escaped newline leaves behind.
	 */
	public static @NotNull String clean (@Nullable String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				// Backslash is doubled first in the same pass, so "\n" typed as text becomes "\\n"
				// and stays distinct from an escaped newline.
				case '\\' -> out.append("\\\\");
				case '\n' -> out.append("\\n");
				case '\r' -> out.append("\\r");
				case '\t' -> out.append("\\t");
				default -> {
					// Other line breaks, control and format characters are escaped as well.
					if (isControl(c)) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
			}
		}
		return out.toString();
	}

	private static boolean isControl (char c) {
		return switch (Character.getType(c)) {
			case Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR,
					Character.CONTROL, Character.FORMAT -> true;
			default -> false;
		};
	}

	/** The value of a setting as text; an unknown kind of setting gives an empty string. */
	public static @NotNull String valueOf (@NotNull Setting setting) {
		return switch (setting) {
			case BoolSetting bool -> String.valueOf(bool.value);
			case IntSetting number -> String.valueOf(number.value);
			// An index outside the list, or no list, gives an empty string rather than an
			// exception.
			case ChoiceSetting choice -> choice.values != null && choice.index >= 0 && choice.index < choice.values.size()
					? choice.values.get(choice.index) : "";
			case StringSetting text -> text.value;
			case KeySetting key -> key.value;
			default -> "";
		};
	}

	private static @NotNull String now () {
		return LocalDateTime.now().format(TIMESTAMP);
	}

	private SettingsAudit () {}
}
