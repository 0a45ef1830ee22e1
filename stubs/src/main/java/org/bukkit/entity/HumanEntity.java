// Stand-in for Spigot's HumanEntity: who clicks and closes windows (the plug-in calls them as Player).
package org.bukkit.entity;

public interface HumanEntity {
}
