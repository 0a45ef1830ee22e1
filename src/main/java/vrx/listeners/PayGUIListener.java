package vrx.listeners;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import vrx.economy;

/**
 * A click on a head in the /pay window asks for an amount; the next chat line pays it through /pay.
 */
public class PayGUIListener implements Listener {
    private final economy plugin;
    // Player waiting to type an amount -> name of the head's owner. Chat arrives off the main thread.
    private final Map<UUID, String> awaitingAmount = new ConcurrentHashMap<>();

    public PayGUIListener(economy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The window is recognised only by its title, so pay_gui_title must not match any other
        // window.
        if (!event.getView().getTitle().equals(plugin.getMessage("pay_gui_title", false))) return;

        // Every click in the window is cancelled, empty slots included, so no head can be taken
        // out.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() != Material.PLAYER_HEAD || !clicked.hasItemMeta()) return;
        OfflinePlayer target = ((SkullMeta) clicked.getItemMeta()).getOwningPlayer();
        // Heads without a named owner are ignored.
        if (target == null || target.getName() == null) return;

        // A second click before typing replaces the earlier target.
        awaitingAmount.put(player.getUniqueId(), target.getName());
        // The window is closed on the next run, not inside the click event.
        Bukkit.getScheduler().runTask(plugin, () -> {
            player.closeInventory();
            player.sendMessage(plugin.getMessage("pay_gui_enter_amount", true, "%player%", target.getName()));
        });
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // remove consumes the entry, so only the very next chat line is read as the amount. That
        // line is cancelled and never shown.
        String targetName = awaitingAmount.remove(event.getPlayer().getUniqueId());
        if (targetName == null) return;

        event.setCancelled(true);
        Player player = event.getPlayer();
        // The amount stays text. /pay parses it.
        String amount = event.getMessage().trim();
        // /pay runs its own checks (blocked, not enough, invalid amount); commands run on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> player.performCommand("pay " + targetName + " " + amount));
    }
}
