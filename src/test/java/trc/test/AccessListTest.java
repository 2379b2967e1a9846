/*
 * Starts a dedicated server and checks that the new access file has empty whitelist, blacklist and
 * permissionEditors arrays. It then whitelists a name before that player joins and checks that the
 * join fills in the UUID.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

import trc.core.settings.SettingsAccessList;

/** Job 4: the access list file is created, and a listed name gets its UUID when that player joins. */
class AccessListTest {
    @Test
    void fileIsCreatedAndANameOnlyEntryGetsItsIdOnJoin() {
        TestGame.gameDir(AccessListTest.class);
        TestGame game = TestGame.dedicated();
        JsonObject created = JsonParser.parseString(TestGame.read(game.file("trc-core-access.json"))).getAsJsonObject();
        assertEquals(0, created.getAsJsonArray("whitelist").size());
        assertEquals(0, created.getAsJsonArray("blacklist").size());
        assertEquals(0, created.getAsJsonArray("permissionEditors").size());

        // Added by a lower-case name alone, with no UUID yet.
        SettingsAccessList.add(SettingsAccessList.Kind.WHITELIST, "alex");
        ServerPlayer alex = game.join("Alex");

        JsonObject entry = JsonParser.parseString(TestGame.read(game.file("trc-core-access.json"))).getAsJsonObject()
                .getAsJsonArray("whitelist").get(0).getAsJsonObject();
        assertEquals(alex.getUUID().toString(), entry.get("uuid").getAsString());
        // The stored name takes the player's own spelling from the join.
        assertEquals("Alex", entry.get("name").getAsString());
        // The lookup by name and id now finds the entry.
        assertEquals(SettingsAccessList.Access.WHITELISTED, SettingsAccessList.of(alex.nameAndId()));
    }
}
