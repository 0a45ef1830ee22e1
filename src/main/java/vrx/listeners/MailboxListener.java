package vrx.listeners;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import vrx.economy;

/**
 * On join, refreshes the stored name, loads the balance into the cache and delivers stored offline
 * messages.
 */
public class MailboxListener implements Listener {
    private final economy plugin;

    public MailboxListener(economy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Update player name in DB
            plugin.getDatabaseManager().updatePlayerName(uuid, name);

            // Pre-warm balance cache
            double currentBalance = plugin.getBalance(player);
            // The cache is written from the async thread, so the cache type must tolerate access
            // from other threads; a balance set since the join is newer and stays.
            plugin.getBalanceCache().putIfAbsent(uuid, currentBalance);

            List<String> messages = plugin.getDatabaseManager().getOfflineMessages(uuid);
            if (!messages.isEmpty()) {
                // Messages are cleared before they are shown; if the player leaves in between,
                // those messages are not delivered.
                plugin.getDatabaseManager().clearOfflineMessages(uuid);

                // Switch back to main thread to send messages
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(plugin.getMessage("mailbox_header", false));
                    for (String msg : messages) {
                        player.sendMessage(plugin.getMessage("prefix", false) + msg);
                    }
                });
            }
        });
    }
}
