// Stand-in for Minecraft's LinearLayout (not the real game): places children in a column or row; sized by them.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LinearLayout implements Layout {
    private final boolean vertical;
    private final List<LayoutElement> children = new ArrayList<>();
    private final LayoutSettings defaultCell = new LayoutSettings();
    private int x, y, width, height, spacing;

    private LinearLayout(boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LayoutSettings defaultCellSetting() {
        return defaultCell;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> visitor) {
        children.forEach(visitor);
    }

    @Override
    public void arrangeElements() {
        Layout.super.arrangeElements();
        int along = spacing * Math.max(0, children.size() - 1), across = 0;
        for (LayoutElement child : children) {
            along += vertical ? child.getHeight() : child.getWidth();
            across = Math.max(across, vertical ? child.getWidth() : child.getHeight());
        }
        width = vertical ? across : along;
        height = vertical ? along : across;
        int pos = 0;
        for (LayoutElement child : children) {
            if (vertical) {
                // The default alignment is read at arrange time, so changing it after addChild
                // still moves children added earlier, whereas Minecraft copies the default cell
                // settings into each child when it is added.
                child.setPosition(x + (int) ((width - child.getWidth()) * defaultCell.xAlignment), y + pos);
                pos += child.getHeight() + spacing;
            } else {
                child.setPosition(x + pos, y + (int) ((height - child.getHeight()) * defaultCell.yAlignment));
                pos += child.getWidth() + spacing;
            }
        }
    }

    /** Moves the layout and its children with it. */
    @Override
    public void setX(int x) {
        int dx = x - this.x;
        this.x = x;
        for (LayoutElement child : children) child.setX(child.getX() + dx);
    }

    @Override
    public void setY(int y) {
        int dy = y - this.y;
        this.y = y;
        for (LayoutElement child : children) child.setY(child.getY() + dy);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
