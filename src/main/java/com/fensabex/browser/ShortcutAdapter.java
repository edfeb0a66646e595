/*
 * Binds a list of shortcut items to the rows of a RecyclerView. Each row is inflated from the
 * shortcut_item layout, and its ViewHolder keeps the icon and name views so binding only sets them
 * from the item at that position. A click on a bound row passes that item's url to the listener
 * given to the constructor. The adapter keeps the list it was given rather than a copy, so the
 * item count follows that list's size.
 */
package com.fensabex.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.indiaka.naya.browser.R;

import java.util.List;

/**
 * The adapter of the home page's shortcut grid. A tap on a shortcut hands its URL on to the
 * listener.
 */
public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ViewHolder> {
    private final Context context;
    private final List<ShortcutItem> items;
    private final TabMainActivity.UrlSelectedListener listener;

    public ShortcutAdapter(Context context, List<ShortcutItem> items,
                           TabMainActivity.UrlSelectedListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.shortcut_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ShortcutItem item = items.get(position);
        holder.icon.setImageResource(item.iconResId);
        holder.name.setText(item.name);
        // The lambda captures the item bound at this time, so a recycled row reports the url of
        // its latest binding.
        holder.itemView.setOnClickListener(v -> listener.onUrlSelected(item.url));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.shortcut_icon);
            name = view.findViewById(R.id.shortcut_name);
        }
    }
}
