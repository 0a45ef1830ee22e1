/*
 * Runs as the plugin's main class: on enable it loads config.yml, messages.yml, prices.yml and
 * current_prices.yml, connects the database, registers listeners and commands, registers a Vault
 * Economy provider and starts an hourly task that moves price multipliers back toward 1.0.
 * Balances are read from an in-memory cache for cached players, then from writes still in flight,
 * then from the database. Every change goes through setBalance, which updates the cache and queues
 * an async database write. Commands and listeners reach the shared managers, price configs,
 * balance cache and per-player auction state through the getters here, format chat text with
 * getMessage, and open the auction GUI built by openAuctionHouse.
 */
package vrx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.commands.CommandAh;
import vrx.commands.CommandBaltop;
import vrx.commands.CommandBounty;
import vrx.commands.CommandDaily;
import vrx.commands.CommandEco;
import vrx.commands.CommandMoney;
import vrx.commands.CommandPay;
import vrx.commands.CommandPayToggle;
import vrx.commands.CommandSellHand;
import vrx.commands.CommandWithdraw;
import vrx.listeners.AuctionHouseListener;
import vrx.listeners.BanknoteListener;
import vrx.listeners.BountyListener;
import vrx.listeners.MailboxListener;
import vrx.listeners.PayGUIListener;
import vrx.managers.DatabaseManager;
import vrx.managers.DiscordManager;
import vrx.managers.TradeManager;
import vrx.utils.AHState;
import vrx.utils.AuctionItem;
import vrx.utils.TransactionLogger;
import vrx.utils.VaultProvider;

/**
 * Implements Listener so that onPlayerQuit can be registered on this same instance in onEnable.
 */
public final class economy extends JavaPlugin implements Listener {
    /**
     * Filled by loadConfigValues; formatCurrency uses the singular only for exactly 1.0 and the
     * plural for every other amount.
     */
    private String currencyName, currencySymbol, currencySingular, currencyPlural;
    /**
     * Passed to the database as the fallback balance for an account that has no row.
     */
    private double startingBalance;
    private DatabaseManager dbManager;
    private TransactionLogger transactionLogger;
    private DiscordManager discordManager; 
    private File messagesFile;
    private FileConfiguration messagesConfig;
    
    private File pricesFile;
    private FileConfiguration pricesConfig;
    private File currentPricesFile;
    private FileConfiguration currentPricesConfig;
    
    /**
     * Holds balances of online players and of anyone already cached; in this class only setBalance
     * fills it, getBalance never does, and entries are dropped on quit.
     */
    private final Map<UUID, Double> balanceCache = new ConcurrentHashMap<>();
    // Balances handed to a database write that has not finished yet.
    private final Map<UUID, Double> pendingBalances = new ConcurrentHashMap<>();
    /**
     * Per-player auction page, category and sort, created on demand by getAHState and dropped on
     * quit, so a rejoining player starts from a fresh AHState.
     */
    private final Map<UUID, AHState> ahStates = new ConcurrentHashMap<>();
    /**
     * Matches "&#" followed by exactly six hex digits, with the digits captured in group 1.
     */
    private final Pattern hexPattern = Pattern.compile("&#([A-Fa-f0-9]{6})");

    @Override
    public void onEnable() {
        // Adds any keys from the bundled config.yml that the data-folder copy lacks, and writes
        // them back before any value is read.
        getConfig().options().copyDefaults(true);
        saveConfig();
        loadConfigValues();
        
        createMessagesConfig();
        createPricesConfig();
        createCurrentPricesConfig();
        
        // The database connects after the YAML files are loaded and before any listener or command
        // is built, so all of them receive a plugin whose manager fields are already set.
        dbManager = new DatabaseManager(this);
        dbManager.connect();
        
        transactionLogger = new TransactionLogger(this);
        discordManager = new DiscordManager(this);
        
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new BanknoteListener(this), this);
        getServer().getPluginManager().registerEvents(new MailboxListener(this), this);
        getServer().getPluginManager().registerEvents(new AuctionHouseListener(this), this);
        getServer().getPluginManager().registerEvents(new BountyListener(this), this);
        getServer().getPluginManager().registerEvents(new PayGUIListener(this), this);
        
