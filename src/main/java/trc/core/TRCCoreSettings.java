package trc.core;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.settings.BoolSetting;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.IntSetting;
import trc.core.settings.Setting;

/** The common-side settings holder. */
public class TRCCoreSettings implements ISettingsHolder {
    public static final TRCCoreSettings INSTANCE = new TRCCoreSettings();

    /**
     * The lowest permission level that may edit server settings. 5 is above every
     * permission level, so at 5 nobody can edit.
     */
    public static final IntSetting REQUIRED_OP_LEVEL = new IntSetting(
            "required_op_level", "Required OP level to edit server settings",
            5, 0, 5, 1000, false);

    /** Whether players in a LAN world may edit settings. */
    public static final BoolSetting ALLOW_LAN_EDITS = new BoolSetting(
            "allow_lan_edits", "LAN players may edit settings", false);

    private static final List<Setting> SETTINGS = List.of(REQUIRED_OP_LEVEL, ALLOW_LAN_EDITS);

    /** No permission level exists above this. */
    private static final int HIGHEST_PERMISSION_LEVEL = 4;

    /**
     * Labels Core's required level as "nobody" once it is past the highest permission
     * level; null for every other value.
     */
    public static @Nullable Component valueLabel(@Nullable String modId, @NotNull Setting setting) {
        if (!isPastTop(modId, setting)) return null;
        return Texts.chat("trc-core.value.nobody", "nobody");
    }

    /**
     * Whether {@code setting} is Core's required level sitting past the highest permission
     * level.
     */
    public static boolean isPastTop(@Nullable String modId, @NotNull Setting setting) {
        // Matched on mod id and setting id, so another holder's setting with the same id never
        // gets the "nobody" label.
        return TRCCore.MOD_ID.equals(modId) && setting instanceof IntSetting level
                && REQUIRED_OP_LEVEL.id.equals(level.id)
                && level.value > HIGHEST_PERMISSION_LEVEL;
    }

    @Override public String getModId() { return TRCCore.MOD_ID; }
    @Override public List<Setting> getSettings() { return SETTINGS; }
}
