// Stand-in for Minecraft's ScrollableLayout (not the real game): a layout in one scrollable container widget.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ScrollableLayout implements Layout {
    private final Layout content;
    private final Container container = new Container();
    private int minWidth;
    private int maxHeight;

    public ScrollableLayout(Minecraft minecraft, Layout content, int height) {
        this.content = content;
        this.maxHeight = height;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        fit();
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        fit();
    }

    @Override
    public void arrangeElements() {
        content.arrangeElements();
        fit();
    }

    /** The container is as wide as the content (at least minWidth) and as tall as it (at most maxHeight). */
    private void fit() {
        container.width = Math.max(minWidth, content.getWidth());
        container.height = Math.min(content.getHeight(), maxHeight);
        container.setScrollAmount(container.scrollAmount());
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> visitor) {
        visitor.accept(container);
    }

    @Override
    public void setX(int x) {
        container.setX(x);
    }

    @Override
    public void setY(int y) {
        container.setY(y);
    }

    @Override
    public int getX() {
        return container.getX();
    }

    @Override
    public int getY() {
        return container.getY();
    }

    @Override
    public int getWidth() {
        return container.getWidth();
    }

    @Override
    public int getHeight() {
        return container.getHeight();
    }

    /**
     * The one widget a ScrollableLayout hands out. The content's widgets sit at their place on the screen: the
     * content is centred in the container and moved up by the scroll amount. Only clicks inside the container reach
     * them, so a widget scrolled out of view takes none until {@link #scrollToShow} brings it in.
     */
    public class Container extends AbstractScrollArea implements ContainerEventHandler {
        private GuiEventListener focused;
        private boolean dragging;

        private Container() {
            super(0, 0, 0, 0, Component.empty());
        }

        @Override
        protected int contentHeight() {
            return content.getHeight();
        }

        @Override
        public void setScrollAmount(double amount) {
            super.setScrollAmount(amount);
            placeContent();
        }

        @Override
        public void setX(int x) {
            super.setX(x);
            placeContent();
        }

        @Override
        public void setY(int y) {
            super.setY(y);
            placeContent();
        }

        private void placeContent() {
            content.setPosition(getX() + (width - content.getWidth()) / 2, getY() - (int) Math.round(scrollAmount()));
        }

        /** Host side: scrolls the least that shows all of {@code widget} (its top if taller than the container). */
        public boolean scrollToShow(AbstractWidget widget) {
            if (!children().contains(widget)) return false;
            if (widget.getY() + widget.getHeight() > getY() + height) {
                setScrollAmount(scrollAmount() + widget.getY() + widget.getHeight() - (getY() + height));
            }
            if (widget.getY() < getY()) setScrollAmount(scrollAmount() - (getY() - widget.getY()));
            return true;
        }

        /** The content's widgets, in layout order. */
        @Override
        public List<AbstractWidget> children() {
            List<AbstractWidget> widgets = new ArrayList<>();
            content.visitWidgets(widgets::add);
            return widgets;
        }

        @Override
        public GuiEventListener getFocused() {
            return focused;
        }

        @Override
        public void setFocused(GuiEventListener listener) {
            if (listener == focused) return;
            GuiEventListener old = focused;
            focused = listener;
            if (old != null) old.setFocused(false);
            if (listener != null) listener.setFocused(true);
        }

        /** Losing focus also takes it from the focused child. */
        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            if (!focused) setFocused(null);
        }

        @Override
        public boolean isDragging() {
            return dragging;
        }

        @Override
        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return isMouseOver(event.x(), event.y()) && ContainerEventHandler.super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            return ContainerEventHandler.super.mouseReleased(event);
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
            return ContainerEventHandler.super.mouseDragged(event, dragX, dragY);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            return ContainerEventHandler.super.keyPressed(event);
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            return ContainerEventHandler.super.charTyped(event);
        }
    }
}
