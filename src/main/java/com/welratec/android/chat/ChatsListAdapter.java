/*
 * Shows one row per conversation: the other participant's name and avatar, the last message's
 * text, date and time, and bold or faded styling by read state. onBindViewHolder fills each row
 * and resets what a recycled row still holds. When the last row is bound, it asks the Listener for
 * the next page of 20. The owner shares messagesList with the adapter and reports paging counts
 * through updateTotal and resetOffset; offset, total and sizeWithEmpty together decide whether
 * another page is requested. Swiping a row reveals a delete button, and clicks and deletes go back
 * through the Listener with the row's current adapter position.
 */
package com.welratec.android.chat;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.welratec.android.App;
import com.welratec.android.BuildConfig;
import com.welratec.android.R;
import com.welratec.android.rest.pojo.response.chat.ConversationResponse;
import com.welratec.android.rest.pojo.response.chat.Message;
import com.welratec.android.rest.pojo.response.user.User;
import com.welratec.android.utils.Const;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ChatsListAdapter extends RecyclerView.Adapter<ChatsListAdapter.ViewHolder> {
    private static final String TAG = ChatsListAdapter.class.getSimpleName();
    /**
     * Supplied by the owner, which also loads and changes messagesList; it receives row clicks,
     * delete clicks and page requests.
     */
    protected final Listener listener;
    /**
     * Offset of the last page requested; it starts at 0 and grows by 20 for each further page.
     */
    protected int offset = 0;
    /**
     * Server count of conversations, as reported by the owner through updateTotal.
     */
    protected long total;
    /**
     * Number of conversations loaded so far, counting those without a message that the owner
     * leaves out of messagesList, so it can be larger than messagesList.size().
     */
    protected long sizeWithEmpty;
    /**
     * Changed only by the owner, which notifies the adapter afterwards; the adapter only reads it.
     */
    final List<ConversationResponse> messagesList;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());


    public interface Listener {
        void onItemClick(ConversationResponse conversationResponse, User notMyUser, int position);

        void onDeleteClick(ConversationResponse conversationResponse, int position);

        void requestList(int offset);
    }

    ChatsListAdapter(List<ConversationResponse> messagesList, Listener listener) {
        this.messagesList = messagesList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChatsListAdapter.ViewHolder holder, int position) {
        ConversationResponse conversation = messagesList.get(position);

        User notMyUser = getNotMyUser(conversation);
        // The last row hides its separator so no line is drawn under the end of the list.
        holder.separator.setVisibility(position == messagesList.size() - 1 ? View.GONE : View.VISIBLE);
        // Request the next page when the last item is bound, more are available and the page last
        // requested has arrived
        if (messagesList.size() - 1 == position && sizeWithEmpty < total && offset < sizeWithEmpty) {
            // Example: total 45, and the first page gives sizeWithEmpty 20 with offset 0, so
            // binding the last row sets offset 20 and requests it. Until that page arrives
            // sizeWithEmpty stays 20, and 20 < 20 is false, so binding the last row again sends
            // nothing. Once it arrives, sizeWithEmpty 40 allows offset 40; at 45, equal to total,
            // paging stops.
            offset += 20;
            listener.requestList(offset);
        }

        if (conversation.getMessage() != null) {
            holder.textLastMessage.setText(conversation.getMessage().getText());
            setDateTime(holder, conversation.getMessage());
        }

        // Runs before the name and avatar are set, so a conversation with no other participant or
        // no avatar shows a blank name and the default image rather than the previous
        // conversation's.
        resetRow(holder);
        if (notMyUser != null) {
            holder.textName.setText(notMyUser.getName());
            if (notMyUser.getAvatar() != null) {
                // The avatar value is appended to BuildConfig.END_POINT to form the address Glide
                // loads.
                Glide
                        .with(holder.avatar.getContext())
                        .load(BuildConfig.END_POINT + notMyUser.getAvatar())
                        .into(holder.avatar);
            }
        }

        setReadStatus(holder, conversation.getRead());
        setListeners(holder, conversation, notMyUser);
    }

    /** A recycled row starts from no name and the layout's default avatar. */
    void resetRow(ViewHolder holder) {
        holder.textName.setText(null);
        // Clearing cancels any Glide request still pending for this ImageView, so an avatar from
        // an earlier bind cannot land over the one loaded next.
        Glide.with(holder.avatar.getContext()).clear(holder.avatar);
        holder.avatar.setImageResource(R.drawable.ic_user);
    }

    /**
     * Returns the first participant whose uuid differs from the session user's. For participants
     * [me, other] this gives other; it gives null when the list is empty or every participant has
     * the session uuid.
     */
    User getNotMyUser(ConversationResponse conversation) {
        for (User user : conversation.getParticipants()) {
            if (!user.getUuid().equals(App.getInstance().getSession().getUser().getUuid()))
                return user;
        }
        return null;
    }

    /**
     * Parses createdAt with the backend format and shows it as "MMM d, yyyy" and "h:mm a" in the
     * default locale. On a parse failure only the stack trace is printed, and both fields keep
     * whatever text they already had.
     */
    void setDateTime(ViewHolder holder, Message lastMessage) {
        try {
            Date date = Const.BACKEND_DATE_FORMAT.parse(lastMessage.getCreatedAt());
            holder.textDate.setText(DATE_FORMAT.format(date));
            holder.textTime.setText(TIME_FORMAT.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null read flag is treated as unread. Both branches set the same properties, so a recycled
     * row never keeps the styling of its earlier conversation. INVISIBLE keeps the indicator's
     * space in the layout.
     */
    void setReadStatus(ViewHolder holder, Boolean read) {
        if (read != null && read) {
            holder.textDate.setTypeface(null, Typeface.NORMAL);
            holder.textDate.setAlpha(0.65f);
            holder.textTime.setTypeface(null, Typeface.NORMAL);
            holder.textTime.setAlpha(0.65f);
            holder.textName.setTypeface(null, Typeface.NORMAL);
            holder.textLastMessage.setTypeface(null, Typeface.NORMAL);
            holder.textLastMessage.setAlpha(0.65f);
            holder.readIndicator.setVisibility(View.INVISIBLE);
            holder.arrow.setAlpha(0.65f);
        } else {
            holder.textDate.setTypeface(null, Typeface.BOLD);
            holder.textDate.setAlpha(1f);
            holder.textTime.setTypeface(null, Typeface.BOLD);
            holder.textTime.setAlpha(1f);
            holder.textName.setTypeface(null, Typeface.BOLD);
            holder.textLastMessage.setTypeface(null, Typeface.BOLD);
            holder.textLastMessage.setAlpha(1f);
            holder.readIndicator.setVisibility(View.VISIBLE);
            holder.arrow.setAlpha(1f);
        }
    }

    /**
     * While the swipe layout moves or is open, the row click is removed, so a swipe that reveals
     * the delete button does not also open the chat.
     */
    protected void setListeners(ViewHolder holder, ConversationResponse conversation, User notMyUser) {
        // A recycled row drops the listener of its previous bind.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                holder.itemView.setOnClickListener(null);
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                holder.itemView.setOnClickListener(null);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                holder.itemView.setOnClickListener(null);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Closed again, so the row click comes back.
                holder.itemView.setOnClickListener(v -> listener.onItemClick(conversation, notMyUser, holder.getAdapterPosition()));
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                holder.itemView.setOnClickListener(null);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                // Restore the item click once the swipe has settled in the closed state
                new Handler().postDelayed(() -> {
                    // If the layout is still opening or open when this delayed check runs, the
                    // click stays removed until onClose restores it.
                    if (holder.swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Close))
                        holder.itemView.setOnClickListener(v -> listener.onItemClick(conversation, notMyUser, holder.getAdapterPosition()));
                }, 22);
            }
        });

        // The status check also guards the listener set at bind time, which exists before any
        // swipe callback has run.
        holder.itemView.setOnClickListener(v -> {
            if (holder.swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Close))
                listener.onItemClick(conversation, notMyUser, holder.getAdapterPosition());
        });

        // The conversation itself is passed along with the position, which lets the owner find the
        // row again by uuid.
        holder.deleteButton.setOnClickListener(v -> listener.onDeleteClick(conversation, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return messagesList.size();
    }


    /**
     * Called by the owner after each page arrives, and with 0, 0 when a reload starts, so the
     * paging test in onBindViewHolder sees current counts.
     */
    public void updateTotal(long total, long sizeWithEmpty) {
        this.total = total;
        this.sizeWithEmpty = sizeWithEmpty;

    }

    /**
     * Paired with updateTotal(0, 0) when a reload from offset 0 starts, so paging begins again at
     * the first page.
     */
    public void resetOffset() {
        this.offset = 0;
    }


    /**
     * Looks up each child view once when the row is created, so binds do not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final SwipeLayout swipeLayout;
        public final ImageView avatar;
        final ImageView arrow;
        final TextView textName;
        final TextView textLastMessage;
        final TextView textTime;
        final TextView textDate;
        final View separator;
        final View deleteButton;
        final View readIndicator;

        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            arrow = view.findViewById(R.id.arrow);
            readIndicator = view.findViewById(R.id.read_indicator);
            textName = view.findViewById(R.id.name);
            textLastMessage = view.findViewById(R.id.description);
            textDate = view.findViewById(R.id.date);
            textTime = view.findViewById(R.id.time);
            deleteButton = view.findViewById(R.id.button_delete);
            swipeLayout = view.findViewById(R.id.swipe_layout);
            separator = view.findViewById(R.id.separator);
        }
    }
}
