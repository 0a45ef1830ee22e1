// Stand-in for the Vault plug-in: loaded so that economies see Vault and register their provider; it does nothing itself.
package net.milkbowl.vault;

import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {
}
