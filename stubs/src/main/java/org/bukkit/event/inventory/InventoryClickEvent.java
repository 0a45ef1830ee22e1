// Stand-in for Spigot's InventoryClickEvent: a left or right click, with or without shift, or a double
// click, on a slot.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Reports a click on one slot; unlike Spigot's, it carries no raw slot, cursor or inventory
 * action.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Inventory clicked;
    private final int slot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, ClickType click) {
        this.view = view;
        this.clicked = clicked;
        this.slot = slot;
        this.click = click;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Inventory getClickedInventory() { return clicked; }
    public int getSlot() { return slot; }
    public ItemStack getCurrentItem() { return clicked.getItem(slot); }
    public ClickType getClick() { return click; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
}
