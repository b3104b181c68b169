/*
 * Makes a plain View whose height is spaceDp passed through Utility.dpToInt and whose width
 * matches the parent.
 */
package com.bellabex.gamedns.menu;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bellabex.gamedns.utility.Utility;

/**
 * An empty gap of a fixed height between drawer rows; it cannot be chosen.
 */
public class SpaceItem extends DrawerItem {

    private final int spaceDp;

    public SpaceItem(int spaceDp) {
        this.spaceDp = spaceDp;
    }

    @Override
    public DrawerAdapter.ViewHolder createViewHolder(ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.dpToInt(parent.getContext(), spaceDp)));
        // An anonymous subclass is needed because DrawerAdapter.ViewHolder is abstract. It still
        // registers a click listener, but setSelected ignores clicks on this row.
        return new DrawerAdapter.ViewHolder(view) {
        };
    }

    /**
     * Nothing to bind, because the view has no content.
     */
    @Override
    public void bindViewHolder(DrawerAdapter.ViewHolder holder) {
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
