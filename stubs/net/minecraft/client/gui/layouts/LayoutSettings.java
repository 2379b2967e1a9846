// Stand-in for Minecraft's LayoutSettings (not the real game): how a cell aligns its child (0 left/top, 0.5 centre).
package net.minecraft.client.gui.layouts;

public class LayoutSettings {
    double xAlignment;
    double yAlignment;

    LayoutSettings() {
    }

    public LayoutSettings alignHorizontallyLeft() {
        xAlignment = 0;
        return this;
    }

    public LayoutSettings alignHorizontallyCenter() {
        xAlignment = 0.5;
        return this;
    }

    public LayoutSettings alignVerticallyMiddle() {
        yAlignment = 0.5;
        return this;
    }
}
