// Stand-in for Spigot's ServicesManager: keeps the provider of each service at the highest priority.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;

public class ServicesManager {
    private final Map<Class<?>, Object> providers = new HashMap<>();
    private final Map<Class<?>, ServicePriority> priorities = new HashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        ServicePriority current = priorities.get(service);
        // Keeps only one provider per service, replacing it on equal or higher priority; Spigot
        // keeps every registration.
        if (current == null || priority.compareTo(current) >= 0) {
            providers.put(service, provider);
            priorities.put(service, priority);
            Bukkit.getServer().print("[server] " + plugin.getName() + " registered " + service.getSimpleName()
                    + " provider " + provider.getClass().getName() + " at " + priority);
        }
    }

    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
