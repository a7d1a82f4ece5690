package com.zallelin.telescope.whiteballance;

/**
 * One choice in EffectsDialog: the camera's value (name) and the text shown (title).
 */
public class EffectItem {
    private final String name;
    private final String title;

    public EffectItem(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
