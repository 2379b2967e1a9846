package trc.core.net;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.settings.BoolSetting;
import trc.core.settings.ChoiceSetting;
import trc.core.settings.IntSetting;
import trc.core.settings.Setting;
import trc.core.settings.StringSetting;

/**
 * Client-side store for the settings the server last sent.
 */
public final class ClientSettingsCache
{
    /**
     * Last synced sections. Hidden secrets arrive with their value empty and are listed in {@code hiddenChanged}
     * instead when they differ from their default.
     */
    @NotNull
    public static List<SettingsSnapshot.Section> sections()
    {
        return sections;
    }

    /**
     * Whether the connected server has TRC-Core.
     */
    public static boolean serverHasCore()
    {
        // canSend throws when there is no network handler, e.g. during connection teardown
        try
        { return ClientPlayNetworking.canSend(SettingsEditPayload.TYPE); }
        catch (IllegalStateException e)
        { return false; }
    }

    private static List<SettingsSnapshot.Section> sections = new ArrayList<>();
    private static @Nullable Listener listener;

    public interface Listener
    { void onSettingsSynced(boolean structureChanged); }

    public static void setListener(@Nullable Listener screen)
    {
        listener = screen;
    }

    /**
     * Replaces the cache from a sync. Values are patched in place when the setting layout is unchanged;
     * otherwise the sections are replaced.
     */
    public static void accept(@NotNull SettingsSyncPayload payload)
    {
        // A disallowed sync is treated as an empty list, which counts as a structure change
        // whenever sections were present.
        List<SettingsSnapshot.Section> incoming = payload.allowed() ? SettingsSnapshot.decode(payload.json()) : new ArrayList<>();

        // Comparing layout keys decides whether existing Setting objects can keep their identity,
        // so open screens holding them stay valid.
        boolean structureChanged = !structureKey(incoming).equals(structureKey(sections));

        if (structureChanged)
        {
            sections = incoming;
        }
        else
        {
            // Values are copied into the existing objects rather than swapping lists, so
            // references held elsewhere see the new values.
            copyValues(incoming, sections);
        }

        if (listener != null)
            listener.onSettingsSynced(structureChanged);
    }

    public static void clear()
    {
        // Listeners hear nothing when already empty, which avoids a rebuild for a no-op clear.
        boolean wasEmpty = sections.isEmpty();
        sections = new ArrayList<>();

        if (listener != null && !wasEmpty)
            listener.onSettingsSynced(true);
    }

    /**
     * Sends the edit, or does nothing when the server is not {@literal TRC-Core}.
     */
    public static void edit(String modId, @NotNull Setting setting)
    {
        send(modId, setting, false);
    }

    /**
     * Sends the setting as a preview. Only done while a singleplayer server is running.
     */
    public static void preview(String modId, @NotNull Setting setting)
    {
        Minecraft client = Minecraft.getInstance();
        // Previews are only sent when a singleplayer server exists in this client.
        if (client != null && client.hasSingleplayerServer())
            send(modId, setting, true);
    }

    /**
     * Asks the server for a fresh sync of its settings. A no-op against servers lacking TRC-Core.
     */
    public static void requestRefresh()
    {
        if (!serverHasCore())
            return;

        ClientPlayNetworking.send(SettingsRefreshPayload.INSTANCE);
    }

    private static void send(String modId, @NotNull Setting setting, boolean preview)
    {
        String value = switch (setting)
        {
            case BoolSetting bool -> String.valueOf(bool.value);
            case IntSetting number -> String.valueOf(number.value);
            case ChoiceSetting choice -> String.valueOf(choice.index);
            case StringSetting text -> text.value;
            // Null here means nothing is sent for unknown setting types.
            default -> null;
        };

        // Checked again at send time, since the connection may have changed since the edit was
        // made.
        if (value != null && serverHasCore())
            ClientPlayNetworking.send(new SettingsEditPayload(modId, setting.id, value, preview));
    }

    /**
     * Everything but the values, so a layout change can be told apart from a change of values alone.
     * Labels and option-list contents are included.
     */
    @NotNull
    private static String structureKey(@NotNull List<SettingsSnapshot.Section> snapshot)
    {
        StringBuilder key = new StringBuilder();
        for (SettingsSnapshot.Section section : snapshot)
        {
            key.append(section.modId).append('\n').append(section.displayName).append('\n');
            if (section.settings == null)
                continue;
            for (Setting setting : section.settings)
            {
                // The class name is included so a type change at the same id counts as a layout
                // change.
                key.append(setting.id).append('\n').append(setting.name).append('\n').append(setting.getClass().getSimpleName());
                switch (setting)
                {
                    case IntSetting number -> key.append('\n').append(number.minValue).append(',')
                          .append(number.maxValue).append(',').append(number.milliStep).append(',')
                          .append(number.isInputField);
                    // A null option list and an empty one give the same key.
                    case ChoiceSetting choice -> key.append('\n').append(choice.values
                          == null ? "" : String.join(",", choice.values));
                    case StringSetting text -> key.append('\n').append(text.maxLength).append(',').append(text.sensitive);
                    default ->
                    {
                    }
                }
                key.append('\n');
            }
        }
        return key.toString();
    }

    private static void copyValues(@NotNull List<SettingsSnapshot.Section> from, @NotNull List<SettingsSnapshot.Section> into)
    {
        // Walks only the common prefix; the lists share a layout here, so lengths normally match.
        for (int s = 0; s < from.size() && s < into.size(); ++s)
        {
            into.get(s).hiddenChanged = from.get(s).hiddenChanged;
            List<Setting> source = from.get(s).settings;
            List<Setting> target = into.get(s).settings;
            if (source == null || target == null)
                continue;

            for (int i = 0; i < source.size() && i < target.size(); ++i)
            {
                Setting incoming = source.get(i);
                switch (target.get(i))
                {
                    // Each case copies only when both sides have the same type; any mismatch is
                    // left unchanged.
                    case BoolSetting bool when incoming instanceof BoolSetting value -> bool.value = value.value;
                    case IntSetting number when incoming instanceof IntSetting value -> number.value = value.value;
                    case ChoiceSetting choice when incoming instanceof ChoiceSetting value -> choice.index = value.index;
                    case StringSetting text when incoming instanceof StringSetting value -> text.value = value.value;
                    default ->
                    {
                    }
                }
            }
        }
    }

    private ClientSettingsCache() {}
}
