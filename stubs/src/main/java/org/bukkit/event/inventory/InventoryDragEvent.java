// Stand-in for Spigot's InventoryDragEvent (the console has no drag, so it is never fired).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;

    public InventoryDragEvent(InventoryView view) {
        this.view = view;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
}
