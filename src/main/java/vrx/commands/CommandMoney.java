/*
 * Shows a balance: the sender's own with no arguments, or a named player's otherwise. A named
 * player is resolved on the calling thread, then the balance is read on an async task and the
 * reply is sent from the main thread. Tab completion lists online player names that start with the
 * typed prefix.
 */
package vrx.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import vrx.economy;

/**
 * Shows the sender's balance, or another player's with a name.
 */
public class CommandMoney implements CommandExecutor, TabCompleter {

    private final economy plugin;

    public CommandMoney(economy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the own-balance form needs a player sender; the console can still look up other
        // players.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.getMessage("no_player", true));
                return true;
            }
            player.sendMessage(plugin.getMessage("balance_self", true, "%balance%", plugin.formatCurrency(plugin.getBalance(player))));
            return true;
        }

        // Arguments after the first are ignored, and a name that cannot be resolved stops here
        // with player_not_found.
        OfflinePlayer target = plugin.getOfflinePlayerFast(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getMessage("player_not_found", true, "%player%", args[0]));
            return true;
        }

        // An offline balance is read from the database, so it is fetched off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            double balance = plugin.getBalance(target);
            // getName can be null when the server knows no name for the player, so the typed
            // argument is shown instead.
            String name = target.getName() != null ? target.getName() : args[0];
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(plugin.getMessage("balance_other", true,
                    "%player%", name, "%balance%", plugin.formatCurrency(balance))));
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Both sides are lowercased, so al matches Alice.
                if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) completions.add(p.getName());
            }
        }
        return completions;
    }
}
