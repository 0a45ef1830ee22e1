// Stand-in for Spigot's Player (a class here, where Spigot has an interface): a player of the
// stand-in server, whose messages and windows are printed to the console.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean online;
    private boolean op;
    private Player killer;
    private ItemStack cursor;
    private InventoryView openView;

    public Player(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    /**
     * Only ops hold any permission here; Spigot also grants permissions whose declared default is
     * true to everyone.
     */
    public boolean hasPermission(String permission) { return op; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public PlayerInventory getInventory() { return inventory; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }
    public InventoryView getOpenInventory() { return openView; }
    // Every player stands at the world's spawn.
    public Location getLocation() { return new Location(getWorld(), 0, 64, 0); }
    public World getWorld() { return Bukkit.getServer().getWorld("world"); }

    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, inventory, this);
        Bukkit.getServer().printWindow("[" + name + "] window: " + openView.getTitle(), top, 0);
        return openView;
    }

    /** Closes the open window, if any; as in Minecraft, what is on the cursor goes back to the inventory. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        if (cursor != null) inventory.addItem(cursor);
        cursor = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }
}
