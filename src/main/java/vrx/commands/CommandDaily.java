/*
 * Gives a player a configurable daily reward at most once per 24 hours. The last-claim time is
 * read on an async task, the cooldown is judged and the money paid on the main thread, and the new
 * time is saved on another async task. The pendingClaims set holds a player's UUID from the start
 * of a claim until the cooldown check fails or the timestamp write finishes. Repeated commands in
 * that window are ignored.
 */
package vrx.commands;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vrx.economy;

public class CommandDaily implements CommandExecutor {

    private final economy plugin;
    /**
     * A concurrent set, because it is touched both from the main thread and from async tasks.
     */
    private final Set<UUID> pendingClaims = ConcurrentHashMap.newKeySet();

    public CommandDaily(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessage("no_player", true));
            return true;
        }

        if (!plugin.getConfig().getBoolean("daily_rewards.enabled", true)) {
            player.sendMessage(plugin.getMessage("daily_disabled", true));
            return true;
        }

        UUID uuid = player.getUniqueId();
        // add returns false while a claim is already in progress, and the command then returns
        // silently with no message.
        if (!pendingClaims.add(uuid)) {
            return true;
        }

        // Zgłaszamy natychmiastowe odpytanie o czas do pobocznego wątku
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            long lastDaily = plugin.getDatabaseManager().getLastDaily(player.getUniqueId());
            long currentTime = System.currentTimeMillis();
            long cooldown = 86400000L; // 24 godziny w milisekundach

            // Evaluacja na głównym wątku (żeby poprawnie pokazać błąd lub przyznać nagrodę)
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Worked example: a last claim 20 hours ago gives 72,000,000 ms elapsed, which is
                // under 86,400,000, so the player is told 14,400,000 ms (4 hours) remain.
                if ((currentTime - lastDaily) < cooldown) {
                    pendingClaims.remove(uuid);
                    long timeLeft = cooldown - (currentTime - lastDaily);
                    player.sendMessage(plugin.getMessage("daily_cooldown", true, "%time%", plugin.formatTime(timeLeft)));
                } else {
                    double reward = plugin.getConfig().getDouble("daily_rewards.amount", 50.0);

                    plugin.addBalance(player, reward);

                    // Aktualizujemy stan czasowy cooldownu w tle
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        try {
                            plugin.getDatabaseManager().setLastDaily(player.getUniqueId(), currentTime);
                        } finally {
                            pendingClaims.remove(uuid);
                        }
                    });

                    player.sendMessage(plugin.getMessage("daily_success", true, "%amount%", plugin.formatCurrency(reward)));
                    plugin.getTransactionLogger().log("DAILY", player.getName() + " claimed their daily reward of " + reward);
                }
            });
        });

        return true;
    }
}
