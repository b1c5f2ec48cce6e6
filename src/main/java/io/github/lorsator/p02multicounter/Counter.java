package io.github.lorsator.p02multicounter;

import java.util.ArrayList;

/**
 * Counts an item from a widget tap. Counts are in thousandths, as DecimalFormatter shows them.
 */
public class Counter {

    /**
     * Menu 0 adds the increment, 1 takes the decrement, 2 sets the reset value (and with
     * clearDetailedByReset empties the item's history). The parent in WidgetDataManager's map gets
     * the same change of countValue. No clamping: the widgets mark the limits.
     */
    static List_Item_Data count(List_Item_Data item, int menu, boolean clearDetailedByReset) {
        // before is taken first so the parent moves by exactly this change. For example, a reset
        // from 3000 to 0 takes 3000 off a parent at 5000, leaving 2000.
        long before = item.countValue;
        // Any other menu leaves the count unchanged, and the parent then changes by zero.
        switch (menu) {
            case 0:
                item.countValue = item.countValue + item.incrementValue;
                break;
            case 1:
                item.countValue = item.countValue - item.decrementValue;
                break;
            case 2:
                item.countValue = item.resetValue;
                if (clearDetailedByReset) {
                    item.historyList = new ArrayList<>();
                }
                break;
        }
        // Only the direct parent is adjusted, not the ancestors above it.
        List_Item_Data parent = WidgetDataManager.getItem(item.parentKey);
        if (parent != null) {
            parent.countValue = parent.countValue + item.countValue - before;
        }
        return item;
    }
}
