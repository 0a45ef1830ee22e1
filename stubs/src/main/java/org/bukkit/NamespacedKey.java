// Stand-in for Spigot's NamespacedKey: a plug-in's name (lower case) and a key.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Spigot, no check of the allowed characters is made here.
 */
public record NamespacedKey(String namespace, String key) implements Serializable {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
