/*
 * Converts between command text and registered Setting objects: finding a setting by id, offering
 * and describing acceptable values, parsing input, writing it back, and building the chat lines
 * shown afterwards. Parsing and applying form a two-step path. parse checks the text against the
 * setting's type and bounds and returns a ParsedValue, and apply writes that value's wire form
 * into the setting. The message builders ask SettingsAudit whether a value is hidden and ask
 * TRCCoreSettings for an optional label. Every method is static and keeps no state of its own.
 */
package trc.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.TRCCoreSettings;
import trc.core.Texts;
import trc.core.settings.BoolSetting;
import trc.core.settings.ChoiceSetting;
import trc.core.settings.IntSetting;
import trc.core.settings.KeySetting;
import trc.core.settings.Setting;
import trc.core.settings.SettingsAudit;
import trc.core.settings.StringSetting;

/**
 * Helpers for reading, changing and resetting registered settings by
 * command: lookup by id, parsing typed values, and the messages shown.
 */
public final class SettingsCommand {

    /** Suffix of a mod id naming a mod's client side; it shares the mod's display name. */
    private static final String CLIENT_SUFFIX = "_client";

    /** The setting with the given id, matched case-insensitively, or null. */
    public static @Nullable Setting byId(@Nullable List<Setting> settings, String id) {
        // A null list finds nothing. The argument is trimmed and lower-cased, then compared
        // exactly with each stored id, so ' Render_Distance ' matches a stored render_distance.
        // The first match wins.
        if (settings == null) return null;
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        for (Setting setting : settings) {
            if (setting.id != null && setting.id.equals(wanted)) return setting;
        }
        return null;
    }

    /** Every declared id; settings without one are skipped. */
    public static @NotNull List<String> idsOf(@Nullable List<Setting> settings) {
        // Returns a new list in declaration order, empty for a null list, so callers may add to
        // it.
        List<String> ids = new ArrayList<>();
        if (settings == null) return ids;
        for (Setting setting : settings) {
            if (setting.id != null) ids.add(setting.id);
        }
        return ids;
    }

    /** Whether any setting can be addressed by id. */
    public static boolean hasAnyId(@Nullable List<Setting> settings) {
        // Built on idsOf, so it is false both for a null list and for a list whose settings all
        // lack ids.
        return !idsOf(settings).isEmpty();
    }

    /** What one may type next to a given setting, for suggestions. */
    public static @NotNull List<String> valueSuggestions(@NotNull Setting setting) {
        // Only types with a fixed set of answers suggest anything, so integers and free text get
        // none. A key setting offers its current binding and KeySetting.UNBOUND.
        return switch (setting) {
            case BoolSetting boolSetting -> List.of("true", "false");
            case ChoiceSetting choiceSetting -> choiceSetting.values == null
                    ? List.of()
                    : List.copyOf(choiceSetting.values);
            case KeySetting keySetting -> List.of(keySetting.value, KeySetting.UNBOUND);
            default -> List.of();
        };
    }

    /** The current value as shown in messages; sensitive values are hidden. */
    public static @NotNull MutableComponent shownValue(String modId, @NotNull Setting setting) {
        // The sensitivity check comes first, so a hidden value never shows its label either.
        if (SettingsAudit.isSensitive(setting)) return hidden();
        return withLabel(modId, setting, SettingsAudit.valueOf(setting));
    }

    private static @NotNull MutableComponent hidden() {
        return Texts.chat("trc-core.value.hidden", "(hidden)");
    }

    /** The value followed by its label in brackets, when the setting has one. */
    private static @NotNull MutableComponent withLabel(
            String modId, @NotNull Setting setting, @NotNull String value) {
        // For value 2 and label L the result reads 2 (L); with no label it is just 2.
        MutableComponent shown = Component.literal(value);
        Component label = TRCCoreSettings.valueLabel(modId, setting);
        return label == null ? shown : shown.append(" (").append(label).append(")");
    }

