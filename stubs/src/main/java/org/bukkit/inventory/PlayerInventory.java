// Stand-in for Spigot's PlayerInventory: 36 slots, the hotbar (0-8) first, one of them held.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() {
        // Spigot's has 41 slots, with armour and off-hand; this has 36.
        super(36, "Inventory");
    }

    public int getHeldItemSlot() { return heldSlot; }
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
}
