/*
 * Presses the settings key on a LAN-published game, then works the screen that opens. It checks
 * the section titles, toggles Enabled and resets it, and searches for 'hud'. The helpers find
 * widgets in the screen's list by class, by message prefix, or by position right after another
 * widget.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;

import trc.core.settings.TRCGlobalSettingsScreen;

/** Job 11: the settings key opens the screen, whose widgets edit the server's and the client's settings. */
class ScreenTest {
    private TestGame game;

    @Test
    void keyOpensTheScreenWhoseWidgetsEditSearchAndReset() {
        TestGame.gameDir(ScreenTest.class);
        game = TestGame.withClient(false);
        // Open to LAN, the host sees the server's TRC-Core settings too, under the same heading as the client's.
        game.server.publish();
        game.client.pressKey("u");
        game.tick(3);
        assertInstanceOf(TRCGlobalSettingsScreen.class, game.client.screen);
        assertEquals(List.of("TRC Test Addon", "Secret", "TRC Test Addon (client)", "Token", "TRC-Core"), titles());

        AbstractWidget enabled = widget("Enabled: ");
        game.client.click(enabled);
        game.tick(1);
        assertFalse(TestAddon.ENABLED.value);
        // The button's label shows the new value after the tick.
        assertEquals("Enabled: Off", enabled.getMessage().getString());

        // The reset button sits right after its setting's widget, and it is active while the value
        // is off its default.
        AbstractWidget reset = next(enabled);
        assertTrue(reset.active);
        game.client.click(reset);
        game.tick(1);
        assertTrue(TestAddon.ENABLED.value);

        game.client.click(widget("Search"));
        game.client.typeText("hud");
        // Only the client section holds a 'hud' setting, so the other headings drop out.
        assertEquals(List.of("Search", "TRC Test Addon (client)"), titles());
    }

    /**
     * Text labels other than those starting with 'TRC Settings', in list order.
     */
    private List<String> titles() {
        return game.client.screen.widgets().stream().filter(widget -> widget instanceof StringWidget)
                .map(widget -> widget.getMessage().getString()).filter(text -> !text.startsWith("TRC Settings")).toList();
    }

    /**
     * The first widget whose label starts with the prefix; if none is found, orElseThrow throws
     * NoSuchElementException.
     */
    private AbstractWidget widget(String prefix) {
        return game.client.screen.widgets().stream().filter(widget -> widget.getMessage().getString().startsWith(prefix))
                .findFirst().orElseThrow();
    }

    private AbstractWidget next(AbstractWidget widget) {
        List<AbstractWidget> widgets = game.client.screen.widgets();
        return widgets.get(widgets.indexOf(widget) + 1);
    }
}
