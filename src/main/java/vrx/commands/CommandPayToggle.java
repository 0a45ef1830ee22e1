package vrx.commands;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vrx.economy;

/**
 * Switches whether the sender accepts /pay payments, storing the flag in the database.
 */
public class CommandPayToggle implements CommandExecutor {

    private final economy plugin;

    public CommandPayToggle(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessage("no_player", true));
            return true;
        }

        // Zgłaszamy odpytanie i zapis toggle'a do pobocznego procesu
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Read and write happen on the same async task, under the database's lock so that two
            // toggles at once flip twice; the message is based on the state before the flip.
            boolean isBlocked;
            synchronized (plugin.getDatabaseManager()) {
                isBlocked = plugin.getDatabaseManager().isPayBlocked(player.getUniqueId());

                // Odwracamy stan blokady przelewów
                plugin.getDatabaseManager().setPayBlocked(player.getUniqueId(), !isBlocked);
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                // Was not blocked, so payments are now blocked and the "disabled" message is sent.
                if (!isBlocked) {
                    player.sendMessage(plugin.getMessage("paytoggle_disabled", true));
                } else {
                    player.sendMessage(plugin.getMessage("paytoggle_enabled", true));
                }
            });
        });

        return true;
    }
}
