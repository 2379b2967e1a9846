/*
 * Runs /trc against one dedicated server shared by all tests. It covers console reads, changes and
 * resets, refused values and ids, op-level and editor checks for players, and throttling of two
 * requests in one tick. The tests that change range, enabled and required_op_level put them back
 * to their defaults, since other tests assert a range of 5 and enabled true.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.level.ServerPlayer;

import trc.core.TRCCoreSettings;

/** Job 5: server /trc list, read, change and reset, from the console and from players. */
class ServerCommandTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        TestGame.gameDir(ServerCommandTest.class);
        game = TestGame.dedicated();
    }

    @Test
    void consoleListsReadsChangesAndResets() {
        List<String> list = game.console("/trc list");
        assertEquals("Server mods:", list.getFirst());
        // Each mod line gives its id, name and setting count, with the singular 'setting' for a
        // count of one.
        assertTrue(list.contains("  trc-test  TRC Test Addon (4 settings)"), list.toString());
        assertTrue(list.contains("  trc-core  TRC-Core (1 setting)"), list.toString());

        assertEquals(List.of("trc-test range = 5 (Range)"), game.console("/trc trc-test range"));
        assertEquals(List.of("trc-test range -> 8 (Range)"), game.console("/trc trc-test range 8"));
        assertEquals(8, TestAddon.RANGE.value);
        // Choices match regardless of case and are echoed in lower case; high is at index 2.
        assertEquals(List.of("trc-test mode -> high (Mode)"), game.console("/trc trc-test mode HIGH"));
        assertEquals(2, TestAddon.MODE.index);
        String log = TestGame.logOf(() -> assertEquals(List.of("trc-test secret -> (hidden) (Secret)"),
                game.console("/trc trc-test secret hunter2")));
        // The secret is hidden in both the reply and the log.
        assertTrue(log.contains("trc-test/secret (Secret) | '(hidden)' -> '(hidden)'"), log);
        assertFalse(log.contains("hunter2"), log);
        // Resetting range returns it to 5, which the other tests expect.
        assertEquals(List.of("trc-test range reset to 5 (Range)"), game.console("/trc reset trc-test range"));
        assertEquals(5, TestAddon.RANGE.value);
    }

    @Test
    void badValuesUnknownModsAndSettingsAreRefused() {
        assertEquals(List.of("'11' is not valid for range. Expected a whole number between 0 and 10."),
                game.console("/trc trc-test range 11"));
        assertEquals(List.of("'maybe' is not valid for enabled. Expected true or false."),
                game.console("/trc trc-test enabled maybe"));
        assertEquals(List.of("No settings you can reach under 'nope'."), game.console("/trc nope x"));
        assertEquals(List.of("'trc-test' has no setting with the id 'nope'. Settings without an id cannot be changed from here."),
                game.console("/trc trc-test nope 1"));
        assertEquals(5, TestAddon.RANGE.value);
        assertTrue(TestAddon.ENABLED.value);
    }

    @Test
    void playersNeedTheRequiredOpLevelAndCoreNeedsAPermissionEditor() {
        ServerPlayer bob = game.join("Bob");
        game.op(bob, 2);
        // Level 5 by default: nobody may edit, so /trc is not even there for Bob.
        assertTrue(game.as(bob, "/trc list").getFirst().startsWith("Unknown or incomplete command"));

        // Lowering the requirement to 2 from the console makes /trc available to Bob at op level
        // 2.
        game.console("/trc trc-core required_op_level 2");
        assertEquals(2, TRCCoreSettings.REQUIRED_OP_LEVEL.value);
        assertEquals(List.of("trc-test enabled -> false (Enabled)"), game.as(bob, "/trc trc-test enabled false"));
        assertFalse(TestAddon.ENABLED.value);
        // trc-core stays closed to Bob: his op level is enough for other mods but not for Core's
        // own settings.
        assertEquals(List.of("Only a permission editor may change TRC-Core's own settings."),
                game.as(bob, "/trc trc-core required_op_level 0"));
        List<String> list = game.as(bob, "/trc list");
        assertFalse(list.toString().contains("trc-core"), list.toString());

        ServerPlayer carl = game.join("Carl");
        game.op(carl, 1);
        // Level 1 is below 2, so Carl does not get /trc and Enabled stays false.
        assertTrue(game.as(carl, "/trc trc-test enabled true").getFirst().startsWith("Unknown or incomplete command"));
        assertFalse(TestAddon.ENABLED.value);
        // Both resets put the shared state back for the other tests.
        game.console("/trc reset trc-core required_op_level");
        game.console("/trc reset trc-test enabled");
    }

    @Test
    void aPlayersSecondRequestInOneTickIsThrottled() {
        ServerPlayer erin = game.join("Erin");
        // Whitelisting alone lets Erin use /trc with no op level.
        game.console("/trc whitelist add Erin");
        int before = erin.messages.size();
        // Both commands are queued before the tick, so they arrive in the same tick.
        for (int i = 0; i < 2; i++) {
            game.server.execute(() -> erin.connection.handleChatCommand(new ServerboundChatCommandPacket("trc trc-test range")));
        }
        game.tick(1);
        // Only the slice of Erin's messages added by the tick is checked: the first request is
        // answered and the second is refused.
        assertEquals(List.of("trc-test range = 5 (Range)", "Too many TRC-Core requests at once. Try again in a moment."),
                TestGame.texts(erin.messages.subList(before, erin.messages.size())));
    }
}
