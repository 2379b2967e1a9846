package trc.core.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.TRCLog;

/**
 * Owns every registered settings holder and its JSON file under config/trc-settings, one file per
 * mod id. Changes are batched: markDirty only records the id, and the owning side writes it on a
 * later tick.
 */
public class SettingsManager {

    /**
     * The adapter adds a "type" marker on write and requires it on read, so a list of mixed
     * setting kinds round-trips through one Setting.class.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Setting.class, new SettingAdapter())
            .setPrettyPrinting()
            .create();

    /** Dirty settings are written every this many ticks, not on every change. */
    private static final int FLUSH_INTERVAL = 20;

    private final Map<String, ISettingsHolder> registeredMods = new HashMap<>();
    /** Entries of local JSON files this version cannot read; they survive every rewrite. */
    private final Map<String, List<JsonElement>> unreadable = new HashMap<>();
    /**
     * Concurrent sets, because markDirty may be called from a thread other than the one that
     * flushes.
     */
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();
    /** The last serialised form written per mod, so unchanged files are not rewritten. */
    private final Map<String, String> lastWritten = new ConcurrentHashMap<>();
    /**
     * Holds the sides whose prepareForStart has run; from then on register loads and saves a new
     * holder itself.
     */
    private final Set<Side> prepared = ConcurrentHashMap.newKeySet();
    /**
     * Separate counters, so the client and common ticks each flush every FLUSH_INTERVAL of their
     * own ticks.
     */
    private int commonTicks;
    private int clientTicks;
    private final Path configFolder;
    /**
     * Lazily created by getSettingsManager without locking.
     */
    private static SettingsManager settingsManager;
    private static final String CLIENT_SUFFIX = "_client";

    private SettingsManager() {
        this.configFolder = FabricLoader.getInstance().getGameDir().resolve("config/trc-settings");
        try {
            Files.createDirectories(configFolder);
        } catch (IOException e) {
            // The failure is logged instead of thrown; later writes to the missing folder are left
            // to AtomicWrite.
            TRCLog.CORE.error("Could not create the settings folder {}. Settings will not be saved.", e, configFolder);
        }
    }

    /** The shared Gson that reads and writes settings, including their type marker. */
    public static Gson gson() {
        return GSON;
    }

    /** Which JVM a set of settings belongs to: {@code _client} settings live only client-side. */
    public enum Side {
        COMMON, CLIENT;

        public boolean owns(@NotNull String modId) {
            // CLIENT owns only ids ending in "_client" and COMMON owns all others, so every id
            // belongs to exactly one side: "x_client" to CLIENT, "x" to COMMON.
            return (this == CLIENT) == modId.endsWith(CLIENT_SUFFIX);
        }

        /** The JVM a mod's settings belong to, decided by their id. */
        @NotNull
        static Side of(@NotNull String modId) {
            return CLIENT.owns(modId) ? CLIENT : COMMON;
        }
    }

    /**
     * A holder with the id of one already registered replaces it. A KeySetting in a non-client
     * holder throws before anything is stored.
     */
    public void register(ISettingsHolder holder) {
        rejectServerSideKeys(holder);
        ISettingsHolder registered = withoutDuplicateIds(holder);
        // The deduplicated view is stored, so loading, saving and lookups never see the dropped
        // duplicates.
        registeredMods.put(holder.getModId(), registered);
        if (prepared.contains(Side.of(holder.getModId()))) {
            // Registered after its side was prepared: load and save at once, as
            // prepareForStart did for the holders registered before it.
            load(registered);
            SettingsAudit.remember(registered);
            // Clearing dirty first stops a later flush from writing the same content a second
            // time.
            dirty.remove(holder.getModId());
            save(registered);
        }
    }

    /** A {@link KeySetting} only exists client-side, so a holder whose mod id lacks the
     *  client suffix must not contain one. */
    private static void rejectServerSideKeys(@NotNull ISettingsHolder holder) {
        if (holder.getModId().endsWith(CLIENT_SUFFIX)) return;
        for (Setting setting : holder.getSettings()) {
            if (setting instanceof KeySetting) {
                throw new IllegalArgumentException("Setting '" + setting.id + "' of '" + holder.getModId()
                        + "' is a KeySetting, which only exists client-side. "
                        + "Move it to the mod's TRCAddonClient holder.");
            }
        }
    }

