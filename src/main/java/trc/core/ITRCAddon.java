package trc.core;

/**
 * Implemented by a mod's {@code trc_addon} / {@code trc_addon_client}
 * entrypoint. Opt-in: a mod ships one, or it is not a TRC-Mod.
 *
 * <ul>
 *   <li>{@link #init()} runs first. Register settings here --
 *       {@code SettingsManager.getSettingsManager().register(INSTANCE)}.</li>
 *   <li>{@link #start()} runs after every mod's {@code init()} and after this side's
 *       settings have been prepared.</li>
 * </ul>
 */
public interface ITRCAddon {
    /**
     * Throwing here means the mod is not started and settings it registered are removed.
     */
    void init();

    /**
     * Throwing here removes the settings the mod registered during init().
     */
    void start();
}
