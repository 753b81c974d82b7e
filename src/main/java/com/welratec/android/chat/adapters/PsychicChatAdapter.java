/*
 * Shows one chat's messages using two row kinds. A message whose sender equals its text uses the
 * item_psychic_msg_cloud layout, and any other message uses item_msg_cloud_user_with_avatar with
 * the session user's avatar. Each row shows the message text followed by its translation, if there
 * is one, and the time. Binding the last row can ask the listener for the next page of 10
 * messages.
 */
package com.welratec.android.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welratec.android.App;
import com.welratec.android.BuildConfig;
import com.welratec.android.R;
import com.welratec.android.rest.pojo.response.FullMessagePojo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class PsychicChatAdapter extends BaseChatAdapter {

    /**
     * Receives page requests; toBottom is always passed as false here.
     */
    private final Listener listener;

    public PsychicChatAdapter(List<FullMessagePojo> list, Context context, Listener listener) {
        super(list, context);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the appropriate layout according to the viewType.
        if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_psychic_msg_cloud,
                            parent,
                            false);

            return new ViewHolder(view);

        } else if (viewType == VIEW_TYPE_MESSAGE_SENT_WITH_IMG) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_msg_cloud_user_with_avatar,
                            parent,
                            false);

            return new SentMessageWithImgHolder(view);
        }

        // Other view types get null; getItemViewType here yields only the two types handled above.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reads the item through holder.getAdapterPosition() instead of the position argument;
        // msgPsychic and msgUser hold the same text.
        String msgPsychic = list.get(holder.getAdapterPosition()).getText();
        String translatedText = list.get(holder.getAdapterPosition()).getTranslatedText();

        String msgUser = list.get(holder.getAdapterPosition()).getText();
        String time = list.get(holder.getAdapterPosition()).getTime();

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ViewHolder) holder).bind(combineMessages(msgPsychic, translatedText), time);
                break;

            case VIEW_TYPE_MESSAGE_SENT_WITH_IMG:
                ((SentMessageWithImgHolder) holder).bind(combineMessages(msgUser, translatedText), time);
                break;
        }


        // Loads the next page when the last row binds, fewer than total messages are held and the
        // page last requested has arrived. With total 25 and 10 loaded, offset becomes 10. Once 20
        // are loaded, it becomes 20.
        if ((list.size() - 1) == holder.getAdapterPosition() && list.size() < total && offset < list.size()) {

            // requestMessages gets the new offset, which is the start of the page to load.
            offset = offset + 10;
            listener.requestMessages(offset, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Define the viewType according to the sender.
        if (list.get(position).getSender().equals(list.get(position).getText())) {
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
        return VIEW_TYPE_MESSAGE_SENT_WITH_IMG;
    }

    /**
     * Joins text and translation with a dashed line: "Hi" and "Hola" give "Hi\n-----\nHola". With
     * no translation, the text alone is returned; with no text, the translation is returned, and
     * it may be null.
     */
    private String combineMessages(String msgPsychic, String translatedText) {
        if (msgPsychic != null && translatedText != null) {
            return msgPsychic + "\n-----\n" + translatedText;
        } else if (msgPsychic != null) {
            return msgPsychic;
        }
        return translatedText;
    }

    public class ViewHolder extends BaseViewHolder {

        ViewHolder(LinearLayout itemView) {
            super(itemView);
        }

        @Override
        void bind(String text, String time) {
            messagePsychic.setText(text);

            // Received bubbles never show the avatar view.
            circleImageView.setVisibility(View.GONE);

            // New parameters on each bind replace whatever layout params time had; setMargins
            // takes pixels, so 50 and 25 are not scaled by screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(50, 25, 0, 0);

            this.time.setText(time);
            this.time.setLayoutParams(params);
        }
    }

    public class SentMessageWithImgHolder extends RecyclerView.ViewHolder {

        private final CircleImageView avatar;
        private final TextView messageUser;
        private final TextView time;

        SentMessageWithImgHolder(View itemView) {
            super(itemView);

            messageUser = itemView.findViewById(R.id.msg_user);
            time = itemView.findViewById(R.id.time_msg);
            avatar = itemView.findViewById(R.id.avatar_psychic);

            // The avatar loads once when the holder is created, not in bind, so a recycled holder
            // keeps the avatar it loaded then.
            Glide.with(avatar.getContext()).load(BuildConfig.END_POINT + App.getInstance().getSession().getUser().getAvatar().toString()).into(avatar);
        }

        void bind(String msg, String time) {
            messageUser.setText(msg);
            this.time.setText(time);
        }
    }
}
