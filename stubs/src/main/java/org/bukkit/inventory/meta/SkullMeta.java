// Stand-in for Spigot's SkullMeta: the head's owner, kept by UUID.
package org.bukkit.inventory.meta;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private UUID owner;

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getUniqueId();
        return true;
    }

    public OfflinePlayer getOwningPlayer() {
        return owner == null ? null : Bukkit.getOfflinePlayer(owner);
    }
}
