/*
 * Holds mutable view settings, a page number, a sort order and a category filter, where each enum
 * constant carries a human-readable label.
 */
package vrx.utils;

public class AHState {
    public enum SortType { NEWEST("Newest First"), PRICE_ASC("Price: Low to High"), PRICE_DESC("Price: High to Low");
        public final String displayName; SortType(String n) { displayName = n; }
    }
    public enum Category {
        ALL("All Items"), WEAPONS_ARMOR("Weapons, Tools & Armor"), RESOURCES("Ores & Resources"), FOOD("Food"), BLOCKS_OTHER("Blocks & Other");
        public final String displayName; Category(String n) { displayName = n; }
    }
    /**
     * Pages count from 1, and no bounds are enforced here.
     */
    public int page = 1;
    public SortType sort = SortType.NEWEST;
    public Category category = Category.ALL;
}
