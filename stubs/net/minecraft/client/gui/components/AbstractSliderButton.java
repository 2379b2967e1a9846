// Stand-in for Minecraft's AbstractSliderButton (not the real game): a 0..1 value set by mouse or arrows; no drawing.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** The handle is 8 pixels wide, so the value spans width - 8 pixels. */
    private static final int HANDLE_WIDTH = 8;

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Host side: the slider's position from 0 to 1. */
    public double getValue() {
        return value;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    /** The left and right arrows move the value one pixel's worth, 1 / (width - 8). */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible) return false;
        int direction = event.key() == InputConstants.KEY_LEFT ? -1 : event.key() == InputConstants.KEY_RIGHT ? 1 : 0;
        if (direction == 0) return false;
        setValue(value + direction / (double) Math.max(1, width - HANDLE_WIDTH));
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + HANDLE_WIDTH / 2.0)) / Math.max(1, width - HANDLE_WIDTH));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.clamp(newValue, 0.0, 1.0);
        if (value != old) applyValue();
        updateMessage();
    }
}