    /** Setting ids must be unique within a holder: the first occurrence wins and every later
     *  duplicate is dropped with a warning. Holders without duplicates are returned as-is. */
    @NotNull
    private static ISettingsHolder withoutDuplicateIds(@NotNull ISettingsHolder holder) {
        // For example, ids [a, b, a] keep [a, b]. The first "a" wins, even if the later one has a
        // different type.
        List<Setting> kept = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean dropped = false;
        for (Setting setting : holder.getSettings()) {
            if (seen.add(setting.id)) {
                kept.add(setting);
            } else {
                dropped = true;
                TRCLog.CORE.warn("Setting '{}' of '{}' uses the id '{}', which an earlier setting of the "
                        + "same mod already has. It is ignored: not loaded, saved, shown or reachable "
                        + "from /trc.", setting.name, holder.getModId(), setting.id);
            }
        }
        // The copy is immutable, so the deduplicated view's setting list cannot be changed
        // afterwards.
        return dropped ? new DeduplicatedHolder(holder, List.copyOf(kept)) : holder;
    }

    /** A deduplicated view of a holder: only the settings change, everything else delegates */
    private record DeduplicatedHolder(ISettingsHolder holder, List<Setting> settings) implements ISettingsHolder {
        @Override
        public String getModId() {
            return holder.getModId();
        }

        @Override
        public List<Setting> getSettings() {
            return settings;
        }

        @Override
        public void onSettingsChanged() {
            holder.onSettingsChanged();
        }
    }

    /** Drops a mod from the manager and forgets its pending state. Its JSON file stays on disk. */
    public boolean unregister(String modId) {
        // The lastWritten entry is cleared too, so if the id is registered again its first save
        // writes the file even when the content matches.
        unreadable.remove(modId);
        dirty.remove(modId);
        lastWritten.remove(modId);
        return registeredMods.remove(modId) != null;
    }

    /**
     * Marks a mod's settings as changed. The file is written by {@link #flush} on a later tick
     * of the owning side rather than at the moment of the change.
     */
    public void markDirty(@NotNull ISettingsHolder holder) {
        dirty.add(holder.getModId());
    }

    /** Called once per tick by the JVM that owns {@code side}. */
    public void tick(@NotNull Side side) {
        // With FLUSH_INTERVAL 20, a side flushes on its ticks 20, 40, 60 and so on. A change made
        // on tick 21 is written on tick 40.
        int ticks = side == Side.CLIENT ? ++clientTicks : ++commonTicks;
        if (ticks % FLUSH_INTERVAL == 0) flush(side);
    }

    /** Writes the dirty mods that belong to {@code side}; the other JVM flushes its own. */
    public void flush(@NotNull Side side) {
        // The loop walks a snapshot. dirty.remove only succeeds for one caller, so a mod marked
        // during the flush is either saved now or kept for the next flush.
        for (String modId : List.copyOf(dirty)) {
            if (side.owns(modId) && dirty.remove(modId)) {
                ISettingsHolder holder = registeredMods.get(modId);
                // A dirty id with no registered holder is dropped without a write.
                if (holder != null) save(holder);
            }
        }
    }

    /**
     * Writes the file only when the serialised text differs from the last write. Unreadable
     * entries are appended, so they are kept across saves.
     */
    public void save(@NotNull ISettingsHolder holder) {
        JsonArray entries = new JsonArray();
        for (Setting setting : holder.getSettings()) {
            entries.add(GSON.toJsonTree(setting, Setting.class));
        }
        // Entries this version cannot read are written back unchanged, after the readable settings
        for (JsonElement kept : unreadable.getOrDefault(holder.getModId(), List.of())) {
            entries.add(kept);
        }
        String json = GSON.toJson(entries);
        // lastWritten is updated only after the write call, so a skipped write never records text
        // that was not written.
        if (json.equals(lastWritten.get(holder.getModId()))) return;
        AtomicWrite.write(configFolder.resolve(holder.getModId() + ".json"),
                writer -> writer.write(json), "settings of " + holder.getModId());
        lastWritten.put(holder.getModId(), json);
    }

