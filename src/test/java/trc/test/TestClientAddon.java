/*
 * Registers the client holder trc-test_client on init, with a bool, a key given by its key name
 * and a sensitive string; the suggestion test expects this id among the /trc completions.
 */
package trc.test;

import java.util.List;

import trc.core.ITRCAddon;
import trc.core.settings.BoolSetting;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.KeySetting;
import trc.core.settings.Setting;
import trc.core.settings.SettingsManager;
import trc.core.settings.StringSetting;

/** The test addon's client side: a {@code _client} holder. */
public class TestClientAddon implements ITRCAddon, ISettingsHolder {
    public static final BoolSetting HUD = new BoolSetting("hud", "Show HUD", true);
    public static final KeySetting ZOOM = new KeySetting("zoom", "Zoom", "key.keyboard.z");
    public static final StringSetting TOKEN = new StringSetting("token", "Token", "").sensitive();

    @Override
    public void init() {
        SettingsManager.getSettingsManager().register(this);
    }

    @Override
    public void start() {
    }

    @Override
    public String getModId() {
        return "trc-test_client";
    }

    @Override
    public List<Setting> getSettings() {
        return List.of(HUD, ZOOM, TOKEN);
    }
}
