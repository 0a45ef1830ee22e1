/*
 * Keeps all persistent economy data in one SQLite file, named by database.file in config, in three
 * tables created on connect. Each player field is a single column, read and written through
 * readColumn and writeColumn, and a write either inserts the row or updates just that column, so a
 * row can have only some columns set. Auction items are serialized with Bukkit's object streams
 * into a BLOB and read back the same way. SQL errors are logged and turned into null, false,
 * defaults or empty results rather than thrown. connect must run before any other method.
 */
package vrx.managers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

import vrx.economy;
import vrx.utils.AuctionItem;

/**
 * SQLite storage for players (name, balance, daily claim, pay block, bounty), offline messages and
 * auction listings. Every method is synchronized because async tasks share the one connection.
 */
public class DatabaseManager {
    private final economy plugin;
    private final File databaseFile;
    /**
     * Null until connect succeeds; disconnect closes it.
     */
    private Connection connection;

    public DatabaseManager(economy plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), plugin.getConfig().getString("database.file", "database.db"));
    }

    public synchronized void connect() {
        try {
            // Creates the plugin folder, and any subfolder named in database.file, before SQLite
            // opens the file.
            databaseFile.getParentFile().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getPath());
            try (Statement statement = connection.createStatement()) {
                // balance stays NULL until one is stored, so the starting balance applies until then.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT, balance REAL, "
                        + "last_daily INTEGER NOT NULL DEFAULT 0, pay_blocked INTEGER NOT NULL DEFAULT 0, bounty REAL NOT NULL DEFAULT 0)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS offline_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "uuid TEXT NOT NULL, message TEXT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS auctions (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "seller TEXT NOT NULL, item BLOB NOT NULL, price REAL NOT NULL)");
            }
        } catch (SQLException e) {
            // The error is only logged, and the plugin carries on without an exception.
            plugin.getLogger().severe("Could not open the database " + databaseFile.getName() + ": " + e.getMessage());
        }
    }

    public synchronized void disconnect() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not close the database: " + e.getMessage());
        }
    }

    public synchronized UUID getUUIDFromName(String name) {
        // COLLATE NOCASE makes the match ignore case for ASCII letters, so alice finds a row named
        // Alice; if several rows share that name, LIMIT 1 returns just one of them.
        Object uuid = query("SELECT uuid FROM players WHERE name = ? COLLATE NOCASE LIMIT 1", name);
        return uuid != null ? UUID.fromString((String) uuid) : null;
    }

    public synchronized String getNameFromUUID(UUID uuid) { return (String) readColumn("name", uuid); }
    public synchronized void updatePlayerName(UUID uuid, String name) { writeColumn("name", uuid, name); }

    public synchronized double getBalance(UUID uuid, double startingBalance) {
        // A missing row and a NULL balance both come back as null, which is not a Number, so
        // either gives startingBalance; a stored 0 is a Number and stays 0.
        return readColumn("balance", uuid) instanceof Number balance ? balance.doubleValue() : startingBalance;
    }

    public synchronized void setBalance(UUID uuid, double balance) { writeColumn("balance", uuid, balance); }

    public synchronized long getLastDaily(UUID uuid) {
        // No row gives 0, the same as the column's default.
        return readColumn("last_daily", uuid) instanceof Number time ? time.longValue() : 0;
    }

    public synchronized void setLastDaily(UUID uuid, long time) { writeColumn("last_daily", uuid, time); }

    public synchronized boolean isPayBlocked(UUID uuid) {
        // Only a stored 1 counts as blocked, and no row reads as not blocked.
        return readColumn("pay_blocked", uuid) instanceof Number blocked && blocked.intValue() == 1;
    }

    public synchronized void setPayBlocked(UUID uuid, boolean blocked) { writeColumn("pay_blocked", uuid, blocked ? 1 : 0); }

    public synchronized double getBounty(UUID uuid) {
        return readColumn("bounty", uuid) instanceof Number bounty ? bounty.doubleValue() : 0;
    }

    public synchronized void setBounty(UUID uuid, double bounty) { writeColumn("bounty", uuid, bounty); }

    public synchronized Map<UUID, Double> getTopBalances(int limit) {
        // Players still on the starting balance have a NULL balance and are left out of the
        // ranking.
        return topList("SELECT uuid, balance FROM players WHERE balance IS NOT NULL ORDER BY balance DESC LIMIT ?", limit);
    }

    public synchronized Map<UUID, Double> getTopBounties(int limit) {
        // Only positive bounties are listed, because 0 is the cleared state.
        return topList("SELECT uuid, bounty FROM players WHERE bounty > 0 ORDER BY bounty DESC LIMIT ?", limit);
    }

    public synchronized void addOfflineMessage(UUID uuid, String message) {
        update("INSERT INTO offline_messages (uuid, message) VALUES (?, ?)", uuid.toString(), message);
    }

    public synchronized List<String> getOfflineMessages(UUID uuid) {
        List<String> messages = new ArrayList<>();
        // Ordered by id, so messages come back in the order they were added.
        try (PreparedStatement statement = prepare("SELECT message FROM offline_messages WHERE uuid = ? ORDER BY id", uuid.toString());
             ResultSet result = statement.executeQuery()) {
            while (result.next()) messages.add(result.getString(1));
        } catch (SQLException e) {
            logError(e);
        }
        return messages;
    }

    public synchronized void clearOfflineMessages(UUID uuid) {
        update("DELETE FROM offline_messages WHERE uuid = ?", uuid.toString());
    }

    /** Stores the item whole, meta included; false if it could not be listed. */
    public synchronized boolean addAuctionItem(UUID seller, ItemStack item, double price) {
        // The item is serialized in memory first, so a failure here returns false before any row
        // is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not store an auction item: " + e.getMessage());
            return false;
        }
        // The seller, item bytes and price go in as parameters, and the boolean from update tells
        // the caller whether the row was stored.
        return update("INSERT INTO auctions (seller, item, price) VALUES (?, ?, ?)", seller.toString(), bytes.toByteArray(), price);
    }

    /** Every listing, newest first. */
    public synchronized List<AuctionItem> getAuctionItems() {
        // id DESC puts the newest first, because AUTOINCREMENT ids only grow.
        return auctions("SELECT id, seller, item, price FROM auctions ORDER BY id DESC");
    }

    /** The listing, or null once it is gone. */
    public synchronized AuctionItem getAuctionItem(int id) {
        List<AuctionItem> found = auctions("SELECT id, seller, item, price FROM auctions WHERE id = ?", id);
        // An id matches at most one row, being the primary key, so only the first element can
        // exist.
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized void removeAuctionItem(int id) {
        update("DELETE FROM auctions WHERE id = ?", id);
    }

    private List<AuctionItem> auctions(String sql, Object... params) {
        List<AuctionItem> items = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                // Each row is decoded on its own, so one unreadable BLOB is skipped while the
                // others still load.
                try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(result.getBytes("item")))) {
                    items.add(new AuctionItem(result.getInt("id"), UUID.fromString(result.getString("seller")),
                            (ItemStack) in.readObject(), result.getDouble("price")));
                } catch (IOException | ClassNotFoundException e) {
                    plugin.getLogger().warning("Skipping unreadable auction " + result.getInt("id") + ": " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            logError(e);
        }
        return items;
    }

    private Map<UUID, Double> topList(String sql, int limit) {
        // LinkedHashMap keeps the SQL order, highest first, for callers that iterate the map.
        Map<UUID, Double> top = new LinkedHashMap<>();
        try (PreparedStatement statement = prepare(sql, limit); ResultSet result = statement.executeQuery()) {
            while (result.next()) top.put(UUID.fromString(result.getString(1)), result.getDouble(2));
        } catch (SQLException e) {
            logError(e);
        }
        return top;
    }

    // The column names below come from this class only; values are always parameters.
    private Object readColumn(String column, UUID uuid) {
        // No row and a NULL column both give null through query.
        return query("SELECT " + column + " FROM players WHERE uuid = ?", uuid.toString());
    }

    private void writeColumn(String column, UUID uuid, Object value) {
        // This is an upsert. A new uuid gets a row with only this column set and the table
        // defaults for the rest, while an existing row changes only this column; for example,
        // setBounty on a new player leaves the balance NULL.
        update("INSERT INTO players (uuid, " + column + ") VALUES (?, ?) ON CONFLICT(uuid) DO UPDATE SET "
                + column + " = excluded." + column, uuid.toString(), value);
    }

    private Object query(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            // Only the first column of the first row is read; no row gives null, the same as an
            // error does.
            return result.next() ? result.getObject(1) : null;
        } catch (SQLException e) {
            logError(e);
            return null;
        }
    }

    private boolean update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            logError(e);
            return false;
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameters are 1-based, so params[0] binds to the first question mark.
        for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
        return statement;
    }

    private void logError(SQLException e) {
        plugin.getLogger().severe("Database error: " + e.getMessage());
    }
}
