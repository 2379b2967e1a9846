/*
 * Types /trc lines as the local player. Reads, changes and resets on trc-test_client settings are
 * answered on the client and saved to trc-test_client.json, while trc-test reads and /trc list
 * also reach the server.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 9: client /trc changes _client settings locally and leaves other mods' lines to the server. */
class ClientCommandTest {
    @Test
    void clientSettingsChangeLocallyAndServerLinesGoToTheServer() {
        TestGame.gameDir(ClientCommandTest.class);
        TestGame game = TestGame.withClient(false);

        assertEquals(List.of("trc-test_client hud = true (Show HUD)"), game.type("/trc trc-test_client hud"));
        assertEquals(List.of("trc-test_client hud -> false (Show HUD)"), game.type("/trc trc-test_client hud false"));
        assertFalse(TestClientAddon.HUD.value);
        // Twenty ticks pass before the file is checked for the new value.
        game.tick(20);
        assertTrue(TestGame.read(game.file("trc-test_client.json")).contains("\"value\": false"));
        String log = TestGame.logOf(() -> game.type("/trc trc-test_client token abc123"));
        assertEquals("abc123", TestClientAddon.TOKEN.value);
        // The token is logged as hidden on both sides of the change.
        assertTrue(log.contains("trc-test_client/token (Token) | '(hidden)' -> '(hidden)'"), log);
        assertFalse(log.contains("abc123"), log);
        assertEquals(List.of("trc-test_client zoom reset to key.keyboard.z (Zoom)"), game.type("/trc reset trc-test_client zoom"));

        // trc-test has no _client suffix, so the answer gives the server's value.
        assertEquals(List.of("trc-test range = 5 (Range)"), game.type("/trc trc-test range"));
        List<String> list = game.type("/trc list");
        assertEquals("Client mods:", list.getFirst());
        // The list shows the client mods first, then the server mods.
        assertTrue(list.contains("Server mods:"), list.toString());
    }
}
