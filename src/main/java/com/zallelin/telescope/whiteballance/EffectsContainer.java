package com.zallelin.telescope.whiteballance;

import java.util.List;

/**
 * The items of EffectsDialog and the index of the current one (-1 for none).
 */
public class EffectsContainer {
    private final List<EffectItem> items;
    private final int selectedIndex;

    public EffectsContainer(List<EffectItem> items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    public List<EffectItem> getItems() {
        return items;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
