package trc.core;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;

/** Builds translatable, player-facing text with an English fallback. */
public final class Texts {
    /** A key together with its English fallback. */
    public static @NotNull Text text(@NotNull String key, @NotNull String fallback) {
        // No lookup happens here; the component is built only when get() is called.
        return new Text(key, fallback);
    }

    /** A translatable component that shows the fallback when the key is missing. */
    public static @NotNull MutableComponent chat(@NotNull String key, @NotNull String fallback, Object... args) {
        // The fallback is shown when the client has no translation for the key.
        return Component.translatableWithFallback(key, fallback, args);
    }

    /** A key together with its English fallback, kept as one value so they cannot drift apart. */
    public record Text(@NotNull String key, @NotNull String fallback) {
        public @NotNull MutableComponent get(Object... args) {
            return chat(key, fallback, args);
        }
    }

    private Texts() {}
}
