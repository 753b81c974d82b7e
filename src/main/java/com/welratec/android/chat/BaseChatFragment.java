/*
 * Base class for chat screens. It registers itself with the shared Messenger, publishes which
 * conversation is open in the app-wide chat status while started, marks the conversation read
 * through the REST API and formats backend date strings for display. onCreate binds the listener.
 * onStart and onStop set and clear the active conversation. onResume finishes a read that was
 * deferred, and onDestroy leaves the conversation and disposes pending subscriptions. Subclasses
 * supply convUUID, recyclerView and adapter and load messages through requestMessages.
 */
package com.welratec.android.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welratec.android.App;
import com.welratec.android.R;
import com.welratec.android.base.BaseToolbarFragment;
import com.welratec.android.bus.FcmEvent;
import com.welratec.android.chat.adapters.BaseChatAdapter;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.Messenger;
import com.welratec.android.rest.pojo.response.FullMessagePojo;
import com.welratec.android.rest.pojo.response.ReceiveSignals;
import com.welratec.android.rest.pojo.socketPojo.SocketErrorPojo;
import com.welratec.android.utils.Const;
import com.welratec.android.utils.ErrorUtils;
import com.welratec.android.utils.UpdateUnreadListener;
import com.welratec.android.utils.Utils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseChatFragment extends BaseToolbarFragment
        implements Messenger.Listener, BaseChatAdapter.Listener {

    protected final CompositeDisposable disposable = new CompositeDisposable();
    protected Messenger messenger;
    protected Handler handler;
    protected String convUUID, userUUID;
    protected RecyclerView recyclerView;
    protected EditText editTextChat;
    protected List<FullMessagePojo> messagesList = new ArrayList<>();
    protected BaseChatAdapter adapter;
    private Listener listener;

    /**
     * Reset to zero by refreshMessages whenever the message list is reloaded.
     */
    protected int countAutoMessages = 0;
    /**
     * Set only after a successful readConversation call, so onDestroyView asks for an unread
     * refresh only when the read never went through.
     */
    private boolean isRead;
    /**
     * Renders times such as 14:05 as "2:05 PM", with the AM/PM marker in the default locale.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Pending-read flag, set when readConversation runs before the fragment is resumed and
     * consumed by onResume.
     */
    private boolean readConversation;
    protected UpdateUnreadListener unreadListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The unread listener is taken only from a host that implements UpdateUnreadListener, so
        // it may stay null, and every use checks for that.
        if (context instanceof UpdateUnreadListener) {
            this.unreadListener = (UpdateUnreadListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = Messenger.getInstance();
        messenger.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(readConversation) {
            readConversation(convUUID);
            readConversation = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Other code can read this status to tell whether this conversation is currently on
        // screen.
        App.getInstance().getChatFragmentStatus().conversationUUID = convUUID;
        App.getInstance().getChatFragmentStatus().isActive = true;
    }

    @Override
    public void onStop() {
        App.getInstance().getChatFragmentStatus().conversationUUID = null;
        App.getInstance().getChatFragmentStatus().isActive = false;

        // The close callback fires before super.onStop, after the status has already been cleared.
        if(listener != null){
            listener.onChatClosed();
        }

        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unreadListener = null;
        disposable.dispose();
        disposable.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
        // Covers leaving the screen before the read request succeeded.
        if (!isRead && unreadListener != null) unreadListener.updateUnread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        messenger.leaveConversation();
        disposable.dispose();
        disposable.clear();
    }

    @Override
    public void onJoined() {
        Log.d(TAG, "onJoined: ");
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected: ");
    }

    protected void goBottom(RecyclerView recycler){
        // The layout is reversed, so position 0 is drawn at the bottom and scrolling to it shows
        // the newest end of the list.
        recycler.scrollToPosition(0);
    }


    @Override
    public void onError(Throwable e) {
        if (e instanceof SocketErrorPojo){
            SocketErrorPojo socketErrorPojo = (SocketErrorPojo) e;
            // Only codes 37 and 310 show the purchase error dialog, while any other socket error
            // is dropped without feedback.
            if (socketErrorPojo.getCode() == 37 || socketErrorPojo.getCode() == 310){
                getActivity().runOnUiThread(() -> Utils.showAlertDialog(getString(R.string.purchase_status), getString(R.string.there_was_a_purchase_error), getContext()).show());
            }
        } else {
            // Errors that are not socket errors are only logged.
            getActivity().runOnUiThread(() -> Log.d(TAG, "onError: e = " + e.getMessage()));
        }
    }

    protected void setRecyclerParams(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // With reverseLayout, index 0 of messagesList sits at the bottom, so the list is expected
        // to hold the newest message first.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        // The header decoration is built from adapter, so adapter must be assigned before this
        // method is called.
        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecor);
        recyclerView.setAdapter(adapter);
    }


    protected void readConversation(String uuid){
        Log.d(TAG, "readConversation: ");
        // The request runs only while resumed. Its failure handler ignores errors, which leaves
        // isRead false, and a successful read refreshes the unread count before setting isRead.
        if (isResumed()){
            disposable.add(
                    Api.getInstance().chat().readConversation(uuid)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                if (unreadListener != null) unreadListener.updateUnread();
                                isRead = true;
                            }, e -> {})
            );
        } else {
            // not resumed yet; onResume will mark the conversation as read
            this.readConversation = true;
        }
    }

    protected long parseDate(String date){
        // Returns 0 when the string does not match the backend format.
        long dateMillis = 0;
        try {
            Date parsedDate = Const.BACKEND_DATE_FORMAT.parse(date);
            dateMillis = parsedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateMillis;
    }

    protected String timeFormatter(String date){
        // Returns an empty string when parsing fails.
        String strTime = "";
        try {
            Date parsedDate = Const.BACKEND_DATE_FORMAT.parse(date);
            strTime = TIME_FORMAT.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strTime;
    }

    protected void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    protected String countTime(){
        // Formats the current wall-clock time, for example "9:07 PM".
        return TIME_FORMAT.format(System.currentTimeMillis());
    }

    protected String getTimeForAutoMsg(String date){
        String dateStr = "";
        try {
            Date parsedDate = Const.BACKEND_DATE_FORMAT.parse(date);
            Log.d(TAG, "date = " + TIME_FORMAT.format(parsedDate));
            long parsedDateMillis = parsedDate.getTime();
            // Shifts the parsed time back by 80000 ms (80 seconds). For example, 10:02:00 becomes
            // 10:00:40 and is shown as "10:00 AM", while a parse failure gives an empty string.
            long minus = 80000;
            long newDate = parsedDateMillis - minus;
            Date date2 = new Date(newDate);
            Log.d(TAG, "date2 = " + TIME_FORMAT.format(date2));

            dateStr = TIME_FORMAT.format(date2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FcmEvent event) {
        // Reacts only while the messenger is disconnected and the push targets this same
        // conversation, which it then reconnects. Pushes without a conversation are ignored.
        if (messenger != null && messenger.isDisconnected()
                && event.fcmBody.getConversation() != null
                && event.fcmBody.getConversation().equals(convUUID)){
            // Reconnecting and then reloading the messages catches up on anything sent while the
            // socket was down.
            messenger.connect();
            refreshMessages();
            Log.d("bug1", "onEvent: ");
        }
    }

    protected void refreshMessages(){
        Log.d("bug1", "refreshMessages: ");
        // Clearing both the counter and the list first means the reload rebuilds them from scratch
        // rather than appending duplicates.
        countAutoMessages = 0;
        messagesList.clear();
        // The load starts only through the connectivity check's callback, asking for the first
        // page from offset 0.
        ErrorUtils.checkInternetConnection(() -> requestMessages(0, true), getContext());
    }

    @Override
    public void onSignalReceived(ReceiveSignals signals) {
    }

    /**
     * Lets the owner learn when the chat screen stops.
     */
    public interface Listener{
        void onChatClosed();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
