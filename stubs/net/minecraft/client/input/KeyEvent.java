// Stand-in for Minecraft's KeyEvent (not the real game): a key press as its key code, scancode and modifier bits.
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() {
        return key == InputConstants.KEY_ESCAPE;
    }

    public boolean isConfirmation() {
        // Unlike the game, Space does not count as confirmation here.
        return key == InputConstants.KEY_ENTER || key == InputConstants.KEY_NUMPADENTER;
    }
}
