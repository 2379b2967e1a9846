// Stand-in for Minecraft's StringWidget (not the real game): a line of text sized by the font; takes no clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(Component message, Font font) {
        super(0, 0, font.width(message), font.lineHeight, message);
        this.font = font;
        this.active = false;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        this.width = font.width(message);
    }
}