        CommandMoney cmdMoney = new CommandMoney(this);
        // getCommand returns null for a command not declared in plugin.yml, so every name used
        // here must be declared there.
        getCommand("money").setExecutor(cmdMoney);
        getCommand("money").setTabCompleter(cmdMoney);
        
        CommandPay cmdPay = new CommandPay(this);
        getCommand("pay").setExecutor(cmdPay);
        getCommand("pay").setTabCompleter(cmdPay);
        
        getCommand("paytoggle").setExecutor(new CommandPayToggle(this));
        
        CommandWithdraw cmdWithdraw = new CommandWithdraw(this);
        getCommand("withdraw").setExecutor(cmdWithdraw);
        getCommand("withdraw").setTabCompleter(cmdWithdraw);
        
        getCommand("daily").setExecutor(new CommandDaily(this));
        getCommand("sellhand").setExecutor(new CommandSellHand(this));
        getCommand("baltop").setExecutor(new CommandBaltop(this));
        
        CommandAh cmdAh = new CommandAh(this);
        getCommand("ah").setExecutor(cmdAh);
        getCommand("ah").setTabCompleter(cmdAh);
        
        CommandEco cmdEco = new CommandEco(this);
        getCommand("eco").setExecutor(cmdEco);
        getCommand("eco").setTabCompleter(cmdEco);
        
        CommandBounty cmdBounty = new CommandBounty(this);
        getCommand("bounty").setExecutor(cmdBounty);
        getCommand("bounty").setTabCompleter(cmdBounty);
        
        TradeManager tradeManager = new TradeManager(this);
        getCommand("trade").setExecutor(tradeManager);
        // One TradeManager instance serves as both the trade command executor and an event
        // listener, so both roles share its state.
        getServer().getPluginManager().registerEvents(tradeManager, this);
        
