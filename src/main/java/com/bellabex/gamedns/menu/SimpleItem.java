/*
 * Builds its row from the item_option layout. The with- methods return this, so tints can be
 * chained after construction. bindViewHolder chooses the selected or plain colours from isChecked,
 * which DrawerAdapter sets before it notifies the row.
 */
package com.bellabex.gamedns.menu;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellabex.gamedns.R;

/**
 * A drawer row with an icon and a title, tinted by its checked state.
 */
public class SimpleItem extends DrawerItem {

    private final Drawable icon;
    private final String title;
    /**
     * The tint fields stay 0 unless a with- method sets them.
     */
    private int iconTint;
    private int textTint;
    private int selectedIconTint;
    private int selectedTextTint;

    public SimpleItem(Drawable icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    @Override
    public DrawerAdapter.ViewHolder createViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent still
        // supplies the layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option, parent, false));
    }

    @Override
    public void bindViewHolder(DrawerAdapter.ViewHolder holder) {
        // The cast holds because DrawerAdapter creates the holders of a view type from an item of
        // this same class.
        ViewHolder row = (ViewHolder) holder;
        row.title.setText(title);
        row.icon.setImageDrawable(icon);
        row.title.setTextColor(isChecked ? selectedTextTint : textTint);
        // Called on every bind, so a row that is unchecked and notified drops its selected tint.
        row.icon.setColorFilter(isChecked ? selectedIconTint : iconTint);
    }

    public SimpleItem withIconTint(int iconTint) {
        this.iconTint = iconTint;
        return this;
    }

    public SimpleItem withTextTint(int textTint) {
        this.textTint = textTint;
        return this;
    }

    public SimpleItem withSelectedIconTint(int selectedIconTint) {
        this.selectedIconTint = selectedIconTint;
        return this;
    }

    public SimpleItem withSelectedTextTint(int selectedTextTint) {
        this.selectedTextTint = selectedTextTint;
        return this;
    }

    static class ViewHolder extends DrawerAdapter.ViewHolder {
        private final ImageView icon;
        private final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder rather than on every bind.
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
        }
    }
}
