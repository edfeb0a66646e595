package com.fensabex.browser;

/**
 * A shortcut of the home page, which loads a specific URL once it is tapped.
 */
public class ShortcutItem {
    final String name;
    final int iconResId;
    final String url;

    public ShortcutItem(String name, int iconResId, String url) {
        this.name = name;
        this.iconResId = iconResId;
        this.url = url;
    }
}
