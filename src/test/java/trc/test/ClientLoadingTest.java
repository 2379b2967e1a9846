/*
 * Starts a game with a client and checks the client entrypoint's work. The core and test _client
 * holders are registered, the test client file exists, the settings key defaults to U, and the
 * client /trc command is in the active dispatcher.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;

import trc.core.TRCCoreClient;
import trc.core.TRCCoreClientSettings;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.SettingsManager;

/** Job 2: the loader runs the client entrypoint, and Core runs the client addons. */
class ClientLoadingTest {
    @Test
    void clientSettingsCommandsKeyAndClientAddonAreInPlace() {
        TestGame.gameDir(ClientLoadingTest.class);
        TestGame game = TestGame.withClient(false);

        Map<String, ISettingsHolder> holders = SettingsManager.getSettingsManager().getRegisteredMods();
        // Identity, not equality: the registered holder is the INSTANCE object itself.
        assertTrue(holders.get("trc-core_client") == TRCCoreClientSettings.INSTANCE);
        assertTrue(holders.get("trc-test_client") instanceof TestClientAddon);
        // The file exists right after startup, before any change is made.
        assertTrue(game.file("trc-test_client.json").toFile().isFile());
        assertEquals("key.keyboard.u", TRCCoreClient.settingsKey.getDefaultKey().getName());
        assertNotNull(ClientCommands.getActiveDispatcher().getRoot().getChild("trc"));
    }
}
