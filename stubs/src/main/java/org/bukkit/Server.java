// Stand-in for a Spigot server: loads a plug-in, keeps players, and runs one console line at a time
// (see the README for the console's lines). Players are those of an offline-mode server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import net.milkbowl.vault.Vault;

public class Server {
    private final File folder;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final World world = new World("world");
    private final File userCache;
    private boolean running = true;

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print("[console] " + message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    /** A server run in folder, printing every line of output to out. */
    public Server(File folder, Consumer<String> out) throws IOException {
        this.folder = folder;
        this.out = out;
        this.userCache = new File(folder, "usercache.txt");
        folder.mkdirs();
        if (userCache.exists()) {
            for (String line : Files.readAllLines(userCache.toPath())) {
                String[] parts = line.split(" ", 2);
                knownNames.put(UUID.fromString(parts[0]), parts[1]);
            }
        }
        Bukkit.setServer(this);
    }

    /** Loads the Vault stand-in, then the plug-in whose plugin.yml the class loader holds, and enables both. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        enable(new Vault(), "Vault");
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        declared.forEach((label, info) -> commands.put(label,
                new PluginCommand(info == null ? "/" + label : String.valueOf(info.get("usage")))));
        enable(plugin, name);
    }

    private void enable(JavaPlugin plugin, String name) {
        plugin.init(name, new File(folder, "plugins/" + name));
        print("[server] Enabling " + name);
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        plugin.setEnabled(true);
        scheduler.drain();
    }

    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            print("[server] Disabling " + plugins.get(i).getName());
            plugins.get(i).setEnabled(false);
        }
        scheduler.drain();
        scheduler.shutdown();
        running = false;
    }

    public boolean isRunning() { return running; }

    public void print(String line) {
        synchronized (out) {
            out.accept(ChatColor.stripColor(line));
        }
    }

    /** Runs one console line, then everything it set going that is due now. */
    public void run(String line) {
        String[] words = line.trim().split(" ");
        if (words[0].isEmpty() || words[0].startsWith("#")) return;
        try {
            if (words[0].startsWith("@") && words.length > 1) {
                playerAction(words[0].substring(1), words, line.stripLeading());
            } else if (words[0].equals("op") && words.length == 2) {
                join(words[1], false).setOp(true);
            } else if (words[0].equals("tick") && words.length == 2) {
                scheduler.tick(Long.parseLong(words[1]));
            } else if (words[0].equals("stop")) {
                stop();
            } else {
                dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("[server] " + e);
            e.printStackTrace();
        }
        scheduler.drain();
    }

    private void playerAction(String name, String[] words, String line) {
        if (words[1].equals("quit")) {
            Player player = getPlayerExact(name);
            if (player != null) quit(player);
            return;
        }
        Player player = join(name, true);
        String rest = line.substring(line.indexOf(' ') + 1);
        switch (words[1]) {
            case "join" -> { }
            case "tab" -> print("[tab] " + String.join(", ", tabComplete(player, rest.substring(4).replaceFirst("^/", ""))));
            case "hold" -> {
                Material material = Material.matchMaterial(words[2]);
                if (material == null) print("[server] Unknown material " + words[2]);
                else player.getInventory().setItemInMainHand(
                        new ItemStack(material, words.length > 3 ? Integer.parseInt(words[3]) : 1));
            }
            case "select" -> player.getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "click" -> click(player, Integer.parseInt(words[2]), rest);
            case "close" -> player.closeInventory();
            case "use" -> {
                ItemStack hand = player.getInventory().getItemInMainHand();
                pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, hand.getType().isAir() ? null : hand));
            }
            case "chat" -> {
                String message = rest.substring(5);
                scheduler.runTaskAsynchronously(null, () -> {
                    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) print("<" + player.getName() + "> " + event.getMessage());
                });
            }
            case "kill" -> {
                Player victim = getPlayerExact(words[2]);
                if (victim == null) {
                    print("[server] " + words[2] + " is not online");
                    return;
                }
                victim.setKiller(player);
                pluginManager.callEvent(new PlayerDeathEvent(victim));
                print("[broadcast] " + victim.getName() + " was slain by " + player.getName());
            }
            case "inv" -> printInventory(player);
            default -> {
                if (words[1].startsWith("/")) dispatchCommand(player, rest.substring(1));
                else print("[server] Unknown action " + words[1]);
            }
        }
    }

    private Player join(String name, boolean online) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = players.computeIfAbsent(id, key -> new Player(name, id));
        if (!knownNames.containsKey(id)) {
            knownNames.put(id, name);
            try {
                Files.writeString(userCache.toPath(), id + " " + name + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                print("[server] Could not save " + userCache + ": " + e);
            }
        }
        if (online && !player.isOnline()) {
            player.setOnline(true);
            print("[server] " + name + " joined");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            // A join settles before the player can act, as it does long before anyone types on a real server.
            scheduler.drain();
        }
        return player;
    }

    private void quit(Player player) {
        player.closeInventory();
        player.setOnline(false);
        print("[server] " + player.getName() + " left");
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    private void click(Player player, int rawSlot, String options) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print("[server] " + player.getName() + " has no window open");
            return;
        }
        int topSize = view.getTopInventory().getSize();
        Inventory clicked = rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
        int slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
        boolean right = options.contains(" right");
        ClickType type = options.contains(" double") ? ClickType.DOUBLE_CLICK : options.contains(" shift")
                ? (right ? ClickType.SHIFT_RIGHT : ClickType.SHIFT_LEFT) : right ? ClickType.RIGHT : ClickType.LEFT;
        InventoryClickEvent event = new InventoryClickEvent(view, clicked, slot, type);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        ItemStack cursor = player.getItemOnCursor();
        // Every click other than a double click only swaps the cursor with the slot, where
        // Minecraft merges like stacks on a left click, splits a stack on a right click and moves
        // it to the other inventory on a shift click.
        if (type != ClickType.DOUBLE_CLICK) {
            player.setItemOnCursor(clicked.getItem(slot));
            clicked.setItem(slot, cursor);
            return;
        }
        // As in Minecraft, a double click gathers items like the cursor's onto it, from the window first
        // (alike here: the same type, neither with meta).
        for (Inventory from : List.of(view.getTopInventory(), view.getBottomInventory())) {
            // Stacks are capped at 64 whatever the material, where Minecraft caps each at that
            // material's own maximum, such as 16 for ender pearls.
            for (int i = 0; cursor != null && i < from.getSize() && cursor.getAmount() < 64; i++) {
                ItemStack item = from.getItem(i);
                if (item == null || item.getType() != cursor.getType() || item.hasItemMeta() || cursor.hasItemMeta()) continue;
                int moved = Math.min(item.getAmount(), 64 - cursor.getAmount());
                cursor.setAmount(cursor.getAmount() + moved);
                item.setAmount(item.getAmount() - moved);
            }
        }
    }

    public void printWindow(String header, Inventory inventory, int offset) {
        print(header);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) print("  " + (slot + offset) + ": " + item);
        }
    }

    private void printInventory(Player player) {
        InventoryView view = player.getOpenInventory();
        int offset = 0;
        if (view != null) {
            printWindow("[" + player.getName() + "] window: " + view.getTitle(), view.getTopInventory(), 0);
            offset = view.getTopInventory().getSize();
        }
        if (player.getItemOnCursor() != null) print("  cursor: " + player.getItemOnCursor());
        printWindow("[" + player.getName() + "] inventory (held slot " + player.getInventory().getHeldItemSlot() + "):",
                player.getInventory(), offset);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        // Only labels declared in plugin.yml are found here, with no aliases and no plug-in
        // prefix.
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // Returns whatever execute returns, so false when the executor refuses, where Spigot
        // returns true for any command it finds.
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private List<String> tabComplete(CommandSender sender, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || parts.length == 1) return List.of();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        for (Player player : getOnlinePlayers()) {
            // Picks the first online player in join order whose name starts with the text, where
            // Spigot picks the match whose name length is closest.
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) return player;
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        Player known = players.get(id);
        return known != null && known.isOnline() ? known : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player known = players.get(id);
        return known != null ? known : new Offline(id, knownNames.get(id));
    }

    public int broadcastMessage(String message) {
        // Prints the message once to the console instead of sending it to each online player.
        print("[broadcast] " + message);
        return getOnlinePlayers().size();
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        public boolean isOnline() { return false; }
    }
}
