/*
 * Drives the access commands on a dedicated server with two joined players. The console makes
 * Guest a permission editor, and Guest then adds, lists and removes whitelist entries. Dave, once
 * whitelisted, is refused the list commands. Replies, the notices sent to players and the console,
 * and the access file are all checked.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

import trc.core.settings.SettingsAccessList;

/** Job 6: /trc whitelist, blacklist and editors, from the console and from a permission editor. */
class AccessCommandTest {
    @Test
    void editorsManageTheListsAndOthersAreRefused() {
        TestGame.gameDir(AccessCommandTest.class);
        TestGame game = TestGame.dedicated();
        ServerPlayer guest = game.join("Guest");
        ServerPlayer dave = game.join("Dave");

        assertEquals(List.of("You made Guest an administrator of TRC permissions."), game.console("/trc editors add Guest"));
        assertEquals("The server console made you an administrator of TRC permissions.", guest.messages.getLast().getString());
        // The addition is already on disk when the command returns, stored by UUID.
        assertTrue(TestGame.read(game.file("trc-core-access.json")).contains(guest.getUUID().toString()));

        // Lower-case 'dave' still matches the online player, and the reply uses his own spelling.
        assertEquals(List.of("You granted Dave access to the TRC server settings."), game.as(guest, "/trc whitelist add dave"));
        assertEquals("Guest granted you access to the TRC server settings.", dave.messages.getLast().getString());
        assertEquals(List.of("You granted Zed access to the TRC server settings."), game.as(guest, "/trc whitelist add Zed"));
        assertEquals(List.of("Dave already has granted access to the TRC server settings."), game.as(guest, "/trc whitelist add Dave"));
        // Zed never joined, so his entry has only a name.
        assertEquals(List.of("Granted access to the TRC server settings:", "  Dave (" + dave.getUUID() + ")", "  Zed (no id yet)"),
                game.as(guest, "/trc whitelist list"));
        // The console is told of what an editor did.
        assertTrue(TestGame.texts(game.server.consoleMessages).contains("Guest granted Zed access to the TRC server settings."));

        // Dave may edit settings now, but not manage the lists.
        assertEquals(SettingsAccessList.Access.WHITELISTED, SettingsAccessList.of(dave.nameAndId()));
        // Whitelisting grants settings access only; the list commands reject Dave with a parse
        // error.
        assertTrue(game.as(dave, "/trc blacklist add Guest").getFirst().startsWith("Incorrect argument for command"));

        // Removal matches names regardless of case, and the reply echoes the name as typed.
        assertEquals(List.of("You revoked zed's granted access to the TRC server settings."), game.as(guest, "/trc whitelist remove zed"));
        assertEquals(List.of("Zed has no granted access to the TRC server settings."), game.as(guest, "/trc whitelist remove Zed"));
        assertEquals(List.of("You removed yourself as an administrator of TRC permissions."), game.as(guest, "/trc editors remove " + guest.getUUID()));
        // The file is read only after a tick, so a save made during the tick counts.
        game.tick(1);
        assertTrue(!TestGame.read(game.file("trc-core-access.json")).contains("Zed"));
    }
}