        // Registered only when Vault is loaded; Highest priority makes this provider win over
        // lower-priority Economy registrations when the services manager is queried.
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            getServer().getServicesManager().register(Economy.class, new VaultProvider(this), this, ServicePriority.Highest);
        }
        
        startPriceRecoveryTask();
    }

    @Override
    public void onDisable() {
        // dbManager is still null if onEnable stopped before creating it.
        if (dbManager != null) dbManager.disconnect();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Only the in-memory copies are dropped; a balance still waiting in pendingBalances stays
        // readable until its write finishes.
        balanceCache.remove(uuid);
        ahStates.remove(uuid);
    }

    public TransactionLogger getTransactionLogger() { return transactionLogger; }
    public DatabaseManager getDatabaseManager() { return dbManager; }
    public DiscordManager getDiscordManager() { return discordManager; }
    public double getStartingBalance() { return startingBalance; }
    public Map<UUID, Double> getBalanceCache() { return balanceCache; }
    /**
     * computeIfAbsent hands back the same AHState object each time, so callers change page,
     * category or sort on it directly.
     */
    public AHState getAHState(UUID uuid) { return ahStates.computeIfAbsent(uuid, k -> new AHState()); }
    public FileConfiguration getPricesConfig() { return pricesConfig; }
    public FileConfiguration getCurrentPricesConfig() { return currentPricesConfig; }

    /**
     * Follows the same order as onEnable: the old connection closes first, then configuration and
     * files are reread, then a fresh DatabaseManager connects. The balance cache, pending writes,
     * auction states, listeners, commands, transaction logger and recovery task are left as they
     * are.
     */
    public void reloadEconomy() {
        if (dbManager != null) dbManager.disconnect();
        reloadConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        loadConfigValues();
        createMessagesConfig();
        createPricesConfig();
        createCurrentPricesConfig();
        dbManager = new DatabaseManager(this);
        dbManager.connect();
        discordManager = new DiscordManager(this);
    }

    private void loadConfigValues() {
        currencyName = getConfig().getString("currency.name", "Dollar");
        currencySymbol = getConfig().getString("currency.symbol", "$");
        currencySingular = getConfig().getString("currency.singular", "Dollar");
        currencyPlural = getConfig().getString("currency.plural", "Dollars");
        // Each key has a default, so a missing key falls back to a value instead of null or 0.
        startingBalance = getConfig().getDouble("currency.starting_balance", 100.0);
    }

    private void createMessagesConfig() {
        messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            messagesFile.getParentFile().mkdirs();
            // The bundled file is copied only on the first run; on later runs missing keys are
            // merged in below instead of the file being overwritten.
            saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        InputStream defConfigStream = getResource("messages.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
            messagesConfig.setDefaults(defConfig);
            // copyDefaults plus save writes keys added to the bundled messages.yml into an
            // existing file while keeping values the server owner edited.
            messagesConfig.options().copyDefaults(true);
            try { messagesConfig.save(messagesFile); } catch (IOException e) { getLogger().warning("Could not save messages.yml: " + e.getMessage()); }
        }
    }
    
    private void createPricesConfig() {
        pricesFile = new File(getDataFolder(), "prices.yml");
        if (!pricesFile.exists()) {
            pricesFile.getParentFile().mkdirs();
            saveResource("prices.yml", false);
        }
        pricesConfig = YamlConfiguration.loadConfiguration(pricesFile);
        
        boolean needsSaving = false;
        InputStream defConfigStream = getResource("prices.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
            pricesConfig.setDefaults(defConfig);
            pricesConfig.options().copyDefaults(true);
            // Set whenever a bundled prices.yml exists, so in that case the file is rewritten on
            // every load.
            needsSaving = true;
        }

        // Gives each item material that has no entry a price of 0.0, so the file lists every item
        // type; air is skipped.
        for (Material mat : Material.values()) {
            if (mat.isItem() && !mat.isAir() && !pricesConfig.contains(mat.name())) {
                pricesConfig.set(mat.name(), 0.0);
                needsSaving = true;
            }
        }
        
        if (needsSaving) {
            try { pricesConfig.save(pricesFile); } catch (IOException e) { getLogger().warning("Could not save prices.yml: " + e.getMessage()); }
        }
    }
    
    private void createCurrentPricesConfig() {
        currentPricesFile = new File(getDataFolder(), "current_prices.yml");
        if (!currentPricesFile.exists()) {
            currentPricesFile.getParentFile().mkdirs();
            // Starts as an empty file; this class adds no keys to it, and the recovery task only
            // raises multipliers for keys already present.
            try { currentPricesFile.createNewFile(); } catch (IOException e) { getLogger().warning("Could not create current_prices.yml: " + e.getMessage()); }
        }
        currentPricesConfig = YamlConfiguration.loadConfiguration(currentPricesFile);
    }
    
    public void saveCurrentPrices() {
        try { currentPricesConfig.save(currentPricesFile); } catch (IOException e) { getLogger().warning("Could not save current_prices.yml: " + e.getMessage()); }
    }

    private void startPriceRecoveryTask() {
        // 72000 ticks at 20 ticks per second is one hour, used for both the first delay and the
        // period. The settings are reread on each run, so config edits apply without a restart.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            if (!getConfig().getBoolean("dynamic_pricing.enabled", true)) return;
            double recoveryRate = getConfig().getDouble("dynamic_pricing.recovery_per_hour", 0.05);
            
            boolean changed = false;
            for (String key : currentPricesConfig.getKeys(false)) {
                double currentMultiplier = currentPricesConfig.getDouble(key);
                // Only multipliers below 1.0 recover: 0.92 with rate 0.05 becomes 0.97, the next
                // hour 1.02 is capped to 1.0, and after that the key is left alone. Values at or
                // above 1.0 are never changed here.
                if (currentMultiplier < 1.0) {
                    currentMultiplier += recoveryRate;
                    if (currentMultiplier > 1.0) currentMultiplier = 1.0;
                    currentPricesConfig.set(key, currentMultiplier);
                    changed = true;
                }
            }
            // The file is written only when at least one multiplier moved.
            if (changed) saveCurrentPrices();
        }, 72000L, 72000L); // Runs every 1 hour
    }

    /**
     * Hex codes are turned into BungeeCord ChatColor strings first, then the remaining & codes are
     * translated; a null message gives an empty string, so callers can concatenate the result
     * directly.
     */
    public String translateColors(String message) {
        if (message == null) return "";
        Matcher matcher = hexPattern.matcher(message);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // For example "&#FF0000Hi" becomes the hex color for FF0000 followed by "Hi".
            matcher.appendReplacement(buffer, ChatColor.of("#" + matcher.group(1)).toString());
        }
        return ChatColor.translateAlternateColorCodes('&', matcher.appendTail(buffer).toString());
    }

    public String getMessage(String path, boolean usePrefix, String... replacements) {
        String prefix = usePrefix ? messagesConfig.getString("prefix", "&#FFAA00[&eVRX&#FFAA00] &7") : "";
        String message = messagesConfig.getString(path, "&cMessage not found: " + path);
        String fullMessage = prefix + message;
        // Replacements are read as placeholder and value pairs: ("%amount%", "5") replaces every
        // %amount% with 5, and an unpaired last element is ignored. The prefix is joined first, so
        // placeholders inside it are replaced too, and colors are translated afterwards, so &
        // codes inside values also take effect.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) fullMessage = fullMessage.replace(replacements[i], replacements[i+1]);
        }
        return translateColors(fullMessage);
    }

    /**
     * Tries an online player with the exact name first, then a UUID stored in the database; an
     * unknown name returns null rather than a new OfflinePlayer. The database lookup runs on the
     * calling thread.
     */
    public OfflinePlayer getOfflinePlayerFast(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        UUID uuid = dbManager.getUUIDFromName(name);
        if (uuid != null) return Bukkit.getOfflinePlayer(uuid);
        return null;
    }

    public double getBalance(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        // The cache holds balances only for online players or for players already cached; anyone
        // else is read from a write still pending, or else from the database, which returns the
        // starting balance for an account with no row.
        if (balanceCache.containsKey(uuid)) return balanceCache.get(uuid);
        Double pending = pendingBalances.get(uuid);
        if (pending != null) return pending;
        return dbManager.getBalance(uuid, startingBalance);
    }

    public void setBalance(OfflinePlayer player, double amount) {
        // Negative amounts are clamped to 0, so removing more than an account holds leaves it
        // empty rather than in debt.
        if (amount < 0) amount = 0;
        UUID uuid = player.getUniqueId();
        // An offline player is cached only if already present, which keeps the cache to online
        // players plus earlier entries.
        if (player.isOnline() || balanceCache.containsKey(uuid)) balanceCache.put(uuid, amount);
        // Recorded before the write is scheduled, so getBalance sees the new value at once, even
        // for offline players.
        pendingBalances.put(uuid, amount);
        // The database write runs async and stores the newest balance, which stays readable until it
        // is stored, so writes that run out of order never store an older one and no read misses it.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // Locking on the map object makes the write tasks run one at a time. If balances of 50
            // and then 70 are set before either task runs, the first task stores 70 and removes
            // it, and the second finds nothing and returns.
            synchronized (pendingBalances) {
                Double newest = pendingBalances.get(uuid);
                if (newest == null) return;
                dbManager.setBalance(uuid, newest);
                // The two-argument remove deletes the entry only while it still holds the value
                // just written; a newer value set in the meantime stays for its own task.
                pendingBalances.remove(uuid, newest);
            }
        });
    }

    public void addBalance(OfflinePlayer player, double amount) {
        // Non-positive amounts are ignored; the new total is the current balance plus the amount,
        // stored through setBalance.
        if (amount > 0) setBalance(player, getBalance(player) + amount);
    }

    public void removeBalance(OfflinePlayer player, double amount) {
        // Non-positive amounts are ignored; a balance of 30 minus 50 gives -20, which setBalance
        // stores as 0.
        if (amount > 0) setBalance(player, getBalance(player) - amount);
    }

    public boolean hasEnough(OfflinePlayer player, double amount) {
        // Uses the same lookup as getBalance, so an offline account with no row is checked against
        // the starting balance.
        return getBalance(player) >= amount;
    }

    public String formatCurrency(double amount) {
        // Whole amounts print without decimals and others with two, using the JVM default locale:
        // with the default settings 5.0 gives "5 $ Dollars", 1.0 gives "1 $ Dollar" and 2.5 gives
        // "2.50 $ Dollars".
        String formattedAmount = (amount % 1 == 0) ? String.valueOf((long) amount) : String.format("%.2f", amount);
        String name = (amount == 1.0) ? currencySingular : currencyPlural;
        return formattedAmount + " " + currencySymbol + " " + name;
    }

    public String formatTime(long millis) {
        // Truncates to whole seconds and never wraps hours into days: 3,725,000 ms gives "1h 2m
        // 5s", and 90,000,000 ms gives "25h 0m 0s".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return hours + "h " + minutes + "m " + secs + "s";
    }
    
    /**
     * Sorts items by substrings of the material name, so one item can fall into more than one
     * category: IRON_SWORD counts as both a weapon and a resource, and GOLDEN_APPLE as both a
     * resource and food. BLOCKS_OTHER covers items in none of the other three.
     */
    private boolean matchesCategory(ItemStack item, AHState.Category category) {
        if (category == AHState.Category.ALL) return true;
        Material mat = item.getType();
        String name = mat.name();
        
        boolean isWeaponToolArmor = name.contains("SWORD") || name.contains("AXE") || name.contains("BOW") || 
                                    name.contains("HELMET") || name.contains("CHESTPLATE") || name.contains("LEGGINGS") || 
                                    name.contains("BOOTS") || name.contains("SHIELD") || name.contains("TRIDENT") ||
                                    name.contains("PICKAXE") || name.contains("SHOVEL") || name.contains("HOE");
                                    
        boolean isResource = name.contains("ORE") || name.contains("INGOT") || name.contains("DIAMOND") || 
                             name.contains("EMERALD") || name.contains("COAL") || name.contains("REDSTONE") || 
                             name.contains("LAPIS") || name.contains("IRON") || name.contains("GOLD") || 
                             name.contains("COPPER") || name.contains("NETHERITE");
                             
        boolean isFood = mat.isEdible();
        
        switch (category) {
            case WEAPONS_ARMOR: return isWeaponToolArmor;
            case RESOURCES: return isResource;
            case FOOD: return isFood;
            case BLOCKS_OTHER: return !isWeaponToolArmor && !isResource && !isFood;
            // Reached by any category value other than the four listed cases; ALL has already
            // returned above.
            default: return true;
        }
    }

    public void openAuctionHouse(Player player) {
        // The listing query, filtering and sorting run off the main thread, and the inventory is
        // built and opened in a later main-thread task. The player's AHState is read here and its
        // page is corrected from the async task.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            List<AuctionItem> allItems = dbManager.getAuctionItems();
            AHState state = getAHState(player.getUniqueId());
            
            List<AuctionItem> filtered = new ArrayList<>();
            for (AuctionItem ai : allItems) {
                if (matchesCategory(ai.item, state.category)) filtered.add(ai);
            }
            
            if (state.sort == AHState.SortType.PRICE_ASC) {
                // Any other sort value keeps the order in which the database returned the
                // listings.
                filtered.sort(Comparator.comparingDouble(a -> a.price));
            } else if (state.sort == AHState.SortType.PRICE_DESC) {
                filtered.sort((a, b) -> Double.compare(b.price, a.price));
            }
            
            // The first 45 slots (rows one to five of the 54-slot GUI) hold listings; slots 45,
            // 48, 50 and 53 in the bottom row are reserved for navigation, filter and sort, so the
            // page size must not exceed 45.
            int itemsPerPage = 45;
            // There is always at least one page: 100 listings give ceil(100/45) = 3 pages, and
            // page 3 shows indexes 90 to 99. Zero listings give page 1 with an empty range.
            int maxPage = Math.max(1, (int) Math.ceil((double) filtered.size() / itemsPerPage));
            // Clamping keeps a stale page number valid after listings shrink or the category
            // changes.
            if (state.page > maxPage) state.page = maxPage;
            if (state.page < 1) state.page = 1;
            
            int startIndex = (state.page - 1) * itemsPerPage;
            int endIndex = Math.min(startIndex + itemsPerPage, filtered.size());

            Bukkit.getScheduler().runTask(this, () -> {
                // The title shows the page number after clamping.
                String title = getMessage("ah_gui_title", false) + " (Page " + state.page + "/" + maxPage + ")";
                Inventory gui = Bukkit.createInventory(null, 54, title);

                for (int i = startIndex; i < endIndex; i++) {
                    AuctionItem ai = filtered.get(i);
                    // The lore and the id tag go onto a clone, so the listed item itself stays
                    // unchanged.
                    ItemStack display = ai.item.clone();
                    ItemMeta meta = display.getItemMeta();
                    List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                    lore.add(translateColors("&#555555-------------------"));
                    lore.add(translateColors("&#AAAAAAPrice: &#FFD700" + formatCurrency(ai.price)));
                    
                    // "Unknown" covers a seller the server has never seen.
                    OfflinePlayer seller = Bukkit.getOfflinePlayer(ai.seller);
                    String sellerName = seller.getName() != null ? seller.getName() : "Unknown";
                    lore.add(translateColors("&#AAAAAASeller: &#FFD700" + sellerName));
                    lore.add(translateColors("&#555555-------------------"));
                    // The viewer's own listings are offered for cancelling instead of buying.
                    if (ai.seller.equals(player.getUniqueId())) lore.add(translateColors("&#FF5555Click to CANCEL auction!"));
                    else lore.add(translateColors("&#55FF55Click to BUY!"));
                    meta.setLore(lore);
                    // The listing id is stored under the ah_id key on the display item, linking
                    // the shown stack to its listing.
                    meta.getPersistentDataContainer().set(new NamespacedKey(this, "ah_id"), PersistentDataType.INTEGER, ai.id);
                    display.setItemMeta(meta);
                    // addItem fills the first empty slot, and the fresh GUI receives at most 45
                    // listings, so they fill slots 0 to 44 in order.
                    gui.addItem(display);
                }

                // Control buttons carry an ah_ui string naming their action: prev_page, filter,
                // sort or next_page.
                NamespacedKey uiKey = new NamespacedKey(this, "ah_ui");
                // The previous and next buttons appear only when such a page exists.
                if (state.page > 1) {
                    ItemStack prev = new ItemStack(Material.PAPER);
                    ItemMeta prevMeta = prev.getItemMeta();
                    prevMeta.setDisplayName(translateColors("&#FFD700⬅ Previous Page"));
                    prevMeta.getPersistentDataContainer().set(uiKey, PersistentDataType.STRING, "prev_page");
                    prev.setItemMeta(prevMeta);
                    gui.setItem(45, prev);
                }

                ItemStack filter = new ItemStack(Material.HOPPER);
                ItemMeta filterMeta = filter.getItemMeta();
                filterMeta.setDisplayName(translateColors("&#FFB833Category Filter"));
                filterMeta.setLore(Arrays.asList(translateColors("&#AAAAAACurrent: &#FFD700" + state.category.displayName), translateColors("&#66FF66Click to change category!")));
                filterMeta.getPersistentDataContainer().set(uiKey, PersistentDataType.STRING, "filter");
                filter.setItemMeta(filterMeta);
                gui.setItem(48, filter);

                ItemStack sort = new ItemStack(Material.COMPARATOR);
                ItemMeta sortMeta = sort.getItemMeta();
                sortMeta.setDisplayName(translateColors("&#FFB833Sort Items"));
                sortMeta.setLore(Arrays.asList(translateColors("&#AAAAAACurrent: &#FFD700" + state.sort.displayName), translateColors("&#66FF66Click to change sorting!")));
                sortMeta.getPersistentDataContainer().set(uiKey, PersistentDataType.STRING, "sort");
                sort.setItemMeta(sortMeta);
                gui.setItem(50, sort);

                if (state.page < maxPage) {
                    ItemStack next = new ItemStack(Material.PAPER);
                    ItemMeta nextMeta = next.getItemMeta();
                    nextMeta.setDisplayName(translateColors("&#FFD700Next Page ➡"));
                    nextMeta.getPersistentDataContainer().set(uiKey, PersistentDataType.STRING, "next_page");
                    next.setItemMeta(nextMeta);
                    gui.setItem(53, next);
                }

                // This runs inside the runTask callback, so the inventory is opened on the main
                // thread.
                player.openInventory(gui);
            });
        });
    }
}
