/*
 * Lists the session user's conversations, paging them from the server 20 at a time. It reloads
 * from the start on resume, on push events posted to EventBus, and when an opened chat closes.
 * requestList fills fullList with every loaded conversation and fills messagesList, which the
 * adapter shares, with only those that have a last message. Choosing a row opens a chat fragment
 * over this one; deleting a row wipes the conversation on the server and then removes it locally.
 * The isPsychic argument picks PsychicChatsListAdapter and PsychicChatFragment instead of the
 * plain ones and blocks deletion.
 */
package com.welratec.android.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welratec.android.R;
import com.welratec.android.base.BaseToolbarFragment;
import com.welratec.android.bus.FcmEvent;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.ErrorModel;
import com.welratec.android.rest.pojo.response.chat.ConversationResponse;
import com.welratec.android.rest.pojo.response.user.User;
import com.welratec.android.utils.ErrorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChatsListFragment extends BaseToolbarFragment implements ChatsListAdapter.Listener, BaseChatFragment.Listener {
    /**
     * Shared with the adapter; holds only conversations that have a last message.
     */
    private List<ConversationResponse> messagesList = new ArrayList<>();
    /**
     * Every loaded conversation, empty ones included; its size becomes sizeWithEmpty, which the
     * adapter compares with the server total.
     */
    private List<ConversationResponse> fullList = new ArrayList<>();
    private RecyclerView recyclerView;
    private View empty;
    private CompositeDisposable disposables;
    private ChatsListAdapter adapter;
    private long total;
    private long sizeWithEmpty;
    private boolean isPsychic;
    /**
     * Key for the flag in the arguments bundle, which the framework restores when it recreates the
     * fragment.
     */
    private static final String USER_FLAG = "USER_FLAG";

    public static ChatsListFragment newInstance(boolean isPsychic) {
        ChatsListFragment fragment = new ChatsListFragment();
        Bundle args = new Bundle();
        args.putBoolean(USER_FLAG, isPsychic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isPsychic = getArguments().getBoolean(USER_FLAG);
        }

        // Registered for the fragment's whole lifetime and unregistered in onDestroy, so events
        // still arrive while a chat is shown over the list.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats_list, container, false);
        empty = view.findViewById(R.id.empty);

        // initFields must run before initViews. It replaces messagesList with a new list, and the
        // adapter built in initViews has to hold that same instance or later changes here would
        // not reach it.
        initFields();
        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("bug1", "FRRRRRRonResume: ");
        // Every resume reloads from offset 0, replacing whatever pages were loaded.
        updateList();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        disposables.clear();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void requestList(int offset) {
        // Fetches 20 conversations from offset on an IO thread and handles the result on the main
        // thread; the subscription joins disposables, so it is disposed with the fragment.
        disposables.add(Api.getInstance().chat().getConversations(offset, 20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listModel -> {
                    // Offset 0 means a full reload: adapter paging state and both lists are reset
                    // before this page is added, so earlier pages are not kept.
                    if (offset == 0) {
                        if (adapter != null) {
                            adapter.updateTotal(0, 0);
                            adapter.resetOffset();
                        }


                        if (messagesList != null)
                            messagesList.clear();
                        fullList.clear();

                    }
                    total = listModel.getPagination().getTotal();
                    // fullList takes the page before empty conversations are filtered out, so
                    // sizeWithEmpty counts everything the server returned. For a page of 20 with 3
                    // empty conversations, fullList grows by 20 and messagesList by 17.
                    fullList.addAll(listModel.getData());
                    sizeWithEmpty = fullList.size();
                    Log.d("bug1", "FRRRRRRRoffset = " + offset);
                    Log.d("bug1", "FRRRRRRfulllist = " + fullList.size());
                    Log.d("bug1", "FRRRRRRtotal = " + total);
                    Log.d("bug1", "FRRRRRRsizeWithEmpty = " + sizeWithEmpty);
                    adapter.updateTotal(total, sizeWithEmpty);

                    // The filter edits the page list in place, so it has to run after
                    // fullList.addAll has already taken every item.
                    removeEmptyDialogsFromList(listModel.getData());
                    Log.d("bug1", "FRRRRRRRR messagesList = " + messagesList.size());
                    boolean added = messagesList.addAll(listModel.getData());
                    Log.d("bug1", "a = " + added);
                    Log.d("bug1", "FRRRRRRmessagelist = " + messagesList.size());
                    if (empty != null)
                        empty.setVisibility(messagesList.isEmpty() ? View.VISIBLE : View.GONE);
                    if (adapter instanceof PsychicChatsListAdapter || adapter instanceof ChatsListAdapter)
                        recyclerView.setVisibility(messagesList.isEmpty() ? View.GONE : View.VISIBLE);
                    // A full refresh is used because a reload can replace every row.
                    adapter.notifyDataSetChanged();
                }, e -> {
                    // On error only a log line is written; the lists and the fragment's counts
                    // keep their previous values.
                    Log.d("bug1", "FRRRRRRrequestList: error " + e.getMessage());
                }));
    }

    /**
     * Drops conversations whose getMessage() is null, using the iterator's remove so the list can
     * change while it is walked.
     */
    private void removeEmptyDialogsFromList(List<ConversationResponse> data) {
        Iterator<ConversationResponse> iterator = data.iterator();
        while (iterator.hasNext()) {
            ConversationResponse conv = iterator.next();
            if (conv.getMessage() == null) {
                iterator.remove();
            }
        }

    }

    private void initViews(View view) {
        view.findViewById(R.id.docs).setOnClickListener(v -> {
            // Pops this fragment off the back stack; in psychic mode this control is hidden.
            getFragmentManager().popBackStack();
        });
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (isPsychic) {
            adapter = new PsychicChatsListAdapter(messagesList, this);
            view.findViewById(R.id.docs).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.psychic_reading);
        } else {
            adapter = new ChatsListAdapter(messagesList, this);
        }
        recyclerView.setAdapter(adapter);
    }

    private void initFields() {
        disposables = new CompositeDisposable();
        messagesList = new ArrayList<>();
    }

    private void updateList() {
        Log.d("bug1", "FRRRRRRRupdateList: ");
        ErrorUtils.checkInternetConnection(() -> {
            requestList(0);
        }, getContext());
    }

    //Adapter onItemClick implementation
    @Override
    public void onItemClick(ConversationResponse conversation, User user, int position) {
        // The other user is passed as JSON because the chat fragment takes string arguments and
        // parses it back.
        ErrorUtils.checkInternetConnection(() -> {
            BaseChatFragment chatFragment;
            if (isPsychic) {
                chatFragment = PsychicChatFragment.newInstance(new Gson().toJson(user, User.class), conversation.getUuid().toString());
            } else {
                chatFragment = ChatFragment.newInstance(new Gson().toJson(user, User.class), conversation.getUuid().toString(), true, false);
            }

            // Registering this fragment lets the chat call onChatClosed, which reloads the list.
            chatFragment.setListener(this);

            // The chat is added over this fragment rather than replacing it, so this fragment
            // stays resumed and onResume does not fire on return; the reload comes from
            // onChatClosed instead.
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.containerTop, chatFragment)
                    .addToBackStack(null)
                    .commit();
        }, getContext());
    }

    //Adapter onDeleteClick implementation
    @Override
    public void onDeleteClick(ConversationResponse conversation, int position) {
        ErrorUtils.checkInternetConnection(() -> {
            if (isPsychic) {
                Toast.makeText(getContext(), "Only for simple users", Toast.LENGTH_LONG).show();
            } else {
                disposables.add(Api.getInstance().chat().wipeConversation(conversation.getUuid().toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(baseResponse -> {
                            // The row is looked up again by its uuid, since a reload may have moved
                            // or replaced it since the click. It is removed only after the server
                            // confirms the wipe.
                            int index = -1;
                            for (int i = 0; i < messagesList.size(); i++) if (messagesList.get(i).getUuid().equals(conversation.getUuid())) index = i;
                            if (index < 0) return;
                            messagesList.remove(index);
                            adapter.notifyItemRemoved(index);
                            // Example: with 5 rows, removing index 1 leaves 4, so the range covers
                            // rows 1 to 3, which rebind to their new positions. Only messagesList
                            // changes; fullList and sizeWithEmpty still count the conversation
                            // until the next reload.
                            adapter.notifyItemRangeChanged(index, adapter.getItemCount() - index);
                        }, e -> {
                            ErrorModel errorModel = ErrorUtils.errorParser(e);
                            Log.d(TAG, "FRRRRRRerror = " + errorModel.getCode());
                            Log.d(TAG, "FRRRRRRinfo = " + errorModel.getInfo());
                        }));
            }
        }, getContext());
    }

    //Handles new messages event
    @Subscribe
    public void onEvent(FcmEvent event) {
        // EventBus calls this on the posting thread by default, so the reload is moved to the UI
        // thread.
        getActivity().runOnUiThread(this::updateList);
        Log.d("bug1", "FRRRRRRonEvent: ");
    }

    @Override
    public void onChatClosed() {
        Log.d("bug1", "FRRRRRRonChatClosed: ");
        // Reloads only while this fragment is resumed and still attached to a context.
        if (isResumed() && getContext() != null)
            updateList();
    }

}