    /** Describes which values the setting accepts. */
    public static @NotNull MutableComponent describeRange(@NotNull Setting setting) {
        // These descriptions match the checks in parse: the integer bounds are inclusive, and a
        // choice with no values accepts nothing.
        return switch (setting) {
            case BoolSetting boolSetting -> Texts.chat(
                    "trc-core.command.range.bool", "true or false");
            case IntSetting intSetting -> Texts.chat(
                    "trc-core.command.range.int", "a whole number between %s and %s",
                    intSetting.minValue, intSetting.maxValue);
            case ChoiceSetting choiceSetting -> choiceSetting.values == null
                            || choiceSetting.values.isEmpty()
                    ? Texts.chat("trc-core.command.range.choice_empty",
                            "nothing -- this setting has no values")
                    : Texts.chat("trc-core.command.range.choice", "one of: %s",
                            String.join(", ", choiceSetting.values));
            case StringSetting stringSetting -> Texts.chat(
                    "trc-core.command.range.text",
                    "any text, at most %s characters", stringSetting.maxLength);
            case KeySetting ignored -> Texts.chat(
                    "trc-core.command.range.key",
                    "a key name such as key.keyboard.k, or %s to unbind it",
                    KeySetting.UNBOUND);
            default -> Component.empty();
        };
    }

    /**
     * A validated value: the form that is stored and applied, and the form
     * shown to players. For a choice the wire form is the index.
     */
    public record ParsedValue(String wire, String display) {
    }

    /** {@code null} when the text does not fit the setting. */
    public static @Nullable ParsedValue parse(@NotNull Setting setting, @NotNull String raw) {
        // Every type except text is matched against the trimmed input. Text keeps the raw input,
        // spaces included, and its length limit counts those spaces.
        String trimmed = raw.trim();
        switch (setting) {
            case BoolSetting boolSetting -> {
                // Either letter case is accepted, and the stored form is normalised to lower case.
                if (trimmed.equalsIgnoreCase("true")) {
                    return new ParsedValue("true", "true");
                }
                if (trimmed.equalsIgnoreCase("false")) {
                    return new ParsedValue("false", "false");
                }
                return null;
            }
            case IntSetting intSetting -> {
                try {
                    // Non-numeric or overflowing text throws and yields null. Accepted text is
                    // normalised, so ' 007 ' becomes 7 in both forms.
                    int parsed = Integer.parseInt(trimmed);
                    if (parsed < intSetting.minValue || parsed > intSetting.maxValue) return null;
                    return new ParsedValue(String.valueOf(parsed), String.valueOf(parsed));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            case ChoiceSetting choiceSetting -> {
                if (choiceSetting.values == null) return null;
                // Matching ignores case. For values [low, mid, high], the input MID gives wire 1
                // and display mid, the value's own spelling.
                for (int i = 0; i < choiceSetting.values.size(); i++) {
                    if (choiceSetting.values.get(i).equalsIgnoreCase(trimmed)) {
                        return new ParsedValue(String.valueOf(i), choiceSetting.values.get(i));
                    }
                }
                return null;
            }
            case StringSetting stringSetting -> {
                if (raw.length() > stringSetting.maxLength) return null;
                return new ParsedValue(raw, raw);
            }
            case KeySetting ignored -> {
                // Only the key. prefix is checked, so key.keyboard.k passes and the rest of the
                // name is not validated.
                if (!trimmed.startsWith("key.")) return null;
                return new ParsedValue(trimmed, trimmed);
            }
            default -> {
                return null;
            }
        }
    }

    /** Writes a parsed value into the setting. */
    public static void apply(@NotNull Setting setting, @NotNull ParsedValue value) {
        // Expects a value that parse produced for this same setting. A mismatched wire form, such
        // as text for an integer, makes the parseInt calls throw. Setting types not listed are
        // left untouched.
        switch (setting) {
            case BoolSetting boolSetting -> boolSetting.value = Boolean.parseBoolean(value.wire());
            case IntSetting intSetting -> intSetting.value = Integer.parseInt(value.wire());
            case ChoiceSetting choiceSetting -> choiceSetting.index = Integer.parseInt(value.wire());
            case StringSetting stringSetting -> stringSetting.value = value.wire();
            case KeySetting keySetting -> keySetting.value = value.wire();
            default -> {
            }
        }
    }

    /**
     * The mod's name as Fabric knows it, with a client suffix stripped first,
     * falling back to the id when no such mod is loaded.
     */
    public static @NotNull String displayNameOf(@NotNull String modId) {
        // For example, mymod_client is looked up as mymod; when no such mod is loaded, the
        // stripped id mymod is returned, not the original.
        String owner = modId.endsWith(CLIENT_SUFFIX)
                ? modId.substring(0, modId.length() - CLIENT_SUFFIX.length())
                : modId;
        return FabricLoader.getInstance().getModContainer(owner)
                .map(container -> container.getMetadata().getName())
                .orElse(owner);
    }

    /** A list heading, in yellow. */
    public static @NotNull Component listHeading(@NotNull MutableComponent text) {
        return text.withStyle(ChatFormatting.YELLOW);
    }

    public static @NotNull Component listEntry(String modId, String displayName, int settings) {
        // Exactly one picks the singular wording; zero and every larger count use the plural.
        MutableComponent count = settings == 1
                ? Texts.chat("trc-core.command.list.entry.one", "%s (%s setting)",
                        displayName, settings)
                : Texts.chat("trc-core.command.list.entry.many", "%s (%s settings)",
                        displayName, settings);
        // The id is indented by two spaces and followed by two spaces before the grey count.
        return Component.literal("  " + modId + "  ")
                .append(count.withStyle(ChatFormatting.GRAY));
    }

    /** The current value of a setting, with its name. */
    public static @NotNull Component reading(String modId, @NotNull Setting setting) {
        // Reads as mod id = value (name), with the value hidden when the setting is sensitive.
        return Component.literal(modId + " " + setting.id + " = ")
                .append(shownValue(modId, setting).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" (" + setting.name + ")")
                        .withStyle(ChatFormatting.GRAY));
    }

    /** Confirms a change, showing the new value unless it is sensitive. */
    public static @NotNull Component changed(
            String modId, @NotNull Setting setting, @NotNull ParsedValue value) {
        // Uses the display form, so a choice shows its value name rather than the stored index.
        MutableComponent shown = SettingsAudit.isSensitive(setting)
                ? hidden()
                : withLabel(modId, setting, value.display());
        return Component.literal(modId + " " + setting.id + " -> ")
                .append(shown.withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" (" + setting.name + ")")
                        .withStyle(ChatFormatting.GRAY));
    }

