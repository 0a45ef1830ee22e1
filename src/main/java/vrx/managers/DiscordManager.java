/*
 * Announces an auction sale to a Discord webhook when the feature is enabled and the price reaches
 * discord.min_price. The message text comes from the message file with colour codes stripped, is
 * escaped into a JSON body, and is sent as an HTTP POST on an async task through one shared
 * HttpClient.
 */
package vrx.managers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

import vrx.economy;

/**
 * Posts high-value auction sales to the Discord webhook set in config.yml.
 */
public class DiscordManager {
    private final economy plugin;
    private final HttpClient client = HttpClient.newHttpClient();

    public DiscordManager(economy plugin) {
        this.plugin = plugin;
    }

    public void sendHighValueAuction(String seller, String buyer, double price) {
        FileConfiguration config = plugin.getConfig();
        // The threshold is inclusive: with a minimum of 1000, a sale at 1000 is posted and a sale
        // at 999 is not.
        if (!config.getBoolean("discord.enabled", false) || price < config.getDouble("discord.min_price", 10000.0)) return;

        String url = config.getString("discord.webhook_url", "");
        String text = ChatColor.stripColor(plugin.getMessage("discord_high_value_auction", false,
                "%seller%", seller, "%buyer%", buyer, "%price%", plugin.formatCurrency(price)));
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again.
        String json = "{\"content\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";

        // The HTTP call runs off the main thread; a failed post is only logged.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // URI.create throws on a malformed or empty URL, and that is caught below and
                // logged.
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json))
                        .build();
                int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                // Any status from 300 up is logged as a warning, while 2xx answers pass without a
                // message.
                if (status >= 300) plugin.getLogger().warning("Discord webhook answered " + status);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not post to the Discord webhook: " + e);
            }
        });
    }
}