    /**
     * Loads, audits and saves every holder of {@code side} registered so far, then marks the
     * side as prepared; holders registered afterwards are handled by {@link #register}.
     */
    public void prepareForStart(@NotNull Side side) {
        // Loading happens before the audit snapshot, so SettingsAudit remembers the values read
        // from disk, not the coded defaults.
        for (ISettingsHolder holder : holdersOf(side)) {
            load(holder);
            SettingsAudit.remember(holder);
            // Save right away; an unchanged file is not rewritten
            dirty.remove(holder.getModId());
            save(holder);
        }
        // The side is marked only after all its current holders are done. A holder registered
        // during this loop is handled by neither path until the next prepare.
        prepared.add(side);
    }

    /** The registered holders of {@code side} */
    @NotNull
    private List<ISettingsHolder> holdersOf(@NotNull Side side) {
        List<ISettingsHolder> holders = new ArrayList<>();
        for (Map.Entry<String, ISettingsHolder> entry : registeredMods.entrySet()) {
            if (side.owns(entry.getKey())) holders.add(entry.getValue());
        }
        return holders;
    }

    /**
     * Loads a holder's file into it.
     *
     * <p>A file that is empty, not JSON or not a list of settings resets every setting to its
     * default and is rewritten at once. Single entries that cannot be read are kept aside and
     * written back unchanged on every save.</p>
     *
     * @return {@code true} if any setting took a new value
     */
    private boolean load(@NotNull ISettingsHolder holder) {
        String modId = holder.getModId();
        File file = new File(configFolder.toFile(), modId + ".json");
        // A missing file leaves the defaults in place and is not treated as an error; the next
        // save creates it, since the last written text is forgotten.
        if (!file.exists()) {
            unreadable.remove(modId);
            lastWritten.remove(modId);
            return false;
        }

        List<Setting> loadedSettings = new ArrayList<>();
        List<JsonElement> kept = new ArrayList<>();
        try (Reader reader = new FileReader(file)) {
            JsonElement root = JsonParser.parseReader(reader);
            // An empty file parses to JsonNull. It is rejected here, so it goes to the reset path
            // instead of loading nothing.
            if (root == null || root.isJsonNull()) {
                throw new JsonParseException("the file is empty");
            }
            if (!root.isJsonArray()) {
                throw new JsonParseException("expected a list of settings");
            }
            for (JsonElement entry : root.getAsJsonArray()) {
                try {
                    Setting setting = GSON.fromJson(entry, Setting.class);
                    if (setting != null) {
                        loadedSettings.add(setting);
                    } else {
                        kept.add(entry);
                    }
                } catch (RuntimeException ignored) {
                    kept.add(entry);
                }
            }
        } catch (Exception e) {
            TRCLog.CORE.warn("The settings file of {} is empty or cannot be read ({}). Its settings keep their "
                    + "defaults and the file is written anew.", modId, e.getMessage());
            unreadable.remove(modId);
            boolean changed = resetAll(holder);
            // Forgetting lastWritten forces the rewrite even if the reset output matches the text
            // written before.
            lastWritten.remove(modId);
            dirty.remove(modId);
            save(holder);
            return changed;
        }

        if (kept.isEmpty()) {
            unreadable.remove(modId);
        } else {
            unreadable.put(modId, kept);
            TRCLog.CORE.info("{} entr{} in the settings of {} cannot be read by this TRC-Core version. "
                    + "They are ignored and kept in the file unchanged.",
                    kept.size(), kept.size() == 1 ? "y" : "ies", modId);
        }
        // Stored settings with no registered counterpart are discarded here; they are not kept in
        // unreadable.
        return syncSettings(holder.getSettings(), loadedSettings);
    }

    /** Resets every setting to its definition default (still-default settings are skipped) */
    private static boolean resetAll(@NotNull ISettingsHolder holder) {
        boolean changed = false;
        for (Setting setting : holder.getSettings()) {
            if (setting.isDefault()) continue;
            setting.reset();
            changed = true;
        }
        return changed;
    }

