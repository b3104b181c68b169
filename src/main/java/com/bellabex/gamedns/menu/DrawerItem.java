/*
 * Base class for drawer rows. Subclasses create and bind their row views. DrawerAdapter sets the
 * checked flag through setChecked and skips rows whose isSelectable returns false.
 */
package com.bellabex.gamedns.menu;

import android.view.ViewGroup;

/**
 * One row of the navigation drawer.
 */
public abstract class DrawerItem {

    protected boolean isChecked;

    public abstract DrawerAdapter.ViewHolder createViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(DrawerAdapter.ViewHolder holder);

    public DrawerItem setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        return this;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isSelectable() {
        return true;
    }
}
