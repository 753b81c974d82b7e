/*
 * Shows the user's side of a chat with four row kinds, chosen from each message's sender. A sender
 * equal to the text gives a received row signed with the app name, and a sender equal to
 * senderPsychic gives a received row with a star rating. A sender of "not_paid" gives a not-paid
 * notice, and any other sender gives a sent row signed by the session user. Rating rows let an
 * unrated message be rated once, and the rating is reported through Listener.sendStars. Binding
 * the last row while fewer than total messages are held asks baseListener for the next page of 10.
 */
package com.welratec.android.chat.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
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

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class UserChatAdapter extends BaseChatAdapter {

    private static final String TAG = UserChatAdapter.class.getSimpleName();

    /**
     * Adds a fifth type after the base's four; VIEW_TYPE_MESSAGE_SENT_WITH_IMG is never returned
     * here.
     */
    private final int VIEW_TYPE_MESSAGE_NOT_PAID = 5;

    /**
     * Used for page requests, while listener below receives ratings.
     */
    private final BaseChatAdapter.Listener baseListener;
    private final Listener listener;

    /**
     * Sender value that marks a message as rateable.
     */
    private final String senderPsychic;

    public UserChatAdapter(List<FullMessagePojo> list, Context context, String senderPsychic, Listener listener, BaseChatAdapter.Listener baseListener) {
        super(list, context);
        this.senderPsychic = senderPsychic;
        this.listener = listener;
        this.baseListener = baseListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the appropriate layout according to the viewType.
        if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_psychic_msg_cloud, parent, false);

            return new ViewHolder(view);

        } else if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_msg_cloud, parent, false);

            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED_WITH_RATE) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_psychic_msg_with_rate, parent, false);

            return new RateHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_NOT_PAID) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_not_paid_msg, parent, false);

            return new NotPaidViewHolder(view);
        }

        // Null is returned only for view types that getItemViewType does not produce.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String message = list.get(holder.getAdapterPosition()).getText();
        String time = list.get(holder.getAdapterPosition()).getTime();

        // Every holder here gets the same message text and time, and each formats them its own
        // way.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message, time);
                break;

            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ViewHolder) holder).bind(message, time);
                break;

            case VIEW_TYPE_MESSAGE_RECEIVED_WITH_RATE:
                ((RateHolder) holder).bind(message, time);
                break;

            case VIEW_TYPE_MESSAGE_NOT_PAID:
                ((NotPaidViewHolder) holder).bind(message, time);
                break;
        }

        // Unlike PsychicChatAdapter, there is no offset < list.size() check. Each bind of the last
        // row while list.size() < total adds 10 and sends another request: two binds with 10 of 30
        // loaded ask for offsets 10 and then 20.
        if ((list.size() - 1) == holder.getAdapterPosition() && list.size() < total) {

            offset = offset + 10;
            baseListener.requestMessages(offset, false);

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Define the viewType according to the sender.
        if (list.get(position).getSender().equals(list.get(position).getText())) {
            return VIEW_TYPE_MESSAGE_RECEIVED;

        } else if (list.get(position).getSender().equals(senderPsychic)) {
            return VIEW_TYPE_MESSAGE_RECEIVED_WITH_RATE;

        } else if ("not_paid".equals(list.get(position).getSender())) {
            return VIEW_TYPE_MESSAGE_NOT_PAID;
        }
        return VIEW_TYPE_MESSAGE_SENT;
    }

    private class SentMessageHolder extends RecyclerView.ViewHolder {

        private final TextView messageUser;
        private final TextView time;

        SentMessageHolder(View itemView) {
            super(itemView);

            messageUser = itemView.findViewById(R.id.msg_user);
            time = itemView.findViewById(R.id.time_msg);
        }

        void bind(String message, String time) {
            messageUser.setText(message);

            // Builds the time, the localized by word and the user's name, separated by spaces:
            // time 10:30, by word B and name N give "10:30 B N".
            String msg = String.format("%s %s %s", time, this.time.getContext().getString(R.string.by), App.getInstance().getSession().getUser().getName());
            Spannable spannable = new SpannableString(msg);

            // The bold grey style runs from the first occurrence of the name to the end; if the
            // time or the by word already contains the name, the style starts there.
            int start = msg.indexOf(App.getInstance().getSession().getUser().getName());
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(itemView.getContext().getResources()
                            .getColor(R.color.grey_656565)), start, msg.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.time.setText(spannable);
        }
    }

    /**
     * Receives the uuid of a rated message and its stars, rounded up to a whole number.
     */
    public interface Listener {
        void sendStars(String uuid, Number stars);
    }


    private class NotPaidViewHolder extends RecyclerView.ViewHolder {
        private final TextView notPaidMsg;
        private final TextView time;

        NotPaidViewHolder(View itemView) {
            super(itemView);
            notPaidMsg = itemView.findViewById(R.id.msg_not_paid);
            time = itemView.findViewById(R.id.time_msg);
        }

        void bind(String message, String time) {
            notPaidMsg.setText(message);
            // Unlike the sent row, this label has no by word and no bold styling.
            this.time.setText(String.format("%s %s", time, App.getInstance().getSession().getUser().getName()));
        }
    }

    private class RateHolder extends RecyclerView.ViewHolder {
        private final TextView messagePsychic;
        private final TextView time;
        private final TextView rateText;

        private final MaterialRatingBar rating;
        private final CircleImageView avatar;

        RateHolder(View itemView) {
            super(itemView);

            messagePsychic = itemView.findViewById(R.id.msg_psychic);
            time = itemView.findViewById(R.id.time_msg);
            rateText = itemView.findViewById(R.id.rate_text);

            rating = itemView.findViewById(R.id.rate_msg);
            avatar = itemView.findViewById(R.id.psychic_icon);
        }

        void bind(String message, String time) {
            // The pojo is captured for the rating callback, which writes the stars back into it.
            FullMessagePojo messagePojo = list.get(getAdapterPosition());

            // Every rating row loads the same avatar, from the avatarLink set through setAvatar.
            Glide.with(context).load(BuildConfig.END_POINT + avatarLink).into(avatar);

            messagePsychic.setText(message);

            // Signed with the message's own name, which indexOf finds again below for the bold
            // grey span.
            String msg = String.format("%s %s %s", time, context.getString(R.string.by), list.get(getAdapterPosition()).getName());
            Spannable spannable = new SpannableString(msg);

            int start = msg.indexOf((list.get(getAdapterPosition()).getName()));
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(itemView.getContext().getResources()
                            .getColor(R.color.grey_656565)), start, msg.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.time.setText(spannable);

            Number stars = messagePojo.getStars();

            // Unrated rows start at zero and can be edited. The first change rounds the value up
            // (3.5 becomes 4), stores it in the pojo, locks the bar, shows the rated text and
            // sends the stars once.
            if (stars == null) {
                rating.setRating(0);
                rating.setIsIndicator(false);

                rating.setOnRatingChangeListener((materialRatingBar, rating) -> {
                    messagePojo.setStars(Math.ceil(rating));

                    // The listener is cleared before setRating so that setting the rounded value
                    // does not call this callback again; both lines clear the same bar.
                    materialRatingBar.setOnRatingChangeListener(null);
                    RateHolder.this.rating.setOnRatingChangeListener(null);

                    // Math.ceil followed by the int cast keeps whole stars: 2.1 shows as 3.
                    RateHolder.this.rating.setRating((int) Math.ceil(rating));
                    RateHolder.this.rating.setIsIndicator(true);
                    rateText.setText(context.getString(R.string.rated));

                    listener.sendStars(messagePojo.getUuid(), Math.ceil(rating));
                });

            } else {
                // A recycled holder may still carry the callback from an unrated row, so the
                // callback is cleared before the stored rating is shown.
                rating.setOnRatingChangeListener(null);
                rating.setIsIndicator(true);
                rating.setRating(stars.floatValue());
                rateText.setText(context.getString(R.string.rated));
            }

        }
    }

    public class ViewHolder extends BaseViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(String message, String time) {
            // Only messages that contain the second_psychic_msg string get the text_free phrase
            // underlined and bold; other messages are shown plain.
            if (message.contains(messagePsychic.getContext().getString(R.string.second_psychic_msg))) {

                Spannable spannable = new SpannableString(message);

                String text_free = context.getString(R.string.text_free);

                // indexOf gives -1 when text_free is absent, and the check below then shows the
                // message as plain text.
                int textStart = message.indexOf(text_free);
                int textEnd = textStart + text_free.length();

                // The span is applied only if text_free is found, also when it ends the message.
                if (textStart >= 0 && textEnd <= message.length()) {
                    spannable.setSpan(new UnderlineSpan(), textStart, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), textStart, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    messagePsychic.setText(spannable);
                } else {
                    messagePsychic.setText(message);
                }
            } else {
                messagePsychic.setText(message);
            }

            // Here "by" is a literal, not R.string.by, and the app name is bold grey to the end.
            String msg = String.format("%s by %s", time, this.time.getContext().getString(R.string.app_name));
            Spannable spannable = new SpannableString(msg);

            int start = msg.indexOf(this.time.getContext().getString(R.string.app_name));
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(itemView.getContext().getResources()
                            .getColor(R.color.grey_656565)), start, msg.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.time.setText(spannable);
        }
    }


}
