// Stand-in for Minecraft's SpriteIconButton (not the real game): a Button with an icon it would draw; no drawing.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    private final Identifier sprite;

    private SpriteIconButton(int width, int height, Component message, OnPress onPress, Identifier sprite) {
        super(0, 0, width, height, message, onPress);
        this.sprite = sprite;
    }

    /** {@code iconOnly} only decides how the button would be drawn. */
    public static Builder builder(Component message, Button.OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress);
    }

    public Identifier getSprite() {
        return sprite;
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private int width = 150, height = 20;
        private Identifier sprite;

        private Builder(Component message, Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** The icon's own size only matters for drawing. */
        public Builder sprite(Identifier sprite, int spriteWidth, int spriteHeight) {
            this.sprite = sprite;
            return this;
        }

        public SpriteIconButton build() {
            // A missing sprite stays null here; Minecraft's builder throws instead.
            return new SpriteIconButton(width, height, message, onPress, sprite);
        }
    }
}
