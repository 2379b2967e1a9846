/*
 * Checks what the client's settings cache holds after syncing from a dedicated server. It is empty
 * until Host is made an editor. Then it holds the trc-test and trc-core sections in that order,
 * with the sensitive secret sent as an empty string and named in hiddenChanged because it was set.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import trc.core.net.ClientSettingsCache;
import trc.core.net.SettingsSnapshot;
import trc.core.settings.StringSetting;

/** Job 7: each player's client gets the server settings they may edit. */
class SyncTest {
    @Test
    void onlyEditorsGetSectionsAndSensitiveValuesArriveEmpty() {
        TestGame.gameDir(SyncTest.class);
        TestGame game = TestGame.withClient(true);
        // On a dedicated server nobody may edit at the default required level.
        assertTrue(ClientSettingsCache.sections().isEmpty());

        game.console("/trc trc-test secret hunter2");
        game.console("/trc editors add " + TestGame.HOST);
        List<SettingsSnapshot.Section> sections = ClientSettingsCache.sections();
        assertEquals(List.of("trc-test", "trc-core"), sections.stream().map(section -> section.modId).toList());
        assertEquals("TRC Test Addon", sections.getFirst().displayName);
        // Index 3 is SECRET, the fourth entry in TestAddon's settings list.
        StringSetting secret = (StringSetting) sections.getFirst().settings.get(3);
        assertEquals("", secret.value);
        assertEquals(List.of("secret"), sections.getFirst().hiddenChanged);
        assertEquals("Required OP level to edit server settings", sections.get(1).settings.getFirst().name);
    }
}
