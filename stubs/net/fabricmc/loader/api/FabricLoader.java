// Stand-in for Fabric Loader (not the real loader): finds one fabric.mod.json per classpath entry, gives their
// entrypoints and files, and runs the main and client entrypoints for the host.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public final class FabricLoader {
    /** The system property that names the game folder; without it the working directory is the game folder. */
    public static final String GAME_DIR_PROPERTY = "game.dir";

    private static FabricLoader instance;

    /**
     * Holds only mods found through a fabric.mod.json on the classpath, so built-in ids Fabric
     * Loader reports, such as minecraft or java, are absent and isModLoaded is false for them.
     */
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<ModContainer, JsonObject> entrypoints = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) discover(found.nextElement());
        } catch (IOException e) {
            throw new IllegalStateException("Could not look for mods", e);
        }
    }

    public static FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    private void discover(URL url) throws IOException {
        Path root;
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                String jar = uri.toString().substring("jar:".length(), uri.toString().indexOf("!/"));
                root = FileSystems.newFileSystem(Path.of(URI.create(jar))).getPath("/");
            } else {
                root = Path.of(uri).getParent();
            }
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        JsonObject json;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        // A missing version falls back to "0" in this stub; Fabric Loader rejects a
        // fabric.mod.json without one.
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        ModContainer mod = new ModContainer(new ModMetadata(id, name, new Version(version)), root);
        mods.put(id, mod);
        entrypoints.put(mod, json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject());
    }

    public Path getGameDir() {
        String dir = System.getProperty(GAME_DIR_PROPERTY);
        return Path.of(dir != null ? dir : System.getProperty("user.dir")).toAbsolutePath().normalize();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    /** One container per class a mod lists under {@code key}, in discovery order. */
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> containers = new ArrayList<>();
        for (Map.Entry<ModContainer, JsonObject> mod : entrypoints.entrySet()) {
            JsonElement listed = mod.getValue().get(key);
            if (listed == null) continue;
            for (JsonElement entry : listed.getAsJsonArray()) {
                // Each listed entrypoint must be a plain class-name string in this stub; Fabric
                // Loader also accepts objects with an adapter and a value.
                containers.add(new EntrypointContainer<>(mod.getKey(), entry.getAsString(), type));
            }
        }
        return containers;
    }

    /** Host side: runs every mod's {@code main} entrypoint, then, for a client, every {@code client} one. */
    public static void runEntrypoints(boolean client) {
        for (EntrypointContainer<ModInitializer> main : getInstance().getEntrypointContainers("main", ModInitializer.class)) {
            main.getEntrypoint().onInitialize();
        }
        if (!client) return;
        for (EntrypointContainer<ClientModInitializer> entry : getInstance().getEntrypointContainers("client", ClientModInitializer.class)) {
            entry.getEntrypoint().onInitializeClient();
        }
    }
}
