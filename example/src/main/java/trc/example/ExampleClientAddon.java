/*
 * Registers the example addon's client holder, a zoom key and a HUD toggle, with the shared
 * SettingsManager when init() runs; start() does nothing, and getSettings() returns the same fixed
 * list of both each time.
 */
package trc.example;

import java.util.List;

import trc.core.ITRCAddon;
import trc.core.settings.BoolSetting;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.KeySetting;
import trc.core.settings.Setting;
import trc.core.settings.SettingsManager;

/** The example addon's client side: a {@code _client} holder, kept on the player's machine only. */
public class ExampleClientAddon implements ITRCAddon, ISettingsHolder {
    public static final KeySetting ZOOM = new KeySetting("zoom", "Zoom key", "key.keyboard.z");
    public static final BoolSetting SHOW_HUD = new BoolSetting("show_hud", "Show HUD", true);

    private static final List<Setting> SETTINGS = List.of(ZOOM, SHOW_HUD);

    @Override
    public void init() {
        SettingsManager.getSettingsManager().register(this);
    }

    @Override
    public void start() {
    }

    @Override
    public String getModId() {
        // The server addon's id with the _client suffix, which marks this holder as the
        // client-side one.
        return "trc-example_client";
    }

    @Override
    public List<Setting> getSettings() {
        return SETTINGS;
    }
}
