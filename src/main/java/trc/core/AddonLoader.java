package trc.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

import org.jetbrains.annotations.NotNull;

import trc.core.settings.SettingsManager;

/**
 * Initialises and starts the mods discovered through a TRC entrypoint, for one side.
 *
 * <p>Every discovered mod's init() runs first, then this side's settings are prepared,
 * then the mods that initialised are started. A mod whose init() or start() throws is
 * not counted as started, and the settings it registered are removed again.
 */
public final class AddonLoader {
    private AddonLoader() {}

    /** A discovered mod whose init() completed and whose settings are registered. */
    private record Loaded(EntrypointContainer<ITRCAddon> container, ITRCAddon addon,
                          Set<String> holders) {}

    public static void run(@NotNull String entrypoint, @NotNull TRCLog log,
                           SettingsManager.@NotNull Side side) {
        List<EntrypointContainer<ITRCAddon>> containers =
                FabricLoader.getInstance().getEntrypointContainers(entrypoint, ITRCAddon.class);
        // Every side prepares its settings even with no mods, so the early return still calls
        // prepareForStart first.
        if (containers.isEmpty()) {
            SettingsManager.getSettingsManager().prepareForStart(side);
            log.info("No TRC-Mods found.");
            return;
        }

        log.info("Found {} TRC-Mod(s), initialising...", containers.size());

        List<Loaded> initialised = new ArrayList<>();
        for (EntrypointContainer<ITRCAddon> container : containers) {
            Loaded loaded = initialise(container, log);
            if (loaded != null) {
                initialised.add(loaded);
            }
        }

        // Settings are prepared only once every mod has had its init() and registered its own.
        SettingsManager.getSettingsManager().prepareForStart(side);

        if (initialised.isEmpty()) {
            log.warn("No TRC-Mod initialised successfully, none will be started.");
            return;
        }

        log.info("Starting {} TRC-Mod(s)...", initialised.size());
        int started = 0;
        for (Loaded loaded : initialised) {
            if (start(loaded, log)) {
                started++;
            }
        }

        // Compared against all discovered mods, so a mod that failed init() also counts as failed
        // here. Example: 3 found, 1 fails init, 1 fails start gives "1 of 3 ... 2 failed."
        if (started == containers.size()) {
            log.info("All TRC-Mods loaded and started. Total: {}", started);
        } else {
            log.warn("{} of {} TRC-Mod(s) loaded and started; {} failed.", started,
                    containers.size(), containers.size() - started);
        }
    }

    /** Runs the mod's {@code init}. Returns the mod if it initialised, null if it threw. */
    private static Loaded initialise(EntrypointContainer<ITRCAddon> container, TRCLog log) {
        String id = idOf(container);
        // Snapshot of holder ids before init(), so anything registered during init() can be
        // attributed to this mod by set difference.
        Set<String> before = registeredHolders();
        try {
            // getEntrypoint() is inside the try because creating the entrypoint instance can
            // itself throw.
            ITRCAddon addon = container.getEntrypoint();
            log.info("Init mod: {} version {}", id, versionOf(container));
            addon.init();
            return new Loaded(container, addon, addedSince(before));
        } catch (Throwable t) {
            log.error("Init of mod {} version {} failed. It will not be started, and its "
                    + "settings have been removed.", t, id, versionOf(container));
            // Holders a mod registered before throwing are removed as well, so a half-initialised
            // mod leaves no settings behind.
            rollback(addedSince(before), log);
            return null;
        }
    }

    /** Runs the mod's {@code start}. Returns false if it threw and its settings were removed. */
    private static boolean start(Loaded loaded, TRCLog log) {
        String id = idOf(loaded.container());
        try {
            log.info("Start mod: {} version {}", id, versionOf(loaded.container()));
            loaded.addon().start();
            return true;
        } catch (Throwable t) {
            log.error("Start of mod {} version {} failed. Its settings have been removed.", t,
                    id, versionOf(loaded.container()));
            // Only the holders recorded at init() are removed; anything registered during start()
            // is not tracked.
            rollback(loaded.holders(), log);
            return false;
        }
    }

    private static Set<String> registeredHolders() {
        // A copy, so later registrations do not change the snapshot.
        return new HashSet<>(SettingsManager.getSettingsManager().getRegisteredMods().keySet());
    }

    private static Set<String> addedSince(Set<String> before) {
        Set<String> added = registeredHolders();
        added.removeAll(before);
        return added;
    }

    private static void rollback(Set<String> holders, TRCLog log) {
        for (String holder : holders) {
            // Only holders that were actually removed are logged.
            if (SettingsManager.getSettingsManager().unregister(holder)) {
                log.warn("Removed settings of '{}' -- the mod that registered them did not "
                        + "start.", holder);
            }
        }
    }

    private static String idOf(EntrypointContainer<ITRCAddon> container) {
        return container.getProvider().getMetadata().getId();
    }

    private static String versionOf(EntrypointContainer<ITRCAddon> container) {
        return container.getProvider().getMetadata().getVersion().getFriendlyString();
    }
}
