/*
 * Abstract base for chat message adapters that holds the message list and the paging counters
 * total and offset, which subclasses use, and groups rows under sticky date headers. Messages
 * whose header timestamps fall in the same day get the same item id and header id, and the header
 * shows that date as month and day. Subclasses add the view types, the holders and the paging call
 * to Listener.requestMessages.
 */
package com.welratec.android.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welratec.android.R;
import com.welratec.android.rest.pojo.response.FullMessagePojo;
import com.welratec.android.utils.Const;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public abstract class BaseChatAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {

    /**
     * Subclasses return these from getItemViewType and switch on them to choose layouts and
     * holders.
     */
    static final int VIEW_TYPE_MESSAGE_SENT = 1;
    static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    static final int VIEW_TYPE_MESSAGE_RECEIVED_WITH_RATE = 3;
    static final int VIEW_TYPE_MESSAGE_SENT_WITH_IMG = 4;

    /**
     * The locale is read once when the class loads, so headers keep that locale's month names.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d", Locale.getDefault());

    @SuppressWarnings("unused")
    public interface Listener {
        void requestMessages(int offset, boolean toBottom);
    }

    protected final Context context;

    protected List<FullMessagePojo> list;
    /**
     * Set by updateTotal; subclasses compare it with list.size() to decide whether more pages
     * exist.
     */
    protected long total;
    /**
     * Start of the page last requested; subclasses add their page size before each request.
     */
    protected int offset = 0;

    /**
     * Set by setAvatar; UserChatAdapter appends it to BuildConfig.END_POINT when it loads an
     * avatar.
     */
    String avatarLink;

    BaseChatAdapter(List<FullMessagePojo> list, Context context) {
        this.list = list;
        this.context = context;
    }

    // Items of the same day share an id (milliseconds per day).
    @Override
    public long getItemId(int position) {
        // Const.DAY_MILLIS = 24 * 60 * 60 * 1000 = 86400000. Both 86400000 and 90000000 give 1. Days split at
        // epoch-millisecond boundaries, not at local midnight.
        return list.get(position).getTimeLongForHeader() / Const.DAY_MILLIS;
    }

    @Override
    public long getHeaderId(int position) {
        // Returning the item id makes each day's run of rows share one sticky header.
        return getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);

        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderHolder headerHolder = (HeaderHolder) holder;
        FullMessagePojo message = getItem(position);

        headerHolder.onBind(message.getTimeLongForHeader());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private FullMessagePojo getItem(int position) {
        return list.get(position);
    }

    public void updateTotal(long total) {
        this.total = total;
    }

    public void setAvatar(String avatarLink) {
        this.avatarLink = avatarLink;
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        final TextView messagePsychic;
        protected final TextView time;

        final CircleImageView circleImageView;

        BaseViewHolder(View itemView) {
            super(itemView);
            messagePsychic = itemView.findViewById(R.id.msg_psychic);
            time = itemView.findViewById(R.id.time_msg);
            circleImageView = itemView.findViewById(R.id.psychic_icon);
        }

        /**
         * Implementations fill the row's views from the given message text and time strings.
         */
        abstract void bind(String text, String time);
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView header;

       HeaderHolder(View itemView) {
            super(itemView);

            header = itemView.findViewById(R.id.date);
        }

        void onBind(long date) {
            // Adds 100 ms before formatting, so a timestamp less than 100 ms before local midnight
            // shows the next day's date.
            date += 100;
            String time = DATE_FORMAT.format(date);

            header.setText(time);
        }
    }
}
