/*
 * Holds one emoji choice: its name, a drawable resource id and a selected flag, all changeable
 * through setters.
 */
package com.telrivan.missions.models;

import android.support.annotation.DrawableRes;

public class EmojiItemModel {

    private boolean isSelected;

    private String emojiName;

    private int drawable;

    public EmojiItemModel(String emojiName, int drawable, boolean isSelected) {
        this.emojiName = emojiName;
        this.drawable = drawable;
        this.isSelected = isSelected;
    }

    public String getEmojiName() {
        return emojiName;
    }

    public void setEmojiName(String emojiName) {
        this.emojiName = emojiName;
    }

    /**
     * The annotation lets Android lint check that the returned int is used where a drawable
     * resource id is expected.
     */
    @DrawableRes
    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Replaces the flag set by the constructor; nothing here keeps other emoji models in step.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
