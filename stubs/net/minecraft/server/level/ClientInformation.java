// Stand-in for Minecraft's ClientInformation (not the real game): the options a player's client reports, here only its
// language.
package net.minecraft.server.level;

public record ClientInformation(String language) {
}
