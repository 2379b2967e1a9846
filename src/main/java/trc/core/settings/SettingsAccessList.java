package trc.core.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.TRCLog;

/**
 * The whitelist, the blacklist and the list of permission editors.
 *
 * <p>An entry holds a UUID, a name, or both. When a listed player joins, the entry is reconciled with that player: a missing UUID is filled in,
 * and a changed name is refreshed. That is why entries can be written as plain usernames.</p>
 *
 * <p>File: {@code <game dir>/config/trc-settings/trc-core-access.json}.</p>
 *
 * <p>Note that none of this is any good for a server with online-mode off,
 * since then a name means nothing: anybody can connect under the name of a listed player and get that player's rights,
 * and a blacklisted player can get in under any other name entirely.
 * TRC-Core logs a warning about such a server.</p>
 */
public final class SettingsAccessList {

	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Entry.class, new EntryAdapter())
			.setPrettyPrinting().create();
	private static final String FILE_NAME = "trc-core-access.json";

	public static final class Entry {

		public @Nullable String uuid;
		public @Nullable String name;

		Entry(@Nullable String uuid, @Nullable String name) {
			this.uuid = uuid;
			this.name = name;
		}

		boolean isEmpty () {
			return (this.uuid == null || this.uuid.isBlank())
					&& (this.name == null || this.name.isBlank());
		}

		/** Matches by UUID when one is stored, otherwise by name. */
		boolean matches (@NotNull NameAndId player) {
			// Once a UUID is stored the name is ignored, so a player who renamed still matches and
			// someone taking the old name does not.
			if (this.uuid != null && ! this.uuid.isBlank()) {
				return this.uuid.equalsIgnoreCase(player.id().toString());
			}
			return this.name != null && this.name.equalsIgnoreCase(player.name());
		}

		@Contract(value = " -> new", pure = true)
		@NotNull Entry copy () {
			return new Entry(this.uuid, this.name);
		}
	}

	/**
	 * Which list somebody is on.
	 * {@code BLACKLISTED} wins over {@code WHITELISTED}. Somebody on both is on the blacklist, so that an entry someone forgot to remove cannot reopen a door.
	 */
	public enum Access {
		BLACKLISTED, WHITELISTED, DEFAULT
	}

	public enum Kind {
		WHITELIST, BLACKLIST, PERMISSION_EDITORS
	}

	private static class Lists {
		List <Entry> whitelist = new ArrayList <> ();
		List <Entry> blacklist = new ArrayList <> ();
		List <Entry> permissionEditors = new ArrayList <> ();
	}

	/**
	 * These lists are shared static state; every method reads or changes them in place and holds
	 * no lock.
	 */
	private static final List <Entry> whitelist = new ArrayList <> ();
	private static final List <Entry> blacklist = new ArrayList <> ();
	private static final List <Entry> permissionEditors = new ArrayList <> ();
	/**
	 * dirty lets save() be called freely; the file is written only once, on the next flush().
	 */
	private static volatile boolean dirty;
	/** The exact JSON last written to disk, so an identical save is a no-op. */
	private static volatile @Nullable String lastWritten;

	public static @NotNull Access of (@Nullable NameAndId player) {
		if (player == null) {
			return Access.DEFAULT;
		}
		// The blacklist is checked first, so somebody on both lists is BLACKLISTED.
		if (find(blacklist, player) != null) {
			return Access.BLACKLISTED;
		}
		if (find(whitelist, player) != null) {
			return Access.WHITELISTED;
		}
		return Access.DEFAULT;
	}

	public static boolean isPermissionEditor (@Nullable NameAndId player) {
		if (player == null) {
			return false;
		}
		return find(permissionEditors, player) != null;
	}

	private static @Nullable Entry find (@NotNull List <Entry> list, @NotNull NameAndId player) {
		for (Entry entry : list) {
			if (entry.matches(player)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Fills in the UUID for an entry that only has a name, and refreshes a changed name, on every list the player is on.
	 * The lists are only saved when something changed.
	 */
	public static void reconcile (@Nullable NameAndId player) {
		if (player == null) {
			return;
		}
		// Non-short-circuit | so all three lists are reconciled even after the first one reports a
		// change.
		boolean changed = reconcile(whitelist, player) | reconcile(blacklist, player) | reconcile(permissionEditors, player);
		if (changed) {
			save();
		}
	}

	private static boolean reconcile (@NotNull List <Entry> list, @NotNull NameAndId player) {
		Entry entry = find(list, player);
		if (entry == null) {
			return false;
		}
		boolean changed = false;
		if (entry.uuid == null || entry.uuid.isBlank()) {
			entry.uuid = player.id().toString();
			changed = true;
		}
		// Replaces the name exactly, so a case-only change such as "steve" to "Steve" also counts
		// as a change and is saved.
		if (! player.name().equals(entry.name)) {
			entry.name = player.name();
			changed = true;
		}
		if (changed) {
			TRCLog.CORE.info("Updated access entry for {} ({}).", entry.name, entry.uuid == null ? "no id yet" : entry.uuid);
		}
		return changed;
	}

	/**
	 * Warns when the server has nothing to verify who is connecting with.
	 *
	 * <p>A name is all that is there to check on a server running with online-mode off, so these lists decide nothing they are meant to: any player can join under the name of a listed player, and a blacklisted player can get back in under any name of their choosing.
	 * Nothing about that can be fixed from inside the mod, so the best it can do is say so in the log.</p>
	 */
	public static void warnIfUnverified (@NotNull MinecraftServer server) {
		if (server.usesAuthentication()) {
			return;
		}
		int entries = whitelist.size() + blacklist.size() + permissionEditors.size();
		if (entries == 0) {
			// Nothing configured, so nothing is being trusted that cannot be trusted.
			return;
		}
		TRCLog.CORE.warn("This server does not verify players (online-mode=false), but TRC-Core's access lists hold {} entr{}. "
				+ "Anybody can join under a listed name and get that player's rights, and a blacklisted player can join under another name. "
				+ "Unless a proxy in front of the server verifies players, do not rely on these lists.",
				entries, entries == 1 ? "y" : "ies");
	}

	/** Copies, so callers cannot change the stored entries. */
	public static @NotNull List <Entry> entries (@NotNull Kind kind) {
		List <Entry> copies = new ArrayList <> ();
		for (Entry entry : listFor(kind)) {
			copies.add(entry.copy());
		}
		return copies;
	}

	/** Adds the player, or does nothing if they are already on the list. @return whether anything changed. */
	public static boolean add (@NotNull Kind kind, @NotNull NameAndId player) {
		List <Entry> list = listFor(kind);
		// Matching the live player means a name-only entry for the same name already counts as
		// present.
		if (find(list, player) != null) {
			return false;
		}
		list.add(new Entry(player.id().toString(), player.name()));
		save();
		return true;
	}

	/** Adds a name or a UUID for somebody who is not, or may never be, online. @return whether anything changed. */
	public static boolean add (@NotNull Kind kind, @NotNull String entry) {
		if (entry.isBlank()) {
			return false;
		}
		Entry parsed = parse(entry);
		List <Entry> list = listFor(kind);
		for (Entry existing : list) {
			// A parsed UUID entry has no name and a name entry no UUID, so a duplicate is found
			// only when it repeats the same kind of entry.
			if (sameAs(existing, parsed)) {
				return false;
			}
		}
		list.add(parsed);
		save();
		return true;
	}

	public static boolean remove (@NotNull Kind kind, @NotNull String entry) {
		if (entry.isBlank()) {
			return false;
		}
		Entry parsed = parse(entry);
		List <Entry> list = listFor(kind);
		for (int i = 0; i < list.size(); i++) {
			if (sameAs(list.get(i), parsed)) {
				// Only the first matching entry is removed; a duplicate written by hand stays
				// until removed again.
				list.remove(i);
				save();
				return true;
			}
		}
		return false;
	}

	/** Two entries are the same entry if they share an id or a name, ignoring case. */
	private static boolean sameAs (@NotNull Entry existing, @NotNull Entry other) {
		if (equalsIgnoreCase(existing.uuid, other.uuid)) {
			return true;
		}
		return equalsIgnoreCase(existing.name, other.name);
	}

	private static boolean equalsIgnoreCase (@Nullable String first, @Nullable String second) {
		// A blank or null first value never matches, so two entries both lacking a UUID are not
		// equal on that ground.
		return first != null && ! first.isBlank() && first.equalsIgnoreCase(second);
	}

	private static @NotNull Entry parse (@NotNull String raw) {
		String trimmed = raw.trim();
		try {
			// fromString then toString puts the UUID in canonical lowercase form, so equal UUIDs
			// are stored the same way.
			return new Entry(UUID.fromString(trimmed).toString(), null);
		} catch (IllegalArgumentException ignored) {
			// Not a UUID, so it is a name.
			return new Entry(null, trimmed);
		}
	}

	private static @NotNull List <Entry> listFor (@NotNull Kind kind) {
		return switch (kind) {
			case WHITELIST -> whitelist;
			case BLACKLIST -> blacklist;
			case PERMISSION_EDITORS -> permissionEditors;
		};
	}

	private static @NotNull Path folder () {
		return FabricLoader.getInstance().getGameDir().resolve("config/trc-settings");
	}

	public static void load () {
		// Clearing first means a reload never keeps entries that were removed from the file.
		whitelist.clear();
		blacklist.clear();
		permissionEditors.clear();
		File file = folder().resolve(FILE_NAME).toFile();
		if (! file.exists()) {
			// A missing file is created with empty lists, giving users a template to edit.
			write();
			return;
		}
		try (Reader reader = new FileReader(file)) {
			Lists loaded = GSON.fromJson(reader, Lists.class);
			if (loaded != null) {
				fill(whitelist, loaded.whitelist);
				fill(blacklist, loaded.blacklist);
				fill(permissionEditors, loaded.permissionEditors);
			}
		} catch (Exception e) {
			// An unreadable file leaves all lists empty, and it is not rewritten, so it can still be fixed by hand.
			TRCLog.CORE.error("Could not read {}. Both lists are treated as empty, so the ordinary permission rules apply to everyone until it is fixed.", e, FILE_NAME);
			// Returning before write() is what keeps a broken file from being overwritten by empty
			// lists.
			return;
		}
		// Rewriting normalises the file, e.g. plain-name entries are written back as objects.
		write();
		TRCLog.CORE.debug("Access lists loaded: {} whitelisted, {} blacklisted, {} permission editor(s).",
				whitelist.size(), blacklist.size(), permissionEditors.size());
	}

	private static void fill (@NotNull List <Entry> target, @Nullable List <Entry> source) {
		if (source == null) {
			return;
		}
		for (Entry entry : source) {
			// Null entries and entries with neither a name nor an id are dropped.
			if (entry != null && ! entry.isEmpty()) {
				target.add(entry);
			}
		}
	}

	public static void save () {
		dirty = true;
	}

	public static void flush () {
		if (! dirty) {
			return;
		}
		dirty = false;
		write();
	}

	private static void write () {
		// Cleared before the write, so a save() during serialisation marks the lists dirty again.
		dirty = false;
		Lists lists = new Lists();
		// Snapshot the lists before serializing them.
		lists.whitelist = new ArrayList <> (whitelist);
		lists.blacklist = new ArrayList <> (blacklist);
		lists.permissionEditors = new ArrayList <> (permissionEditors);
		String json = GSON.toJson(lists);
		// Skip the write when nothing changed since the last one.
		if (json.equals(lastWritten)) {
			return;
		}
		AtomicWrite.write(folder().resolve(FILE_NAME), writer -> writer.write(json), "access lists");
		// Set even when AtomicWrite logged a failure, so an identical later save skips the retry
		// until the content changes.
		lastWritten = json;
	}

	/**
	 * Accepts a plain name or UUID instead of a full object, the way people will write it.
	 */
	private static class EntryAdapter implements JsonDeserializer <Entry> {
		@Override
		public @NotNull Entry deserialize (@NotNull JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
			if (json.isJsonPrimitive()) {
				// A primitive such as "Steve" or a UUID string goes through the same parse as
				// commands use.
				return parse(json.getAsString());
			}
			if (! json.isJsonObject()) {
				throw new JsonParseException("Access list entry must be a name, a UUID, or an object");
			}
			JsonObject object = json.getAsJsonObject();
			return new Entry(text(object, "uuid"), text(object, "name"));
		}

		private static @Nullable String text (@NotNull JsonObject object, String key) {
			JsonElement element = object.get(key);
			if (element == null || element.isJsonNull()) {
				return null;
			}
			String value = element.getAsString().trim();
			// A blank field reads as absent, so an object with only blank fields is dropped by
			// fill.
			return value.isEmpty() ? null : value;
		}
	}

	private SettingsAccessList () {}
}
