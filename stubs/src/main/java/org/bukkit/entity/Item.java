// Stand-in for Spigot's Item (a record here): an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public record Item(ItemStack getItemStack, Location getLocation) {
}
