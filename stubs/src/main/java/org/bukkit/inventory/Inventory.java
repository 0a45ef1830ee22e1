// Stand-in for Spigot's Inventory (a class here): items by slot, and the window title it was made with.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] items;
    final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }

    /** The item in a slot, or null where it is empty (a stack used up to 0 counts as empty). */
    public ItemStack getItem(int slot) {
        ItemStack item = items[slot];
        return item == null || item.getAmount() <= 0 || item.getType().isAir() ? null : item;
    }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    public int firstEmpty() {
        for (int slot = 0; slot < items.length; slot++) {
            if (getItem(slot) == null) return slot;
        }
        return -1;
    }

    /** Puts each item into the first empty slot; what finds no room is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int slot = firstEmpty();
            if (slot == -1) leftover.put(i, add[i]);
            else items[slot] = add[i];
        }
        return leftover;
    }
}
