// Stand-in for Spigot's OfflinePlayer.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
}
