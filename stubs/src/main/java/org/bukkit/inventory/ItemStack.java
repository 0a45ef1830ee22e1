// Stand-in for Spigot's ItemStack: a material, an amount and a copy-on-read meta; serializable, so
// BukkitObjectOutputStream can store it whole.
package org.bukkit.inventory;

import java.io.Serializable;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Serializable, Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        // Every type gets fresh meta here, air included, where Spigot gives null for air.
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        // Always true, where Spigot returns false for meta that does not fit the material.
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** As the console prints it: TYPE xN "display name" | lore | lore. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type + " x" + amount);
        if (meta != null && meta.hasDisplayName()) text.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta != null && meta.hasLore()) meta.getLore().forEach(line -> text.append(" | ").append(line));
        return text.toString();
    }
}
