package trc.core.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.settings.Setting;
import trc.core.settings.SettingsManager;
import trc.core.settings.StringSetting;

/**
 * Serialization for syncing settings to clients. The list crosses the wire as one JSON string, decoded with
 * {@link #decode} on the client.
 *
 * <p>String settings marked sensitive keep that mark, but are sent without their value.
 */
public final class SettingsSnapshot
{
    /** A section as it crosses the wire. */
    public static class Section
    {
        public String modId;
        public String displayName;
        public List<Setting> settings;
        /** Hidden settings that are not at their default, by id. The value itself stays home. */
        public List<String> hiddenChanged = new ArrayList<>();

        public Section(String modId, String displayName, List<Setting> settings)
        {
            this.modId = modId;
            this.displayName = displayName;
            this.settings = settings;
        }

        /**
         * Builds the section that is actually sent: sensitive strings keep their place with id, name and default,
         * but their value is emptied and only whether it differs from the default is reported.
         */
        @NotNull
        public static Section forClient(String modId, String displayName, @NotNull List<Setting> settings)
        {
            List<Setting> shown = new ArrayList<>(settings.size());
            List<String> changed = new ArrayList<>();
            for (Setting setting : settings)
            {
                // Sensitive strings are replaced by a masked copy, so the real value never enters
                // the sent list.
                if (setting instanceof StringSetting text && text.sensitive)
                {
                    StringSetting masked = new StringSetting(text.id, text.name, text.defaultValue, text.maxLength).sensitive();
                    // Emptied explicitly so the masked copy never carries a value, whatever the
                    // constructor sets.
                    masked.value = "";
                    shown.add(masked);
                    // Only the id is reported, letting the client show that a hidden value is set
                    // without learning it.
                    if (!text.isDefault())
                        changed.add(text.id);
                }
                else
                {
                    shown.add(setting);
                }
            }
            Section section = new Section(modId, displayName, shown);
            section.hiddenChanged = changed;
            return section;
        }

        public boolean hasHiddenChange(String id)
        {
            return hiddenChanged != null && hiddenChanged.contains(id);
        }
    }

    private static final Type LIST_TYPE = new TypeToken<List<Section>>()
    {
    }.getType();

    /**
     * Deep copies of {@code settings} whose names are replaced by {@code nameOf}'s mapping, so the
     * original settings are never touched.
     */
    @NotNull
    public static List<Setting> renamed(@NotNull List<Setting> settings, @NotNull Function<Setting, String> nameOf)
    {
        List<Setting> copies = new ArrayList<>(settings.size());
        for (Setting setting : settings)
        {
            // A gson round trip makes the copy, so renaming never alters the shared original.
            Setting copy = SettingsManager.gson().fromJson(SettingsManager.gson().toJsonTree(setting, Setting.class), Setting.class);
            copy.name = nameOf.apply(setting);
            copies.add(copy);
        }
        return copies;
    }

    @NotNull
    public static String encode(List<Section> sections)
    {
        return SettingsManager.gson().toJson(sections, LIST_TYPE);
    }

    /** Empty on malformed input. */
    public static List<Section> decode(String json)
    {
        List<Section> sections = new ArrayList<>();
        JsonElement root;

        // Any parse failure yields an empty list rather than propagating.
        try
        { root = JsonParser.parseString(json); }
        catch (RuntimeException e)
        { return sections; }

        if (root == null || !root.isJsonArray())
            return sections;

        for (JsonElement element : root.getAsJsonArray())
        {
            if (!element.isJsonObject())
                continue;

            JsonObject object = element.getAsJsonObject();
            String modId = stringOf(object, "modId");
            // Sections without a string modId cannot be identified and are dropped.
            if (modId == null)
                continue;

            String displayName = stringOf(object, "displayName");
            List<Setting> settings = new ArrayList<>();

            JsonElement entries = object.get("settings");
            if (entries != null && entries.isJsonArray())
            {
                for (JsonElement entry : entries.getAsJsonArray())
                {
                    try
                    {
                        // Each entry is decoded on its own, so one unknown setting type skips only
                        // that entry.
                        Setting setting = SettingsManager.gson().fromJson(entry, Setting.class);
                        if (setting != null)
                            settings.add(setting);
                    }
                    catch (RuntimeException ignored)
                    {
                        // Entries this client cannot read are skipped.
                    }
                }
            }

            // Sections left with no readable settings are dropped entirely, along with their
            // hiddenChanged list.
            if (!settings.isEmpty())
            {
                // A missing display name falls back to the mod id.
                Section section = new Section(modId, displayName == null ? modId : displayName, settings);

                JsonElement changed = object.get("hiddenChanged");
                if (changed != null && changed.isJsonArray())
                {
                    for (JsonElement id : changed.getAsJsonArray())
                    {
                        // Non-primitive ids are skipped; numbers are kept as their string form.
                        if (id.isJsonPrimitive())
                            section.hiddenChanged.add(id.getAsString());
                    }
                }

                sections.add(section);
            }
        }
        return sections;
    }

    @Nullable
    private static String stringOf(@NotNull JsonObject object, @NotNull String key)
    {
        JsonElement value = object.get(key);
        return (value == null || !value.isJsonPrimitive()) ? null : value.getAsString();
    }

    private SettingsSnapshot() {}
}
