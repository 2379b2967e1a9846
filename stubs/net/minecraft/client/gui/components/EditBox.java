// Stand-in for Minecraft's EditBox (not the real game): keeps text, cursor, max length and hint; no drawing.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int width, int height, Component message) {
        super(0, 0, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Cuts the text when it is longer than the new maximum. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength), Math.min(cursor, maxLength));
    }

    /** Replaces the text (cut to the maximum length), puts the cursor at its end and tells the responder. */
    public void setValue(String text) {
        String cut = text.length() > maxLength ? text.substring(0, maxLength) : text;
        change(cut, cut.length());
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    public int getCursorPosition() {
        return cursor;
    }

    /** Inserts at the cursor as much of {@code text} as the maximum length allows, minus control characters. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(c -> c >= 32 && c != 127).forEach(clean::appendCodePoint);
        int room = maxLength - value.length();
        if (room <= 0 || clean.isEmpty()) return;
        String inserted = clean.length() > room ? clean.substring(0, room) : clean.toString();
        change(value.substring(0, cursor) + inserted + value.substring(cursor), cursor + inserted.length());
    }

    private void change(String text, int newCursor) {
        value = text;
        cursor = newCursor;
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || event.codepoint() < 32 || event.codepoint() == 127) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        switch (event.key()) {
            // Ctrl is ignored here, so Ctrl+Backspace does not delete a whole word as in
            // Minecraft. This stub also has no selection and no clipboard.
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Puts the cursor at the character boundary left of the click (the text starts 4 pixels in). */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // This stub measures from the first character; Minecraft also counts the part of the text
        // scrolled off the left.
        int offset = (int) event.x() - getX() - 4;
        int at = 0;
        while (at < value.length() && font.width(value.substring(0, at + 1)) <= offset) at++;
        cursor = at;
    }
}
