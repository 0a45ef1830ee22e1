// Stand-in for Spigot's Event; the cancelled flag of Cancellable events is kept here.
package org.bukkit.event;

public abstract class Event {
    /**
     * Every event carries the flag here, where Spigot keeps it only on Cancellable ones.
     */
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
