// Stand-in for Minecraft's Font (not the real game): measures text at 6 pixels a character, 9 a line; no drawing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // Every character is 6 wide here; Minecraft's Font measures each glyph.
        return text.codePointCount(0, text.length()) * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
