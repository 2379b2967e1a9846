/*
 * Checks that a holder's settings file is read when the game starts, keeps entries it cannot use,
 * is rewritten only on the scheduled tick after a change is marked, and is replaced by defaults
 * when it cannot be parsed. The seeded file goes into the folder before the dedicated game starts,
 * so its stored range of 7 wins over the default of 5. Its unknown FutureSetting entry must still
 * be present after both the prepare write and the later one.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import trc.core.settings.BoolSetting;
import trc.core.settings.ISettingsHolder;
import trc.core.settings.Setting;
import trc.core.settings.SettingsManager;

/** Job 3: settings files are written at prepare, read back, written again after changes. */
class SettingsFileTest {
    private static Path dir;
    private static TestGame game;

    @BeforeAll
    static void start() throws IOException {
        // gameDir empties the test folder, so the seed file has to be written after it and before
        // dedicated() starts the game.
        dir = TestGame.gameDir(SettingsFileTest.class).resolve("config/trc-settings");
        Files.writeString(dir.resolve("trc-test.json"), """
                [{"type": "IntSetting", "id": "range", "name": "Range", "value": 7},
                 {"type": "FutureSetting", "id": "later", "value": "x"}]""");
        game = TestGame.dedicated();
    }

    @Test
    void storedValuesAreReadAndChangesWrittenOnTheTwentiethTick() {

        assertEquals(7, TestAddon.RANGE.value);
        String prepared = TestGame.read(game.file("trc-test.json"));
        assertTrue(prepared.contains("\"id\": \"enabled\""), prepared);
        assertTrue(prepared.contains("FutureSetting"), prepared);

        // One tick ran at start; the side's 20th tick writes what was marked before it.
        TestAddon.ENABLED.value = false;
        SettingsManager.getSettingsManager().markDirty(SettingsManager.getSettingsManager().getRegisteredMods().get("trc-test"));
        // 1 tick at start plus these 18 makes 19, one short of the write, so the file must still
        // equal the prepared text.
        game.tick(18);
        assertEquals(prepared, TestGame.read(game.file("trc-test.json")));
        // This is tick 20, on which the marked holder is written.
        game.tick(1);
        String written = TestGame.read(game.file("trc-test.json"));
        assertTrue(written.contains("\"value\": false"), written);
        assertTrue(written.contains("FutureSetting"), written);
    }

    @Test
    void aBrokenFileResetsToDefaultsAndIsRewritten() throws IOException {
        Files.writeString(dir.resolve("trc-late.json"), "{ not json");
        BoolSetting flag = new BoolSetting("flag", "Flag", true);
        flag.value = false;

        // Registered after its side was prepared, so it is loaded and saved at once.
        SettingsManager.getSettingsManager().register(new ISettingsHolder() {
            @Override
            public String getModId() {
                return "trc-late";
            }

            @Override
            public List<Setting> getSettings() {
                return List.of(flag);
            }
        });

        // The unparseable file gave no values, so the flag went back to its default of true,
        // overriding the false set before registering, and the file was rewritten from that
        // default.
        assertTrue(flag.value);
        String rewritten = Files.readString(dir.resolve("trc-late.json"));
        assertTrue(rewritten.contains("\"value\": true"), rewritten);
        assertFalse(rewritten.contains("not json"), rewritten);
    }
}
