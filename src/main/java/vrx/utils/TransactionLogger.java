/*
 * Writes each logged event as one timestamped line, in the form [time] [TYPE] message, to
 * transactions.log in the plugin's data folder.
 */
package vrx.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import vrx.economy;

/**
 * Appends one line per money movement to transactions.log in the plugin folder.
 */
public class TransactionLogger {
    /**
     * Local time on a 24-hour clock, to the second.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final economy plugin;
    private final File logFile;

    public TransactionLogger(economy plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "transactions.log");
    }

    // Synchronized so lines written from several threads never interleave.
    public synchronized void log(String type, String message) {
        String line = "[" + LocalDateTime.now().format(TIME_FORMAT) + "] [" + type + "] " + message + System.lineSeparator();
        try {
            // CREATE with APPEND makes the first write create the file and every later write add
            // to its end; each call opens and closes the file.
            Files.writeString(logFile.toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write loses only that line and is logged as a warning.
            plugin.getLogger().warning("Could not write to " + logFile.getName() + ": " + e.getMessage());
        }
    }
}
