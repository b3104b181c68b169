/*
 * Each distinct DrawerItem subclass in the list gets a view type number in order of first
 * appearance. The first instance of each class then creates the holders for every row of that
 * type. Binding is handed to the item at each position. Each holder keeps a reference back to the
 * adapter, so a click reaches setSelected. setSelected moves the checked flag and notifies the
 * changed rows so they rebind.
 */
package com.bellabex.gamedns.menu;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawer's list. Choosing a selectable row checks it, unchecks the others and tells the
 * listener its position.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {

    private final List<DrawerItem> items;
    /**
     * Example: items [SimpleItem, SpaceItem, SimpleItem] map SimpleItem to 0 and SpaceItem to 1.
     */
    private final Map<Class<? extends DrawerItem>, Integer> viewTypes = new HashMap<>();
    /**
     * createViewHolder runs on this first instance for every row of its type, so data that differs
     * per row belongs in bindViewHolder.
     */
    private final Map<Integer, DrawerItem> holderFactories = new HashMap<>();
    private OnItemSelectedListener listener;

    public DrawerAdapter(List<DrawerItem> items) {
        // The list is kept by reference, but view types are fixed here. Every DrawerItem class the
        // list will ever hold must already appear in it when the adapter is built.
        this.items = items;
        for (DrawerItem item : items) {
            if (!viewTypes.containsKey(item.getClass())) {
                viewTypes.put(item.getClass(), viewTypes.size());
                holderFactories.put(viewTypes.get(item.getClass()), item);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = holderFactories.get(viewType).createViewHolder(parent);
        // Without this back-reference the holder's onClick does nothing.
        holder.adapter = this;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        items.get(position).bindViewHolder(holder);
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(items.get(position).getClass());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSelected(int position) {
        DrawerItem newChecked = items.get(position);
        // Rows that cannot be selected, such as SpaceItem, change nothing and do not reach the
        // listener.
        if (!newChecked.isSelectable())
            return;
        for (int i = 0; i < items.size(); i++) {
            DrawerItem item = items.get(i);
            // Every other checked row is unchecked and notified, so it rebinds with its unchecked
            // look.
            if (item.isChecked() && i != position) {
                item.setChecked(false);
                notifyItemChanged(i);
            }
        }
        newChecked.setChecked(true);
        notifyItemChanged(position);
        // The listener runs only after the checked states are updated. With no listener set,
        // selection changes only the look.
        if (listener != null)
            listener.onItemSelected(position);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private DrawerAdapter adapter;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder is not currently bound to a row, so the click is
            // ignored.
            if (adapter != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                adapter.setSelected(getAdapterPosition());
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }
}
