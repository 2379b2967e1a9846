/*
 * Registers one settings holder under the id trc-test when its init entrypoint runs. The holder
 * exposes a bool, an int, a choice and a sensitive string as static fields that tests read and
 * change directly. The list order fixes the indexes other tests rely on, with SECRET fourth.
 */
package trc.test;

import java.util.List;

import trc.core.ITRCAddon;
import trc.core.settings.BoolSetting;
import trc.core.settings.ChoiceSetting;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.IntSetting;
import trc.core.settings.Setting;
import trc.core.settings.SettingsManager;
import trc.core.settings.StringSetting;

/** The test addon's common side: one holder with a setting of each server type. */
public class TestAddon implements ITRCAddon, ISettingsHolder {
    public static final BoolSetting ENABLED = new BoolSetting("enabled", "Enabled", true);
    /**
     * RANGE's default is 5; SettingsFileTest expects 7 read back from its seeded file instead.
     */
    public static final IntSetting RANGE = new IntSetting("range", "Range", 5, 0, 10, 1000, false);
    public static final ChoiceSetting MODE = new ChoiceSetting("mode", "Mode", List.of("low", "medium", "high"), 0);
    public static final StringSetting SECRET = new StringSetting("secret", "Secret", "").sensitive();

    @Override
    public void init() {
        SettingsManager.getSettingsManager().register(this);
    }

    @Override
    public void start() {
    }

    @Override
    public String getModId() {
        return "trc-test";
    }

    @Override
    public List<Setting> getSettings() {
        return List.of(ENABLED, RANGE, MODE, SECRET);
    }
}
