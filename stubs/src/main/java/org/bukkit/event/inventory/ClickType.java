// Stand-in for Spigot's ClickType: the clicks the console can make.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, DOUBLE_CLICK;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
    public boolean isLeftClick() { return !isRightClick(); }
}
