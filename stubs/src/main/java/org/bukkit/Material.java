// Stand-in for Spigot's Material: the materials the plug-in names and a few of each kind the auction
// house sorts (tools and armour, ores and resources, food, blocks).
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, WATER(false, false),
    STONE, COBBLESTONE, DIRT, OAK_LOG, OAK_PLANKS, GLASS, HOPPER, COMPARATOR, BLACK_STAINED_GLASS_PANE,
    PAPER, PLAYER_HEAD, SLIME_BALL, EXPERIENCE_BOTTLE, ENDER_PEARL, LIME_DYE, GRAY_DYE,
    COAL, IRON_ORE, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, REDSTONE,
    WOODEN_SWORD, IRON_SWORD, DIAMOND_SWORD, IRON_PICKAXE, DIAMOND_PICKAXE, BOW, IRON_HELMET,
    APPLE(true, true), BREAD(true, true), COOKED_BEEF(true, true), CARROT(true, true);

    private final boolean item;
    private final boolean edible;

    Material() { this(true, false); }

    Material(boolean item, boolean edible) {
        this.item = item;
        this.edible = edible;
    }

    public boolean isItem() { return item; }
    public boolean isAir() { return this == AIR; }
    public boolean isEdible() { return edible; }

    /**
     * Only single spaces become underscores; Spigot also maps other whitespace and drops non-word
     * characters.
     */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
