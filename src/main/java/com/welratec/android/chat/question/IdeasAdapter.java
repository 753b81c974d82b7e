/*
 * RecyclerView adapter that shows a list of DataItem names, each row with a separator, an optional
 * arrow and an optional icon picked by row position. The owning fragment supplies the list, the
 * total item count and the icons through setters and then calls notifyDataSetChanged itself. The
 * adapter keeps its own page offset and asks the listener for the next page when the last row is
 * bound while fewer items than total are loaded. Row taps are forwarded to the same listener with
 * the item at the tapped position.
 */
package com.welratec.android.chat.question;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welratec.android.R;
import com.welratec.android.rest.pojo.response.question.DataItem;

import java.util.List;

public class IdeasAdapter extends RecyclerView.Adapter<IdeasAdapter.ViewHolder> {

    private List<DataItem> list;
    private final Listener listener;
    /**
     * Page offset owned by the adapter; it only grows, by 10 per request, and is never reset.
     */
    private int offset = 0;
    /**
     * Starts at 0, so no further page is requested until the owner has called setTotal.
     */
    private int total;
    private final boolean hideArrow;
    /**
     * null until setIcons is called, which hides the icon on every row.
     */
    private List<Integer> icons;

    IdeasAdapter(List<DataItem> list, Listener listener, boolean hideArrow) {
        this.list = list;
        this.listener = listener;
        this.hideArrow = hideArrow;
    }

    @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question_category, parent, false);
        ViewHolder holder = new ViewHolder(v);
        // Applied once when the holder is made; holders are reused across binds, so the arrow
        // stays hidden for the adapter's lifetime.
        if (hideArrow) holder.icArrow.setVisibility(View.GONE);
        return holder;
    }

    @Override public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The last row has no separator below it; other rows set it VISIBLE again, since a reused
        // holder may have been the last row before.
        holder.separator.setVisibility(holder.getAdapterPosition() == list.size() - 1 ? View.GONE : View.VISIBLE);
        holder.tvText.setText(list.get(holder.getAdapterPosition()).getName());
        // A page is requested only when the last row is bound and the list holds fewer items than
        // total. The offset is raised before the call, so the first request passes 10 and the next
        // passes 20.
        if(list.size() -1 == holder.getAdapterPosition() && list.size() < total) listener.updateList(offset += 10);
        // Icons are indexed by row position; with 7 icons, positions 0 to 6 show one and position
        // 7 hides it.
        if (icons != null && icons.size() > holder.getAdapterPosition()) {
            holder.ic.setImageResource(icons.get(holder.getAdapterPosition()));
            holder.ic.setVisibility(View.VISIBLE);
        } else holder.ic.setVisibility(View.GONE);
        // The position is read when the tap happens, so the item matches the row's current place
        // rather than its place at bind time.
        holder.itemView.setOnClickListener(view -> listener.onItemClick(list.get(holder.getAdapterPosition())));
    }

    @Override public int getItemCount() {
        return list.size();
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the change to be drawn.
     */
    public void setList(List<DataItem> list) {
        this.list = list;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setIcons(List<Integer> icons) {
        this.icons = icons;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvText;
        private final View separator;
        private final ImageView icArrow, ic;

        ViewHolder(View view) {
            super(view);
            tvText = view.findViewById(R.id.tvText);
            icArrow = view.findViewById(R.id.icArrow);
            ic = view.findViewById(R.id.ic);
            separator = view.findViewById(R.id.separator);
        }
    }

    /**
     * Implemented by the hosting fragment: onItemClick handles a tapped row and updateList loads
     * the page at the given offset.
     */
    public interface Listener {
        void onItemClick(DataItem item);
        void updateList(int offset);
    }
}
