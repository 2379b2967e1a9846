package trc.core;

import java.util.List;

import net.minecraft.locale.Language;

import trc.core.settings.ChoiceSetting;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.Setting;

/** The client-side settings holder. */
public class TRCCoreClientSettings implements ISettingsHolder {
    public static final TRCCoreClientSettings INSTANCE = new TRCCoreClientSettings();
    public static final String MOD_ID = TRCCore.MOD_ID + "_client";

    /** Which of Core's settings-change notices show in chat. */
    public static final ChoiceSetting CHAT_NOTICES = new ChoiceSetting(
            "chat_notices", "Settings changes in chat",
            List.of("all", "none", "command only", "ui only"), 2);

    private static final List<Setting> SETTINGS = List.of(CHAT_NOTICES);

    /** Label in the game's language, after the translations exist. */
    public static void localize() {
        // Only the label changes; the id and index are kept, so saved choices still apply.
        CHAT_NOTICES.name = Language.getInstance().getOrDefault(
                "trc-core.setting.chat_notices", "Settings changes in chat");
    }

    /**
     * Whether a settings notice should show, by where it came from: a command or the
     * settings screen.
     */
    public static boolean showsNotice(boolean fromCommand) {
        // Indices follow the CHAT_NOTICES list: 1 "none", 2 "command only", 3 "ui only"; 0 or any
        // other index shows everything.
        return switch (CHAT_NOTICES.index) {
            case 1 -> false;
            case 2 -> fromCommand;
            case 3 -> !fromCommand;
            default -> true;
        };
    }

    @Override public String getModId() { return MOD_ID; }
    @Override public List<Setting> getSettings() { return SETTINGS; }
}
