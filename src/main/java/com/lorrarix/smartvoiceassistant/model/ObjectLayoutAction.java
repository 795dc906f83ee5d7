/*
 * Immutable bundle of what is needed to show an action: a background color and icon held as ints,
 * a title, and the Fragment to display.
 */
package com.lorrarix.smartvoiceassistant.model;

import android.support.v4.app.Fragment;

/**
 * Layout data of an action: background color, icon, title and its fragment.
 */
public class ObjectLayoutAction {
    private int backgroundColor;
    private int icon;
    private String title;
    private Fragment fragment;

    /**
     * Keeps the fragment reference passed in, so every caller of getFragment shares that same
     * instance.
     */
    public ObjectLayoutAction(int backgroundColor, int icon, String title, Fragment fragment){
        this.backgroundColor = backgroundColor;
        this.icon = icon;
        this.title = title;
        this.fragment = fragment;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
