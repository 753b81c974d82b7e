/*
 * Shows one conversation between the session user, held as psychic, and another user passed in as
 * JSON. onCreate reads the arguments and connects the messenger inherited from BaseChatFragment.
 * onCreateView builds the list with PsychicChatAdapter and loads the first page of 10 messages.
 * Pages are appended to messagesList, while messages arriving through onMsgReceived are inserted
 * at its front; after each page or arrival the conversation is marked read. Sending goes through
 * the messenger, and the profile button opens the other user's profile over the chat.
 */
package com.welratec.android.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welratec.android.App;
import com.welratec.android.R;
import com.welratec.android.chat.adapters.PsychicChatAdapter;
import com.welratec.android.psychic.UserProfileFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.response.FullMessagePojo;
import com.welratec.android.rest.pojo.response.chat.conversation_by_uuid.Datum;
import com.welratec.android.rest.pojo.response.user.User;
import com.welratec.android.utils.ErrorUtils;
import com.welratec.android.utils.FirebaseUtils;
import com.welratec.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PsychicChatFragment extends BaseChatFragment {

    private String jsonUser;
    /**
     * Server message count from the latest page, passed on to the adapter.
     */
    private long total;
    private String userName;
    /**
     * The other participant, parsed from the JSON argument.
     */
    private User user;
    /**
     * The session user, whose avatar the adapter receives.
     */
    private User psychic;



    /**
     * Both values travel as strings in the arguments: the other user as JSON and the conversation
     * uuid.
     */
    public static PsychicChatFragment newInstance(String jsonUser, String convUuid) {
        PsychicChatFragment fragment = new PsychicChatFragment();
        Bundle args = new Bundle();
        args.putString("JSON_USER", jsonUser);
        args.putString("CONV_UUID", convUuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        if (getArguments() != null) {
            jsonUser = getArguments().getString("JSON_USER");
            convUUID = getArguments().getString("CONV_UUID");
        }

        // Parsed here because onCreateView reads user's name for the toolbar, and onCreate always
        // runs before onCreateView.
        user = new Gson().fromJson(jsonUser, User.class);

        psychic = App.getInstance().getSession().getUser();
        userUUID = user.getUuid();
        userName = user.getName();
        // convUUID and userUUID are set first because init receives them.
        messenger.init(convUUID, userUUID, null);
        messenger.connect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        ((TextView) rootView.findViewById(R.id.tvToolbarTitle)).setText(user.getName());
        rootView.findViewById(R.id.docs).setOnClickListener(v -> {
            getFragmentManager().popBackStack();
        });
        recyclerView = rootView.findViewById(R.id.reyclerview_message_list);
        editTextChat = rootView.findViewById(R.id.edittext_chatbox);
        editTextChat.setHint(R.string.hint_message_psychic);
        adapter = new PsychicChatAdapter(messagesList, getContext(), this);
        adapter.setAvatar(psychic.getAvatar().toString());
        initListeners(rootView);
        setRecyclerParams();

        ErrorUtils.checkInternetConnection(() -> {
            // The first page starts at offset 0 and scrolls to the bottom when it arrives.
            requestMessages(0, true);
        }, getContext());


        // These run at once, before the asynchronous first page returns; the response handler
        // notifies and scrolls again.
        adapter.notifyDataSetChanged();
        goBottom(recyclerView);
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Undoes the EventBus registration made in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void sendMessage() {
        // The text is trimmed, and blank input sends nothing and leaves the box unchanged.
        String userMessage = editTextChat.getText().toString().trim();
        if (!userMessage.isEmpty()) {

            messenger.sendMessage(userMessage, null, null);
            editTextChat.setText("");
            adapter.notifyDataSetChanged();
            goBottom(recyclerView);

            FirebaseUtils.logSimpleEvent(getContext(), "msg_sent_psychic");
        }
    }


    private void initListeners(View rootView) {
        rootView.findViewById(R.id.button_chatbox_send).setOnClickListener(v -> {
            ErrorUtils.checkInternetConnection(() -> {
                sendMessage();
            }, getContext());
        });

        rootView.findViewById(R.id.light_bulb).setVisibility(View.GONE);

        rootView.findViewById(R.id.button_profile).setOnClickListener(v -> {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.containerTop, UserProfileFragment.newInstance(userUUID, userName))
                    .addToBackStack(null)
                    .commit();
            // The keyboard is hidden so it is not left open over the profile screen added on top.
            Utils.hideKeyboard(getContext(), getView());
        });
    }

    @Override
    public void requestMessages(int offset, boolean toBottom) {
        // Fetches 10 messages for the other user's uuid starting at offset; the subscription goes
        // into the inherited disposable.
        disposable.add(Api.getInstance().chat().getConversationByUserUUID(userUUID, offset, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            total = response.getPagination().getTotal();
                            adapter.updateTotal(total);
                            List<Datum> data = response.getData();
                            for (int i = 0; i < data.size(); i++) {
                                // Only the first constructor value depends on the sender: the text
                                // for messages from the other user, the creation time for the
                                // rest. Text, translation, formatted time, uuid and parsed time
                                // are passed the same way in both branches.
                                if (data.get(i).getSender().equals(user.getUuid())) {
                                    messagesList.add(new FullMessagePojo(data.get(i).getText(), data.get(i).getText(), data.get(i).getTranslatedText(), timeFormatter(data.get(i).getCreatedAt()), data.get(i).getUuid(), parseDate(data.get(i).getCreatedAt())));
                                } else {
                                    messagesList.add(new FullMessagePojo(data.get(i).getCreatedAt(), data.get(i).getText(), data.get(i).getTranslatedText(), timeFormatter(data.get(i).getCreatedAt()), data.get(i).getUuid(), parseDate(data.get(i).getCreatedAt())));
                                }
                            }

                            adapter.updateTotal(total);
                            adapter.notifyDataSetChanged();

                            if (toBottom) {
                                goBottom(recyclerView);
                            }
                            ErrorUtils.checkInternetConnection(() -> {
                                // Every loaded page also marks the conversation read through
                                // readConversation.
                                readConversation(convUUID);
                            }, getContext());
                        }, e -> Log.d(TAG, "error = " + e.getMessage()))
        );
    }

    @Override
    public void onMsgReceived(String text, String translatedText, String senderUUID, String time, String uuid) {
        FullMessagePojo newMsg = new FullMessagePojo();
        // Follows the same sender rule as requestMessages: the text for messages from the other
        // user, the time otherwise.
        if (senderUUID.equals(user.getUuid())) {
            newMsg.setSender(text);
        } else {
            newMsg.setSender(time);
        }
        newMsg.setText(text);
        newMsg.setTranslatedText(translatedText);
        newMsg.setTime(timeFormatter(time));
        newMsg.setTimeL(parseDate(time));
        newMsg.setUuid(uuid);
        // The message is built on the calling thread, but the list insert, notify and scroll are
        // posted to the UI thread, where RecyclerView data and views must be changed.
        getActivity().runOnUiThread(() -> {
            //Add the message to the array and notify changes
            messagesList.add(0, newMsg);
            adapter.notifyDataSetChanged();
            goBottom(recyclerView);
        });
        // Each live message also marks the conversation read; this runs on the calling thread, so
        // it can start before the posted insert.
        ErrorUtils.checkInternetConnection(() -> {
            readConversation(convUUID);
        }, getContext());
    }

}
