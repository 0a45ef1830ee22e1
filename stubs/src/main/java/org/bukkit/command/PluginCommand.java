// Stand-in for Spigot's PluginCommand: a plugin.yml command, run through its executor; when the
// executor returns false the usage line is sent, and tab completion falls back to online names.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage) {
        super(usage);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Spigot, this stub checks no command permission before running the executor.
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(getUsage().replace("<command>", label));
            return false;
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = source == null ? null : source.onTabComplete(sender, this, alias, args);
        if (result != null) return result;
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(args[args.length - 1].toLowerCase())) names.add(player.getName());
        }
        return names;
    }
}