    public static @NotNull Component wasReset(String modId, @NotNull Setting setting) {
        // Reads the setting's current value, so it must be called after the reset has been
        // applied.
        return Texts.chat("trc-core.command.reset",
                "%s %s reset to %s (%s)", modId, setting.id,
                shownValue(modId, setting).withStyle(ChatFormatting.GREEN),
                Component.literal(setting.name).withStyle(ChatFormatting.GRAY));
    }

    public static @NotNull Component unknownMod(String modId) {
        return Texts.chat("trc-core.command.unknown_mod",
                "No settings you can reach under '%s'.", modId)
                .withStyle(ChatFormatting.RED);
    }

    public static @NotNull Component unknownSetting(String modId, String id) {
        return Texts.chat("trc-core.command.unknown_setting",
                "'%s' has no setting with the id '%s'. "
                + "Settings without an id cannot be changed from here.", modId, id)
                .withStyle(ChatFormatting.RED);
    }

    public static @NotNull Component badValue(@NotNull Setting setting, String raw) {
        // Appends describeRange, e.g. 'abc' is not valid for volume. Expected a whole number
        // between 0 and 100.
        return Texts.chat("trc-core.command.bad_value",
                "'%s' is not valid for %s. Expected %s.", raw, setting.id,
                describeRange(setting))
                .withStyle(ChatFormatting.RED);
    }

    /**
     * Static helpers only; never instantiated.
     */
    private SettingsCommand() {
    }

}
