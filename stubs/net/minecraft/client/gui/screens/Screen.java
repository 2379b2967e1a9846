// Stand-in for Minecraft's Screen (not the real game): widgets, focus, click/key routing, Escape closes; no drawing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements ContainerEventHandler {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    protected int width;
    protected int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Host side (Minecraft.setScreen calls it): sizes the screen for {@code minecraft} and builds it with init(). */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    protected void repositionElements() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        children.remove(widget);
        if (focused == widget) setFocused(null);
    }

    protected void clearWidgets() {
        children.clear();
        setFocused(null);
    }

    /** The screen's own widgets in the order they were added (a scroll container counts as one). */
    @Override
    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Host side: every widget on the screen in order, each container followed by the widgets inside it; hidden ones
     * included (see {@code visible}).
     */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> all = new ArrayList<>();
        addWidgets(children, all);
        return all;
    }

    private static void addWidgets(List<? extends GuiEventListener> from, List<AbstractWidget> to) {
        for (GuiEventListener child : from) {
            if (child instanceof AbstractWidget widget) to.add(widget);
            if (child instanceof ContainerEventHandler container) addWidgets(container.children(), to);
        }
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    /** Takes focus from the previously focused element and gives it to {@code listener}. */
    @Override
    public void setFocused(GuiEventListener listener) {
        if (listener == focused) return;
        GuiEventListener old = focused;
        focused = listener;
        if (old != null) old.setFocused(false);
        if (listener != null) listener.setFocused(true);
    }

    public void clearFocus() {
        setFocused(null);
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** The focused element gets the key first; Escape that nobody took closes the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Unlike the game, which closes on Escape before the focused element sees it and moves
        // focus on Tab and arrow keys, this stub offers every key to the focused element first and
        // has no focus navigation.
        if (ContainerEventHandler.super.keyPressed(event)) return true;
        if (!event.isEscape()) return false;
        onClose();
        return true;
    }

    /** Called when the screen is closed or replaced. */
    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
