/*
 * Registers a one-setting holder under trc-broken from init() and then throws. LoadingTest uses it
 * to check that the holder does not stay registered and that no trc-broken.json is written.
 */
package trc.test;

import java.util.List;

import trc.core.ITRCAddon;
import trc.core.settings.BoolSetting;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.Setting;
import trc.core.settings.SettingsManager;

/** An addon whose init registers its settings and then throws. */
public class BrokenAddon implements ITRCAddon {
    @Override
    public void init() {
        SettingsManager.getSettingsManager().register(new ISettingsHolder() {
            @Override
            public String getModId() {
                return "trc-broken";
            }

            @Override
            public List<Setting> getSettings() {
                return List.of(new BoolSetting("flag", "Flag", false));
            }
        });
        throw new IllegalStateException("broken on purpose");
    }

    @Override
    public void start() {
    }
}
