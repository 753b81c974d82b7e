/*
 * Shows earnings records in a RecyclerView and asks its Listener for further pages as the user
 * scrolls. The list is the caller's own, kept by reference: the caller appends each arriving page,
 * raises total with updateTotal and notifies the adapter, and the adapter never adds items itself.
 * The offset field grows in steps of 50 and is compared with the list size, so only one page
 * request is outstanding at a time. Each row shows the user's name, the item's name in the price
 * view, and the creation date reformatted for display.
 */
package com.welratec.android.psychic;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welratec.android.R;
import com.welratec.android.rest.pojo.response.common.get_earnings_pojo.Datum;
import com.welratec.android.utils.Const;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EarningsAdapter extends RecyclerView.Adapter<EarningsAdapter.ViewHolder> {
    /**
     * Uses the device locale, so the abbreviated month follows the user's language; the time is
     * 12-hour with an AM/PM marker.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.getDefault());
    private static final String TAG = EarningsAdapter.class.getSimpleName();
    private List<Datum> earnings = new ArrayList<>();

    public interface Listener {
        void getEarnings(int offset);
    }

    private Listener listener;
    /**
     * Server-reported count of all earnings; paging stops once earnings.size() reaches it.
     */
    private long total = 0;
    /**
     * Offset of the last page requested; it starts at 0 because the first page is loaded before
     * this adapter exists.
     */
    private int offset = 0;

    /**
     * Keeps list itself, so items the fragment appends to it appear here after
     * notifyDataSetChanged.
     */
    EarningsAdapter(List<Datum> list, Listener listener, long total) {
        this.total = total;
        this.earnings = list;
        this.listener = listener;
    }

    @Override
    public EarningsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_earning, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EarningsAdapter.ViewHolder holder, int position) {
        String name = earnings.get(holder.getAdapterPosition()).getUser().getName();
        String date = earnings.get(holder.getAdapterPosition()).getCreatedAt();
        String price = earnings.get(holder.getAdapterPosition()).getItem().getName();

        // Request the next page when the list is 10 items from its end
        // once the last page requested has arrived
        if (earnings.size() - 10 == holder.getAdapterPosition() && earnings.size() < total && offset < earnings.size()) {

            int scrollPosition = holder.getAdapterPosition();
            Log.d(TAG, "scrollPosition = " + scrollPosition);

            // The check is an exact equality, so a request fires only when that one position is
            // bound, and binding it again before that page arrives asks for nothing. For example,
            // with 50 items and a total of 120, binding position 40 requests offset 50.
            offset = offset + 50;
            // The listener loads and appends the page; this adapter sees it only when notified.
            listener.getEarnings(offset);
        }

        // Stays empty if the backend date cannot be parsed, so the row shows a blank date instead
        // of failing to bind.
        String convertDate = "";

        try {
            Date parsedDate = Const.BACKEND_DATE_FORMAT.parse(date);
            convertDate = TIME_FORMAT.format(parsedDate);
            Log.d(TAG, "convertDate = " + convertDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.onBind(name, convertDate, price);
    }

    @Override
    public int getItemCount() {
        return earnings.size();
    }

    /**
     * Called after every page so the last-page check compares against the newest total.
     */
    void updateTotal(long total) {
        this.total = total;
    }

    /**
     * Looks up the three text views once per inflated row, so rebinding only sets text.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvPrice;
        final TextView tvName;
        final TextView tvDate;

        ViewHolder(View itemView) {
            super(itemView);

            tvPrice = itemView.findViewById(R.id.price_earning);
            tvName = itemView.findViewById(R.id.purchased_earning);
            tvDate = itemView.findViewById(R.id.date_earning);
        }

        void onBind(String name, String date, String price) {
            tvName.setText(name);
            tvDate.setText(date);
            tvPrice.setText(price);
        }
    }
}
