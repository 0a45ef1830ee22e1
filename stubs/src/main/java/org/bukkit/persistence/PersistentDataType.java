// Stand-in for Spigot's PersistentDataType: the value types the plug-in stores on items.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Double, Double> DOUBLE = () -> Double.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
