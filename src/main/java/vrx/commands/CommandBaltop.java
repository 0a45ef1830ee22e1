/*
 * Shows the richest players to whoever runs the command. The header goes out at once, and the
 * top-ten balance query runs on an async task. The listing is then sent from a follow-up task on
 * the main thread, so the command returns before any rows arrive.
 */
package vrx.commands;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import vrx.economy;

public class CommandBaltop implements CommandExecutor {

    private final economy plugin;

    public CommandBaltop(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Wysyłamy nagłówek od razu i zgłaszamy zadanie do wątku pobocznego (Async)
        sender.sendMessage(plugin.getMessage("baltop_header", false));

        // The lambda captures sender, so the reply still reaches them after onCommand has already
        // returned true.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Map<UUID, Double> topPlayers = plugin.getDatabaseManager().getTopBalances(10);

            // Po pobraniu danych wracamy do głównego wątku gry by wyświetlić wiadomości
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (topPlayers.isEmpty()) {
                    sender.sendMessage(plugin.getMessage("baltop_empty", true));
                    return;
                }

                // Ranks start at 1 and follow the map's iteration order, e.g. the third entry read
                // is shown as rank 3.
                int rank = 1;
                for (Map.Entry<UUID, Double> entry : topPlayers.entrySet()) {
                    String name = plugin.getDatabaseManager().getNameFromUUID(entry.getKey());
                    if (name == null) name = "Unknown";

                    sender.sendMessage(plugin.getMessage("baltop_format", false,
                            "%rank%", String.valueOf(rank),
                            "%player%", name,
                            "%balance%", plugin.formatCurrency(entry.getValue())
                    ));
                    rank++;
                }
            });
        });

        return true;
    }
}
