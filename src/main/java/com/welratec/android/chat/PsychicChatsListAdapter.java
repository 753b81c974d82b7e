/*
 * Binds each conversation in the inherited messagesList to an item_chat_psychic row. The row shows
 * the last message text and date, the other participant's name and avatar, and the read status.
 * When the last row binds, the adapter may ask the listener for the next page of 20, using the
 * inherited offset, total and sizeWithEmpty counters. A click reports the conversation, the other
 * user and the row's position at click time.
 */
package com.welratec.android.chat;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.welratec.android.BuildConfig;
import com.welratec.android.R;
import com.welratec.android.rest.pojo.response.chat.ConversationResponse;
import com.welratec.android.rest.pojo.response.user.User;

import java.util.List;

public class PsychicChatsListAdapter extends ChatsListAdapter {

    private static final String TAG = PsychicChatsListAdapter.class.getSimpleName();

    public PsychicChatsListAdapter(List<ConversationResponse> messagesList, Listener listener) {
        super(messagesList, listener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_psychic, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ConversationResponse conversation = messagesList.get(position);
        User notMyUser = getNotMyUser(conversation);

        // These four debug lines log the holder position, list size, sizeWithEmpty and offset
        // before the paging check.
        Log.d("bug1", "holderPosition = " + holder.getAdapterPosition());
        Log.d("bug1", "listsize = " + messagesList.size());
        Log.d("bug1", "size = " + sizeWithEmpty);
        Log.d("bug1", "offset = " + offset);

        // Paging runs only when the last row binds, sizeWithEmpty is still below total and the page
        // last requested has arrived. Offset moves forward by 20 before the request, and only while
        // offset + 20 < total. With total 45: offset 0 requests 20, 20 requests 40, and 40 stops
        // because 60 is not below 45.
        if ((messagesList.size() - 1) == position &&
                sizeWithEmpty < total && offset < sizeWithEmpty) {

            if ((offset + 20) < total) {
                Log.d("bug1", "offset = " + offset);
                offset = offset + 20;
                Log.d("bug1", "offset2 = " + offset);
                listener.requestList(offset);
            }
        }

        // When there is no message, the last-message text and date are not set here.
        if (conversation.getMessage() != null) {
            holder.textLastMessage.setText(conversation.getMessage().getText());

            setDateTime(holder, conversation.getMessage());
        }
        resetRow(holder);
        if (notMyUser != null) {
            holder.textName.setText(notMyUser.getName());

            // The avatar is a path appended to BuildConfig.END_POINT; when there is no avatar,
            // Glide is not called.
            if (notMyUser.getAvatar() != null) {
                Glide.with(holder.avatar.getContext())
                        .load(BuildConfig.END_POINT + notMyUser.getAvatar())
                        .into(holder.avatar);
            }
        }

        setReadStatus(holder, conversation.getRead());

        setListeners(holder, conversation, notMyUser);
    }

    @Override
    protected void setListeners(final ViewHolder holder, final ConversationResponse conversation, final User notMyUser) {
        // The position is read when the click happens, not at bind time, so it follows later moves
        // of the row; it is RecyclerView.NO_POSITION if the row is no longer in the adapter.
        holder.itemView.setOnClickListener(v ->
                listener.onItemClick(conversation, notMyUser, holder.getAdapterPosition()));
    }
}
