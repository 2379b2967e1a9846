// Stand-in for Minecraft's CharacterEvent (not the real game): one typed character as its code point.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
