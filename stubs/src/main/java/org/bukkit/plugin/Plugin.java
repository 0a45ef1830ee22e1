// Stand-in for Spigot's Plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
