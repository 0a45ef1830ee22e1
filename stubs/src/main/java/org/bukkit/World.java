// Stand-in for Spigot's World (a class here): the one world of the stand-in server, where dropped
// items are printed, as `[world] DIAMOND x3 dropped at 0, 64, 0`.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /**
     * Spigot scatters a natural drop slightly; here it lands exactly at location.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print(String.format("[%s] %s dropped at %.0f, %.0f, %.0f", name, item,
                location.getX(), location.getY(), location.getZ()));
        return new Item(item, location);
    }
}
