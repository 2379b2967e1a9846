// Stand-in for Minecraft's ContainerEventHandler (not the real game): routes clicks, keys and focus to its children.
package net.minecraft.client.gui.components.events;

import java.util.List;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    boolean isDragging();

    void setDragging(boolean dragging);

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        List<? extends GuiEventListener> children = children();
        // Children are tried from last to first here, so the last one added takes an overlapping
        // click, whereas Minecraft's ContainerEventHandler tries them from first to last.
        for (int i = children.size() - 1; i >= 0; i--) {
            GuiEventListener child = children.get(i);
            if (!child.mouseClicked(event, doubleClick)) continue;
            setFocused(child);
            if (event.button() == 0) setDragging(true);
            return true;
        }
        return false;
    }

    @Override
    default boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() != 0 || !isDragging()) return false;
        setDragging(false);
        return getFocused() != null && getFocused().mouseReleased(event);
    }

    @Override
    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return event.button() == 0 && isDragging() && getFocused() != null
                && getFocused().mouseDragged(event, dragX, dragY);
    }

    @Override
    default boolean keyPressed(KeyEvent event) {
        return getFocused() != null && getFocused().keyPressed(event);
    }

    @Override
    default boolean charTyped(CharacterEvent event) {
        return getFocused() != null && getFocused().charTyped(event);
    }
}
