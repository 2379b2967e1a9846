/*
 * Sends settings edits from the client cache as the host and checks the server's TestAddon.RANGE
 * after each. An over-range value is clamped, an edit without editor rights is ignored, and a
 * payload decoded from bad bytes comes out as the INVALID marker, which changes nothing.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

import trc.core.net.ClientSettingsCache;
import trc.core.net.SettingsEditPayload;
import trc.core.settings.IntSetting;

/** Job 8: a client's edit reaches the server's live settings after the server's checks. */
class EditTest {
    @Test
    void editsAreClampedRefusedWithoutRightsAndUndecodableOnesDropped() {
        TestGame.gameDir(EditTest.class);
        TestGame game = TestGame.withClient(true);
        game.console("/trc editors add " + TestGame.HOST);

        // The second setting of the first cached section is the test addon's range.
        IntSetting range = (IntSetting) ClientSettingsCache.sections().getFirst().settings.get(1);
        // 99 is above range's maximum, so both the server and the cache end at 10.
        range.value = 99;
        ClientSettingsCache.edit("trc-test", range);
        game.tick(1);
        assertEquals(10, TestAddon.RANGE.value);
        // The server's broadcast brings the clamped value back.
        assertEquals(10, range.value);

        game.console("/trc editors remove " + TestGame.HOST);
        range.value = 3;
        // With editor rights removed, the edit to 3 leaves 10 in place.
        ClientSettingsCache.edit("trc-test", range);
        game.tick(1);
        assertEquals(10, TestAddon.RANGE.value);

        SettingsEditPayload decoded = PayloadTypeRegistry.serverboundPlay().codec(SettingsEditPayload.TYPE)
                .decode(Unpooled.wrappedBuffer(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F}));
        assertSame(SettingsEditPayload.INVALID, decoded);
        ServerPlayer host = game.server.getPlayerList().getPlayerByName(TestGame.HOST);
        // Rights are restored so that only the payload itself can account for the unchanged value.
        game.console("/trc editors add " + TestGame.HOST);
        ServerPlayNetworking.receive(host, SettingsEditPayload.TYPE, decoded);
        game.tick(1);
        assertEquals(10, TestAddon.RANGE.value);
    }
}
