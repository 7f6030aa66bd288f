/*
 * Shows a list of strings as a single-choice menu in a RecyclerView, with a check image on the row
 * at selectedIndex. Tapping a different row moves selectedIndex to it, rebinds every row so the
 * check follows, and reports the tap to a ViewMoveListener. selectedIndex is shared between the
 * bind step and the click handlers. setListener has to be called before a user taps an unselected
 * row, because the handler calls the listener directly.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.listener.ViewMoveListener;

import java.util.ArrayList;

public class MenuSelectedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index of the checked row. It is public and can hold any int: a value outside 0 to size-1,
     * such as -1, leaves every row unchecked.
     */
    public int selectedIndex;
    Context context;
    ArrayList<String> items;

    ViewMoveListener listener;

    /**
     * When true, holders skip loading the check drawable. checkView is still shown or hidden by
     * the bind step, so it shows whatever image the layout gives it.
     */
    boolean hideChecks;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMenuItem((MenuItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMenuHolder(parent, viewType);
    }

    public MenuSelectedAdapter(Context context, ArrayList<String> items, boolean hideChecks, int selected) {
        this.context = context;
        this.items = items;
        this.hideChecks = hideChecks;
        this.selectedIndex = selected;
    }

    /**
     * selectedIndex is kept as it was, so it can point past the end of a shorter list. In that
     * case no row is checked.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    public MenuItemViewHolder createMenuHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.recycler_menu_selected_item_row, parent, false);
        return new MenuItemViewHolder(itemView);
    }

    public void bindMenuItem(MenuItemViewHolder holder, final int position) {

        String title = items.get(position);
        holder.titleView.setText(title);

        // The handler keeps the position from bind time. This stays correct because every change
        // of selection rebinds all rows and so replaces these handlers.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the row that is already selected does nothing, so the listener hears
                // only real changes of selection.
                if( position != selectedIndex){

                    selectedIndex = position;
                    // The earlier index has already been overwritten, so every row is redrawn
                    // instead of just two. Example: selectedIndex is 2 and row 5 is tapped;
                    // selectedIndex becomes 5, row 2 loses its check and row 5 gains one.
                    notifyDataSetChanged();
                    listener.onItemClick(holder.rowView, position);
                }
            }
        });

        // Both branches are needed because recycled holders keep the visibility from their last
        // bind.
        if( position == selectedIndex){

            holder.checkView.setVisibility(View.VISIBLE);
        }
        else{
            holder.checkView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public class MenuItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rowView;
        TextView titleView;
        ImageView checkView;

        public MenuItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_menu);
            rowView = (RelativeLayout) itemView.findViewById(R.id.row_menu_selected);
            checkView = (ImageView) itemView.findViewById(R.id.check_menu);

            // hideChecks is read from the enclosing adapter only when a holder is created, so
            // changing it later does not affect holders that already exist.
            if (!hideChecks) {

                Drawable icon = ContextCompat.getDrawable(checkView.getContext(), R.drawable.ic_check_blue);
                checkView.setImageDrawable(icon);
            }
        }
    }

    public void setListener(ViewMoveListener listener) {
        this.listener = listener;
    }
}
