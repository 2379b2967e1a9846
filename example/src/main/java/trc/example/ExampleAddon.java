/*
 * Declares the example addon's six server settings as constants, gathers them into one fixed list
 * and registers the addon with the shared SettingsManager from init(). The manager reaches the
 * settings through getSettings() and files them under the id from getModId(); start() does
 * nothing.
 */
package trc.example;

import java.util.List;

import trc.core.ITRCAddon;
import trc.core.settings.BoolSetting;
import trc.core.settings.ChoiceSetting;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.IntSetting;
import trc.core.settings.Setting;
import trc.core.settings.SettingsManager;
import trc.core.settings.StringSetting;

/** The example addon's common side: its server settings, registered in init(). */
public class ExampleAddon implements ITRCAddon, ISettingsHolder {
    public static final BoolSetting ENABLED = new BoolSetting("enabled", "Enabled", true);
    /** Shown as a slider moving in steps of 5. */
    public static final IntSetting VOLUME = new IntSetting("volume", "Volume", 50, 0, 100, 5000, false);
    /** Shown as an input field. */
    public static final IntSetting MAX_PLAYERS = new IntSetting("max_players", "Max players", 8, 1, 64, 1000, true);
    public static final ChoiceSetting DIFFICULTY = new ChoiceSetting("difficulty", "Difficulty", List.of("easy", "normal", "hard"), 1);
    public static final StringSetting MOTD = new StringSetting("motd", "Message of the day", "Welcome!");
    public static final StringSetting API_KEY = new StringSetting("api_key", "API key", "", 64).sensitive();

    /**
     * List.of gives a fixed list that rejects nulls, and its order is the order getSettings()
     * hands the settings out in.
     */
    private static final List<Setting> SETTINGS = List.of(ENABLED, VOLUME, MAX_PLAYERS, DIFFICULTY, MOTD, API_KEY);

    @Override
    public void init() {
        SettingsManager.getSettingsManager().register(this);
    }

    @Override
    public void start() {
    }

    @Override
    public String getModId() {
        // The id this holder is registered under; the client holder uses the same id with _client
        // appended.
        return "trc-example";
    }

    @Override
    public List<Setting> getSettings() {
        return SETTINGS;
    }
}
