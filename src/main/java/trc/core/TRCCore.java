package trc.core;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import trc.core.command.TRCServerCommand;
import trc.core.net.TRCCoreNetworking;
import trc.core.settings.SettingsAccessList;
import trc.core.settings.SettingsManager;

/** Entrypoint + common-side settings init; runs before any mod's init(). */
public class TRCCore implements ModInitializer {
    public static final String MOD_ID = "trc-core";

    /** The shared logger. {@link TRCLog} writes through it. */
    public static final Logger LOGGER = LoggerFactory.getLogger("TRC-Core");

    @Override
    public void onInitialize() {
        // Core's settings are registered before any mod gets its turn.
        SettingsManager.getSettingsManager().register(TRCCoreSettings.INSTANCE);

        // The access list is loaded before the first command can run.
        SettingsAccessList.load();
        // Warns once the server is up if the access list is unverified.
        ServerLifecycleEvents.SERVER_STARTED.register(SettingsAccessList::warnIfUnverified);

        // Payloads must be known before any handshake can negotiate them.
        TRCCoreNetworking.registerPayloads();
        // Handlers follow payload registration because they refer to the registered payload types.
        TRCCoreNetworking.registerServerHandlers();

        TRCServerCommand.register();

        // Runs after Core's own setup, so mods can rely on the commands, networking and access
        // list being in place.
        AddonLoader.run("trc_addon", TRCLog.CORE, SettingsManager.Side.COMMON);

        // Common-side settings and the access list are written out each server tick and
        // when the server stops.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // tick writes out changed common settings; flush on stopping catches anything still
            // pending.
            SettingsManager.getSettingsManager().tick(SettingsManager.Side.COMMON);
            SettingsAccessList.flush();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            SettingsManager.getSettingsManager().flush(SettingsManager.Side.COMMON);
            SettingsAccessList.flush();
        });
    }
}
