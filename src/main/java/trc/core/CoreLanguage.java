package trc.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Reads Core's own per-locale lang files from its mod resources, falling back to
 * the English file and then to the caller's fallback text.
 */
public final class CoreLanguage {
    private CoreLanguage() {}

    private static final Gson GSON = new Gson();
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    /** The catalogue every locale falls back to. */
    private static final String FALLBACK_LANGUAGE = "en_us";

    private static final Pattern LANGUAGE_CODE = Pattern.compile("[a-z0-9_]{2,16}");

    /** Parsed files by language code, read once per code that exists. */
    private static final Map<String, Map<String, String>> files = new ConcurrentHashMap<>();

    /**
     * @param language a language code, e.g. the client's {@code language} option; may be null
     * @param key      the translation key to look up
     * @param fallback what to show when neither this language nor the fallback has the key
     */
    @NotNull
    public static String get(String language, @NotNull String key, @NotNull String fallback) {
        // Looks up the requested language first, then English, then the caller's text; a null or
        // rejected code yields an empty map and falls straight through.
        String translated = file(language).get(key);
        if (translated != null) return translated;
        translated = file(FALLBACK_LANGUAGE).get(key);
        return translated != null ? translated : fallback;
    }

    @NotNull
    private static Map<String, String> file(String language) {
        if (language == null) return Map.of();
        // Lower-cased before checking and caching, so "EN_US" and "en_us" share one entry.
        String code = language.toLowerCase(Locale.ROOT);
        if (!LANGUAGE_CODE.matcher(code).matches()) {
            // The code becomes part of a resource path, so only plain codes are accepted.
            return Map.of();
        }
        Map<String, String> known = files.get(code);
        if (known != null) return known;
        Optional<Map<String, String>> read = read(code);
        // Only files that exist are cached; a missing file is looked up again on every call.
        read.ifPresent(map -> files.put(code, map));
        return read.orElse(Map.of());
    }

    @NotNull
    private static Optional<Map<String, String>> read(@NotNull String code) {
        Optional<Path> path = FabricLoader.getInstance().getModContainer(TRCCore.MOD_ID)
                .flatMap(mod -> mod.findPath("assets/" + TRCCore.MOD_ID + "/lang/" + code + ".json"));
        // Missing file, or a path that is not a regular file, means no catalogue for this code.
        if (path.isEmpty() || !Files.isRegularFile(path.get())) return Optional.empty();
        try (Reader reader = Files.newBufferedReader(path.get(), StandardCharsets.UTF_8)) {
            Map<String, String> map = GSON.fromJson(reader, MAP_TYPE);
            // An empty JSON file parses to null and becomes an empty map; the copy makes the
            // cached map unmodifiable.
            return Optional.of(map == null ? Map.of() : Map.copyOf(map));
        } catch (Exception e) {
            TRCLog.CORE.warn("Could not read Core's lang file {}: {}", code, e.getMessage());
            // An unreadable file is cached as empty, so the warning is logged once rather than on
            // every lookup.
            return Optional.of(Map.of());
        }
    }
}
