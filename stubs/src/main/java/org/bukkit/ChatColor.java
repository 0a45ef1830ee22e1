// Stand-in for Spigot's ChatColor: the colours the plug-in names, codes handled by bungeecord-chat.
package org.bukkit;

public enum ChatColor {
    DARK_GRAY('8'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, text);
    }

    public static String stripColor(String text) {
        return net.md_5.bungee.api.ChatColor.stripColor(text);
    }
}
