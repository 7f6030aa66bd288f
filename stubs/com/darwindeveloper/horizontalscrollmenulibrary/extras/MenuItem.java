package com.darwindeveloper.horizontalscrollmenulibrary.extras;

/** Stand-in for the horizontal scroll menu library's item: a tab's text and selected flag. */
public class MenuItem {
    private String text;
    private boolean selected;

    public MenuItem(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