    /**
     * Copies the loaded values into the registered definitions. A matched setting with a
     * different value type keeps its registered value.
     *
     * @return {@code true} if any registered setting actually took a new value
     */
    private boolean syncSettings(List<Setting> original, List<Setting> loaded) {
        // loaded is never null when called from load; this guard only matters for other callers.
        if (loaded == null) return false;

        boolean changed = false;
        for (Setting mine : original) {
            Setting stored = match(loaded, mine);
            if (stored == null) continue;

            if (copyValue(mine, stored)) changed = true;
        }

        return changed;
    }

    /** Matches by id first; stored settings without an id still match by name */
    private static @Nullable Setting match(@NotNull List<Setting> loaded, @NotNull Setting mine) {
        for (Setting stored : loaded) {
            // All ids are tried before any name, so an id match always beats a name match
            // elsewhere in the list.
            if (mine.id != null && mine.id.equals(stored.id)) return stored;
        }
        for (Setting stored : loaded) {
            // Only stored entries without an id can match by name, so a renamed setting that has
            // an id does not take another setting's value.
            if (stored.id == null && mine.name.equals(stored.name)) return stored;
        }
        return null;
    }

    /** @return {@code true} if {@code mine} took a value different from its current one */
    private static boolean copyValue(@NotNull Setting mine, @NotNull Setting stored) {
        // A type mismatch, such as a stored IntSetting for a registered BoolSetting, falls to
        // default and keeps the registered value. An equal value also returns false.
        switch (mine) {
            case BoolSetting to when stored instanceof BoolSetting from && to.value != from.value -> {
                to.value = from.value;
                return true;
            }
            case IntSetting to when stored instanceof IntSetting from && to.value != from.value -> {
                to.value = from.value;
                return true;
            }
            case ChoiceSetting to when stored instanceof ChoiceSetting from && to.index != from.index -> {
                to.index = from.index;
                return true;
            }
            // This assumes the registered value is non-null; StringSetting's constructor
            // guarantees that.
            case StringSetting to when stored instanceof StringSetting from && !to.value.equals(from.value) -> {
                to.value = from.value;
                return true;
            }
            case KeySetting to when stored instanceof KeySetting from && !to.value.equals(from.value) -> {
                to.value = from.value;
                return true;
            }
            default -> { return false; }
        }
    }

    public Map<String, ISettingsHolder> getRegisteredMods() {
        return registeredMods;
    }

    public static SettingsManager getSettingsManager() {
        if (settingsManager == null) {
            settingsManager = new SettingsManager();
        }
        return settingsManager;
    }

    private static class SettingAdapter implements JsonSerializer<Setting>, JsonDeserializer<Setting> {
        @Override
        public @NotNull JsonElement serialize(Setting src, Type typeOfSrc, @NotNull JsonSerializationContext context) {
            // The fields come from the concrete class, so every subclass's fields are written.
            JsonObject result = context.serialize(src, src.getClass()).getAsJsonObject();
            // Add "type" marker
            result.addProperty("type", src.getClass().getSimpleName());
            return result;
        }

        @Override
        public Setting deserialize(@NotNull JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-object entry throws here, and load keeps that entry aside as unreadable.
            JsonObject jsonObject = json.getAsJsonObject();

            JsonElement typeElement = jsonObject.get("type");
            if (typeElement == null) {
                throw new JsonParseException("Missing type property in setting JSON");
            }
            String type = typeElement.getAsString();

            return switch (type) {
                case "BoolSetting"    -> context.deserialize(jsonObject, BoolSetting.class);
                case "IntSetting"     -> context.deserialize(jsonObject, IntSetting.class);
                case "ChoiceSetting"  -> context.deserialize(jsonObject, ChoiceSetting.class);
                case "StringSetting"  -> context.deserialize(jsonObject, StringSetting.class);
                case "KeySetting"     -> context.deserialize(jsonObject, KeySetting.class);
                // An unknown type throws, so load keeps the entry unchanged instead of losing it.
                default -> throw new JsonParseException("Unknown setting type: " + type);
            };
        }
    }
}
