// Stand-in for Spigot's InventoryHolder: what owns a window (the plug-in passes none).
package org.bukkit.inventory;

/**
 * Spigot's declares getInventory(); this has none.
 */
public interface InventoryHolder {
}
