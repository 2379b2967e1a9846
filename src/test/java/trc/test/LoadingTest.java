/*
 * Starts a dedicated server and checks what loading left behind. Core and test holders are
 * registered, the broken addon is absent and has no file, the access file is written, and /trc is
 * present.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import trc.core.TRCCoreSettings;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.SettingsManager;

/** Job 1: the loader runs Core's main entrypoint, and Core runs the addons. */
class LoadingTest {
    @Test
    void coreAndAddonLoadAndAnAddonWhoseInitThrowsIsRolledBack() {
        TestGame.gameDir(LoadingTest.class);
        TestGame game = TestGame.dedicated();

        Map<String, ISettingsHolder> holders = SettingsManager.getSettingsManager().getRegisteredMods();
        // == checks that the registered holder is the INSTANCE object itself.
        assertTrue(holders.get("trc-core") == TRCCoreSettings.INSTANCE);
        assertTrue(holders.get("trc-test") instanceof TestAddon);
        // BrokenAddon registered trc-broken before throwing, yet the holder is gone.
        assertFalse(holders.containsKey("trc-broken"));
        assertTrue(Files.exists(game.file("trc-test.json")));
        // No settings file is written for the removed holder.
        assertFalse(Files.exists(game.file("trc-broken.json")));
        assertTrue(Files.exists(game.file("trc-core-access.json")));
        assertNotNull(game.server.getCommands().getDispatcher().getRoot().getChild("trc"));
    }
}
