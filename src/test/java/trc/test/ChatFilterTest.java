/*
 * Steps the client's chat_notices choice through its four values. For each one, it makes one
 * change by console command and one through a settings edit payload from Guest, then checks
 * whether the client's chat grew after each.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

import trc.core.TRCCoreClientSettings;
import trc.core.net.SettingsEditPayload;

/** Job 10: the chat_notices choice decides which of Core's notices show in the local chat. */
class ChatFilterTest {
    @Test
    void eachChoiceLetsThroughItsNotices() {
        TestGame.gameDir(ChatFilterTest.class);
        TestGame game = TestGame.withClient(false);
        ServerPlayer guest = game.join("Guest");
        // Guest is whitelisted so that the server accepts the payload edit.
        game.console("/trc whitelist add Guest");

        // all, none, command only, ui only: whether a command notice, then a screen notice, shows.
        List<List<Boolean>> expected = List.of(List.of(true, true), List.of(false, false),
                List.of(true, false), List.of(false, true));
        for (int choice = 0; choice < expected.size(); choice++) {
            TRCCoreClientSettings.CHAT_NOTICES.index = choice;
            int before = game.client.chat.size();
            // Range values 1 to 4 here and 5 to 8 below never repeat, so no edit sets the value
            // the setting already has.
            game.console("/trc trc-test range " + (choice + 1));
            game.tick(1);
            // A notice counts as shown when the chat has more lines than before.
            boolean command = game.client.chat.size() > before;
            before = game.client.chat.size();
            ServerPlayNetworking.receive(guest, SettingsEditPayload.TYPE,
                    new SettingsEditPayload("trc-test", "range", String.valueOf(choice + 5), false));
            game.tick(1);
            boolean screen = game.client.chat.size() > before;
            assertEquals(expected.get(choice), List.of(command, screen), "chat_notices " + choice);
        }
    }
}
