// Stand-in for Spigot's BukkitTask.
package org.bukkit.scheduler;

/**
 * Spigot's declares cancel() and getTaskId(); this has neither.
 */
public interface BukkitTask {
}
