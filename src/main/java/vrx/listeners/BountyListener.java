/*
 * On a player death, pays any bounty on the victim to the killer, when bounties are enabled in
 * config (they are by default). The bounty is read and zeroed on an async task under the database
 * manager's lock. The payout, broadcast and log line then follow on the main thread.
 */
package vrx.listeners;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

import vrx.economy;

/**
 * Pays a player's bounty to the player who killed them, then clears it.
 */
public class BountyListener implements Listener {
    private final economy plugin;

    public BountyListener(economy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.getConfig().getBoolean("bounties.enabled", true)) return;

        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // Deaths without a player killer and self-kills pay nothing and leave the bounty in place.
        if (killer == null || killer.getUniqueId().equals(victim.getUniqueId())) return;

        UUID victimId = victim.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            double bounty;
            // Read and cleared under the database's lock, like /bounty add's read and write.
            synchronized (plugin.getDatabaseManager()) {
                bounty = plugin.getDatabaseManager().getBounty(victimId);
                // Zeroing inside the same lock means two claims on one victim cannot both read the
                // amount; the second one reads 0.
                if (bounty > 0) plugin.getDatabaseManager().setBounty(victimId, 0);
            }
            // A missing player row reads as 0, so victims without a bounty stop here.
            if (bounty <= 0) return;

            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.addBalance(killer, bounty);
                Bukkit.broadcastMessage(plugin.getMessage("bounty_claimed", false,
                        "%killer%", killer.getName(),
                        "%player%", victim.getName(),
                        "%amount%", plugin.formatCurrency(bounty)));
                plugin.getTransactionLogger().log("BOUNTY", killer.getName() + " claimed the bounty of " + bounty + " on " + victim.getName());
            });
        });
    }
}
