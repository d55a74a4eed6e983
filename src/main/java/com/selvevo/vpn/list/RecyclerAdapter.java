/*
 * Shows a list of ListItem objects in a RecyclerView. Each item builds and fills its own row view.
 * Taps on a row's list_item child go to an optional listener along with the adapter position.
 * Binding always refills the row from the item at the bound position, so a reused row shows the
 * current item.
 */
package com.selvevo.vpn.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.selvevo.vpn.R;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ServerIconViewHolder> {

    /**
     * The caller's list itself; the adapter only reads from it.
     */
    private final List<ListItem> items;
    private OnItemClickListener clickListener;

    public RecyclerAdapter(List<ListItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerAdapter.ServerIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is used as an index into items, so the item at that index builds the row
        // view; onBindViewHolder then fills it from the item that is actually at the position.
        View view = items.get(viewType).getView(parent);
        return new ServerIconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ServerIconViewHolder holder, int position) {
        items.get(position).fillView(holder.itemView);
    }


    class ServerIconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ServerIconViewHolder(View itemView) {
            super(itemView);
            // Only a child with id list_item gets the click handler, so rows without one never
            // report clicks.
            View v = itemView.findViewById(R.id.list_item);
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        ServerIconViewHolder.this.onClick(v);
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is read at click time, so it reflects the row's current place in
                // the adapter rather than the place it had when the holder was created.
                clickListener.onItemClick(v, getPosition());
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

}
