/*
 * Shows a chat with one psychic: the psychic is parsed from a JSON argument, the messenger is set
 * up and connected for the conversation, and history pages from the chat API are merged into
 * messagesList together with locally made automatic psychic messages. Sending goes through a
 * chain: the profile must have gender and every birth field set, then the free message count is
 * refreshed from the server, and then the message is either sent free or paid for by buying a
 * question product through BillingManager. A successful purchase sends the stored userMsg with the
 * item id and receipt, while a cancelled one shows the text as a not-paid entry. psychic,
 * fullPsychic, purchaseItems and freeMsg are shared by these steps, so getPsychicProfile has to
 * finish before startBillingDialog can look up a product.
 */
package com.welratec.android.chat;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.welratec.android.App;
import com.welratec.android.R;
import com.welratec.android.billing.BillingManager;
import com.welratec.android.bus.QuestionEvent;
import com.welratec.android.chat.adapters.UserChatAdapter;
import com.welratec.android.chat.question.CategoriesFragment;
import com.welratec.android.profile.EditProfileFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.request.chat.ChatVsCommonRequest;
import com.welratec.android.rest.pojo.response.FullMessagePojo;
import com.welratec.android.rest.pojo.response.auth.LogInResponse;
import com.welratec.android.rest.pojo.response.common.purchasable_items.Datum;
import com.welratec.android.rest.pojo.response.user.FullUser;
import com.welratec.android.rest.pojo.response.user.User;
import com.welratec.android.utils.Const;
import com.welratec.android.utils.ErrorUtils;
import com.welratec.android.utils.FirebaseUtils;
import com.welratec.android.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Acts as the adapter's listener for star ratings and as BillingManager's listener for purchase
 * results.
 */
public class ChatFragment extends BaseChatFragment implements UserChatAdapter.Listener, BillingManager.BillingUpdatesListener {

    private User psychic;
    private String psychicUUID;
    private FullUser fullPsychic;
    /**
     * Total message count from the server's pagination; the adapter is given this plus
     * countAutoMessages.
     */
    private long total;
    /**
     * Trimmed input text captured on a send tap, kept so the purchase callback can send it, or
     * show it as not paid, after billing returns.
     */
    private String userMsg;
    private BillingManager billingManager;
    /**
     * Id of the purchasable item chosen for the pending purchase, sent along with the paid
     * message.
     */
    private int itemId;
    /**
     * When true from the arguments, history is loaded from the server instead of only placing
     * greeting messages.
     */
    private boolean autoMsgFlag;
    private boolean notExistConversation;
    /**
     * Free messages left, taken from the session when the view is made and refreshed from the
     * profile request before each send.
     */
    private int freeMsg;
    /**
     * Store items whose store id contains question and not tarotfox; null until getPsychicProfile
     * succeeds.
     */
    private List<Datum> purchaseItems;
    /**
     * Set once a profile check passes, so later sends skip the profile request.
     */
    private boolean profileDoneFlag;

    /**
     * Packs the psychic JSON, conversation UUID and both flags under the keys onCreate reads back;
     * the JSON has to decode into a User, since onCreate reads its uuid at once.
     */
    public static ChatFragment newInstance(String user, String convUUID, boolean autoMsgFlag, boolean notExistConversation) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("JSON", user);
        args.putString("CONV_UUID", convUUID);
        args.putBoolean("AUTO_MSG_FLAG", autoMsgFlag);
        args.putBoolean("NOT_EXIST_CONVERSATION", notExistConversation);
        chatFragment.setArguments(args);
        return chatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so QuestionEvent posts reach onEvent for
        // the fragment's whole life.
        EventBus.getDefault().register(this);
        // Made on the main thread that runs onCreate, so the delayed auto messages posted to it
        // run on the UI thread.
        handler = new Handler();

        String user = null;

        if (getArguments() != null) {
            user = getArguments().getString("JSON");
            convUUID = getArguments().getString("CONV_UUID");
            this.autoMsgFlag = getArguments().getBoolean("AUTO_MSG_FLAG");
            this.notExistConversation = getArguments().getBoolean("NOT_EXIST_CONVERSATION");
        }

        // The psychic's uuid, taken from the decoded user, identifies the other side to the
        // messenger and the adapter.
        psychic = new Gson().fromJson(user, User.class);
        psychicUUID = psychic.getUuid();

        // The messenger is set up for this conversation and psychic before connect is called.
        messenger.init(convUUID, psychicUUID, null);

        messenger.connect();
        // Both requests run at creation with no follow-up action, so freeMsg, fullPsychic and
        // purchaseItems get filled without waiting for a send.
        ErrorUtils.checkInternetConnection(() -> {
            getFreeMSg(null);
            getPsychicProfile(null);
        }, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        view.findViewById(R.id.btnClose).setOnClickListener(view1 -> getFragmentManager().popBackStack());

        TextView tvToolbarTitle = view.findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(psychic.getName());

        recyclerView = view.findViewById(R.id.reyclerview_message_list);
        editTextChat = view.findViewById(R.id.edittext_chatbox);
        // The adapter is built over the shared messagesList, so every later add followed by
        // notifyDataSetChanged shows up in the list.
        adapter = new UserChatAdapter(messagesList, getContext(), psychicUUID, this, this);

        setRecyclerParams();
        goToIdeas(view);
        // showAutoMsg uses the adapter and recyclerView, so it has to run after they are set.
        showAutoMsg();
        initListeners(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A connected manager left from before is released before a fresh BillingManager is made
        // with this fragment as its listener; onStop releases and nulls it, so one is made again
        // on each start.
        if (billingManager != null && billingManager.mIsServiceConnected) {
            billingManager.release();
        }
        billingManager = new BillingManager(getActivity(), this);

    }

    @Override
    public void onStop() {
        // The manager is nulled only if it was connected. onMsgReceived skips the consume while it
        // is null; purchase callbacks use billingManager directly.
        if (billingManager != null && billingManager.mIsServiceConnected) {
            billingManager.release();
            billingManager = null;
        }
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Releases the manager if it is still connected, covering the case where onStop kept it.
        if (billingManager != null && billingManager.mIsServiceConnected) {
            billingManager.release();
        }
    }

    @Override
    public void requestMessages(int offset, boolean toBottom) {
        ErrorUtils.checkInternetConnection(() -> {
            disposable.add(Api.getInstance().chat().getConversationByUUID(convUUID, offset, 10)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(conversationResponseByUUID -> {
                                String userUuid = App.getInstance().getSession().getUser().getUuid();

                                // total plus countAutoMessages is the list length the adapter
                                // expects, counting the auto replies inserted next to user
                                // messages.
                                total = conversationResponseByUUID.getPagination().getTotal();
                                adapter.updateTotal(total + countAutoMessages);
                                adapter.notifyDataSetChanged();

                                if (psychic.getAvatar() != null) {
                                    adapter.setAvatar(psychic.getAvatar().toString());
                                }

                                List<com.welratec.android.rest.pojo.response.chat.conversation_by_uuid.Datum> data = conversationResponseByUUID.getData();
                                int size = data.size();
                                String time = "";
                                String createdAt = "";

                                for (int i = 0; i < size; i++) {

                                    // For each message the user sent, an automatic
                                    // third_psychic_msg entry is appended just before it, matching
                                    // the reply onMsgReceived adds a second after a live send;
                                    // countAutoMessages grows by one for each.
                                    if (data.get(i).getSender().equals(userUuid)) {
                                        messagesList.add(new FullMessagePojo(getString(R.string.third_psychic_msg), getString(R.string.third_psychic_msg), timeFormatter(data.get(i).getCreatedAt()), parseDate((data.get(i).getCreatedAt()))));
                                        messagesList.add(new FullMessagePojo(data.get(i).getSender(), data.get(i).getText(), data.get(i).getTranslatedText(), timeFormatter(data.get(i).getCreatedAt()), data.get(i).getUuid(), parseDate(data.get(i).getCreatedAt())));
                                        countAutoMessages++;
                                    } else {
                                        messagesList.add(new FullMessagePojo(data.get(i).getSender(), data.get(i).getText(), data.get(i).getTranslatedText(), timeFormatter(data.get(i).getCreatedAt()), data.get(i).getUuid(), data.get(i).getStars(), parseDate(data.get(i).getCreatedAt()), psychic.getName()));
                                    }

                                    // The list reaches the full expected length only at the last
                                    // message of the conversation; e.g. total 3 with one user
                                    // message gives 4 entries and countAutoMessages 1, so its
                                    // created time is kept to date the greeting.
                                    if (messagesList.size() == total + countAutoMessages) {
                                        createdAt = data.get(i).getCreatedAt();
                                        Log.d(TAG, "requestMessages: " + createdAt);
                                        time = getTimeForAutoMsg(createdAt);
                                    }
                                }

                                // On the last page, e.g. offset 20 with total 25 gives 30 >= 25,
                                // the first greeting is appended at the end of the list, dated
                                // from the kept message.
                                if (offset + 10 >= total) {
                                    addAutoMsg(getString(R.string.first_psychic_msg), false, time, createdAt);
                                }

                                // The total is set again because the loop and the greeting raised
                                // countAutoMessages after the first update.
                                adapter.updateTotal(total + countAutoMessages);
                                adapter.notifyDataSetChanged();

                                if (toBottom) {
                                    goBottom(recyclerView);
                                }

                                // The conversation is marked read only after the page has been
                                // applied.
                                ErrorUtils.checkInternetConnection(() -> readConversation(convUUID), getContext());
                            }, e -> Log.d(TAG, "error = " + e.getMessage())
                    ));
        }, getContext());
    }

    @Override
    public void onMsgReceived(String txt, String textTranslated, String senderUUID, String time, String uuid) {

        // The entry is built on the calling thread, while the list changes below are posted to the
        // UI thread.
        FullMessagePojo pojo = new FullMessagePojo();
        pojo.setSender(senderUUID);
        pojo.setText(txt);
        pojo.setTime(timeFormatter(time));
        pojo.setTimeL(parseDate(time));
        pojo.setUuid(uuid);
        pojo.setName(psychic.getName());

        // Live messages go in at index 0, the opposite end to where history pages are appended.
        getActivity().runOnUiThread(() -> {
            messagesList.add(0, pojo);
            adapter.notifyDataSetChanged();

            // When the message is the user's own, the third_psychic_msg auto reply is added at the
            // top one second later.
            if (senderUUID.equals(App.getInstance().getSession().getUser().getUuid())) {
                handler.postDelayed(() -> {
                    addAutoMsg(getString(R.string.third_psychic_msg), true, null, null);
                    adapter.notifyDataSetChanged();
                    goBottom(recyclerView);
                }, 1000);
            }

            goBottom(recyclerView);
        });

        ErrorUtils.checkInternetConnection(() -> readConversation(convUUID), getContext());
        // Consumes the last purchase on every received message, including the psychic's replies.
        // While stopped there is no manager; the next message after onStart consumes it.
        if (billingManager != null) billingManager.consumeLastProduct();

    }

    @Override
    public void sendStars(String uuid, Number stars) {
        ErrorUtils.checkInternetConnection(() -> {
            disposable.add(
                    Api.getInstance().chat()
                            .evaluateMsg(uuid, new ChatVsCommonRequest(stars.intValue()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> Log.d(TAG, "rated!"), e -> {
                                onError(e);
                                Toast.makeText(getContext(), "" + e.getMessage(), Toast.LENGTH_LONG).show();
                            })
            );
        }, getContext());
    }

    /**
     * Fetches the non-psychic profile, rebuilds the session with the current tokens and the
     * returned user, then sets freeMsg from it; function runs only after that, so checkFreeMsg
     * decides on the fresh count, and on error it does not run.
     */
    private void getFreeMSg(Action function) {
        disposable.add(Api.getInstance().user().getNonPsychicProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fullNonPsychic -> {
                    LogInResponse logInResponse = new LogInResponse();
                    logInResponse.setAccessToken(App.getInstance().getSession().getAccessToken());
                    logInResponse.setRefreshToken(App.getInstance().getSession().getRefreshToken());
                    logInResponse.setUser(fullNonPsychic.getUser());
                    App.getInstance().setSession(logInResponse);
                    freeMsg = fullNonPsychic.getUser().getFreeMessages();

                    Log.d(TAG, "getFreeMSg: = " + freeMsg);
                    Log.d(TAG, "getFreeMSg:222 = " + fullNonPsychic.getUser().getFreeMessages());


                    if (function != null)
                        function.run();

                }, this::onError));
    }

    private void goToIdeas(View view) {
        // The bulb adds CategoriesFragment over the chat in containerTop with a back stack entry
        // named chat, and hides the keyboard.
        view.findViewById(R.id.light_bulb).setOnClickListener(view1 -> {
            ErrorUtils.checkInternetConnection(() ->
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.containerTop, CategoriesFragment.newInstance())
                            .addToBackStack("chat")
                            .commit(), getContext());
            Utils.hideKeyboard(getContext(), getView());
        });
    }

    private void initListeners(View view) {
        // Send runs the profile check first and goes on to checkFreeMsg only when it answers true;
        // false stops the send, with the missing-data dialog already shown.
        view.findViewById(R.id.button_chatbox_send).setOnClickListener(v -> checkProfileDone((isDone) -> {
            Log.d(TAG, "initListeners: checkProfileDone " + isDone);
            if (isDone) {
                checkFreeMsg();
            }
        }));

        view.findViewById(R.id.button_profile).setOnClickListener(v -> {
            openUserBirthProfile();
        });
    }

    /**
     * Once a check has passed, the callback gets true at once with no request; Consumer.accept may
     * throw, so that direct call is wrapped and a failure only logged.
     */
    private void checkProfileDone(Consumer<Boolean> function) {
        if (profileDoneFlag) {
            try {
                function.accept(true);
            } catch (Exception e) {
                Log.e(TAG, "checkProfileDone: ", e);
            }

        } else {
            ErrorUtils.checkInternetConnection(() -> getNonPsychicProfile(function), getContext());
        }
    }

    private void getNonPsychicProfile(Consumer<Boolean> function) {
        disposable.add(Api.getInstance().user().getNonPsychicProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fullNonPsychic -> {

                    String gender = fullNonPsychic.getProfile().getGender();
                    String date = fullNonPsychic.getProfile().getBirthDate();
                    String time = fullNonPsychic.getProfile().getBirthTime();
                    String country = fullNonPsychic.getProfile().getBirthCountry();
                    String city = fullNonPsychic.getProfile().getBirthCity();

                    Log.d(TAG, "gender = " + gender);

                    // The profile counts as complete only if gender is not unspecified and birth
                    // date, time, country and city are all non-null; e.g. a null city alone opens
                    // the dialog listing just the city line and answers false.
                    if (gender.equals("unspecified") || date == null || time == null || country == null || city == null) {
                        startErrorDialog(getErrorMessage(gender, date, time, country, city));
                        function.accept(false);
                    } else {
                        // Only a passing check is cached; a failing one is asked again on the next
                        // send, so edits in the profile editor are picked up.
                        profileDoneFlag = true;
                        function.accept(true);
                    }

                }, e -> {
                    onError(e);

                }));
    }

    /**
     * Builds the dialog text: a heading line, a blank line, then one line per missing field in the
     * order gender, date, time, country, city, using the same tests as getNonPsychicProfile.
     */
    private StringBuilder getErrorMessage(String gender, String date, String time, String country, String city) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.msg_dialog_chat)).append("\n").append("\n");
        if (gender.equals("unspecified"))
            stringBuilder.append(getString(R.string.gender)).append("\n");
        if (date == null)
            stringBuilder.append(getString(R.string.date_birth)).append("\n");
        if (time == null)
            stringBuilder.append(getString(R.string.time_birth)).append("\n");
        if (country == null)
            stringBuilder.append(getString(R.string.country_birth)).append("\n");
        if (city == null)
            stringBuilder.append(getString(R.string.city_birth)).append("\n");
        return stringBuilder;
    }

    private void startErrorDialog(StringBuilder stringBuilder) {
        String msg = new String(stringBuilder);
        new AlertDialog.Builder(getContext())
                .setTitle(ErrorUtils.changeFont(getString(R.string.missing_birth_data), getContext(), "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(ErrorUtils.changeFont(msg, getContext(), "fonts/HelveticaNeueLight.ttf"))
                .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), "fonts/HelveticaNeueBd.ttf"), (dialog1, which) -> {
                    // OK leads straight to the birth profile editor so the listed fields can be
                    // filled.
                    openUserBirthProfile();
                })
                .create()
                .show();
    }

    private void openUserBirthProfile() {
        hideKeyboard();
        // The editor is added on top of the chat in containerTop with a back stack entry, so back
        // returns to the chat.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.containerTop, new EditProfileFragment()).addToBackStack(null).commit();
    }

    /**
     * Picks how the chat starts: with autoMsgFlag the history is loaded and requestMessages adds
     * the greeting; for an existing conversation both greetings are placed at once; for a new one
     * the first appears after one second and the second two seconds after that.
     */
    private void showAutoMsg() {
        Log.d(TAG, "userFreemsg = " + App.getInstance().getSession().getUser().getFreeMessages());
        // freeMsg is read from the session here, before getFreeMSg's request returns, so the
        // second greeting depends on the stored count.
        freeMsg = App.getInstance().getSession().getUser().getFreeMessages();
        if (autoMsgFlag) {
            ErrorUtils.checkInternetConnection(() -> {
                requestMessages(0, true);
            }, getContext());
        } else if (!notExistConversation) {

            addAutoMsg(getString(R.string.first_psychic_msg), true, null, null);

            Log.d(TAG, "freemsg = " + freeMsg);

            // The second greeting is shown only while free messages remain.
            if (freeMsg > 0) {
                addAutoMsg(getString(R.string.second_psychic_msg), true, null, null);
            }
            adapter.notifyDataSetChanged();
            goBottom(recyclerView);
            autoMsgFlag = true;
        } else {
            handler.postDelayed(() -> {
                addAutoMsg(getString(R.string.first_psychic_msg), true, null, null);
                adapter.notifyDataSetChanged();
                goBottom(recyclerView);
                if (freeMsg > 0) {
                    handler.postDelayed(() -> {
                        addAutoMsg(getString(R.string.second_psychic_msg), true, null, null);
                        adapter.notifyDataSetChanged();
                        goBottom(recyclerView);
                        autoMsgFlag = true;
                    }, 2000);
                }
            }, 1000);
        }
    }

    /**
     * Auto messages use their own text as sender; with no time given the entry is stamped now,
     * otherwise the given display time is used and the sort time is parsed from createdAt with
     * BACKEND_DATE_FORMAT, leaving it unset if parsing fails.
     */
    private void addAutoMsg(String msg, boolean toTop, String timeAutoMsg, String createdAt) {
        FullMessagePojo pojo = new FullMessagePojo();
        pojo.setSender(msg);
        pojo.setText(msg);
        if (timeAutoMsg == null) {
            pojo.setTime(countTime());
            pojo.setTimeL(System.currentTimeMillis());
        } else {
            pojo.setTime(timeAutoMsg);
            try {
                pojo.setTimeL(Const.BACKEND_DATE_FORMAT.parse(createdAt).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // toTop puts the entry at index 0 like live messages; false appends it after the loaded
        // history.
        if (toTop) {
            messagesList.add(0, pojo);
        } else {
            messagesList.add(pojo);
        }


    }

    /**
     * Shows the unsent userMsg at index 0 with sender not_paid and the current time, used when a
     * purchase is cancelled.
     */
    private void addNotPaidMsg() {
        FullMessagePojo pojo = new FullMessagePojo();
        pojo.setText(userMsg);
        pojo.setTime(countTime());
        pojo.setTimeL(System.currentTimeMillis());
        pojo.setSender("not_paid");
        messagesList.add(0, pojo);
        adapter.notifyDataSetChanged();
        goBottom(recyclerView);
    }

    @Subscribe
    public void onEvent(QuestionEvent event) {
        // Replaces the input text with the question carried by the event, ready to send.
        editTextChat.setText(event.getQuestions());
        Log.d(TAG, "editText = " + editTextChat.getText().toString());
    }

    private void checkFreeMsg() {
        Log.d(TAG, "checkFreeMsg: freeMsg " + freeMsg);
        // The trimmed text is kept in userMsg first, since the paid path sends it later from
        // onPurchasesUpdated; empty input does nothing.
        userMsg = editTextChat.getText().toString().trim();
        if (!userMsg.isEmpty()) {
            // freeMsg is refreshed before the choice: with one or more free messages the text is
            // sent directly, otherwise the psychic profile and items are reloaded and then the
            // purchase starts.
            ErrorUtils.checkInternetConnection(() -> getFreeMSg(() -> {
                if (freeMsg > 0) {
                    ErrorUtils.checkInternetConnection(() -> sendMessage(userMsg), ChatFragment.this.getContext());
                } else {
                    ErrorUtils.checkInternetConnection(() -> getPsychicProfile(this::startBillingDialog), ChatFragment.this.getContext());
                }
            }), getContext());
        }
    }

    private void sendMessage(String msg) {
        messenger.sendMessage(msg, null, null);
        editTextChat.setText("");
        goBottom(recyclerView);
        Log.d(TAG, "sendMessage: ");
        // The local count is lowered without going below zero; the next send fetches it again
        // anyway.
        if (freeMsg > 0) {
            freeMsg--;
        }
        Utils.hideKeyboard(getContext(), getView());
        FirebaseUtils.logSimpleEvent(getContext(), "msg_sent_user");
    }

    private String getMsgPrice() {
        // The psychic's Android per-message rate is used as the id of a purchasable item;
        // fullPsychic must already be loaded by getPsychicProfile.
        return fullPsychic.getProfile().getPerMessageRateAndroid();
    }

    private void startBillingDialog() {
        Log.d(TAG, "startBillingDialog: " + getMsgPrice());
        try {
            // The rate string is parsed to an int and matched against purchaseItems ids; e.g. a
            // rate of 5 picks the item with id 5 and buys its store id.
            itemId = Integer.parseInt(getMsgPrice());

            Datum datum = null;


            for (Datum item : purchaseItems)
                if (item.getId().longValue() == itemId) {
                    datum = item;
                    break;
                }

            // No match is thrown so the catch handles it the same way as a bad number or missing
            // data.
            if (datum == null) {
                throw new Exception();
            } else {
                Datum finalItem = datum;
                ErrorUtils.checkInternetConnection(() -> billingManager.buyProduct(finalItem.getStoreId()), ChatFragment.this.getContext());
            }
        } catch (Exception e) {
            // Any failure above falls back to a fixed item id and store product, so a purchase is
            // still started.
            itemId = 102;
            ErrorUtils.checkInternetConnection(() -> billingManager.buyProduct("com.welratec.android.question3"), ChatFragment.this.getContext());
        }

        Utils.hideKeyboard(getContext(), getView());
    }


    private void getPsychicProfile(Action function) {
        // Zips the psychic profile and the first 10 android purchasable items into one Pair, so
        // both are set together before function runs; an error from either goes to onError and
        // skips function.
        disposable.add(Observable.zip(
                Api.getInstance().user().getPsychicProfileByUUID(psychicUUID),
                Api.getInstance().common().getPurchasableItems("android", 0, 10),
                Pair::new)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    Log.d(TAG, "getPsychicProfile: ");
                    fullPsychic = pair.first;

                    purchaseItems = new ArrayList<>();

                    for (Datum item : pair.second.getData()) {
                        // Keeps only store ids that contain question and not tarotfox; e.g.
                        // com.welratec.android.question3 is kept.
                        if (item.getStoreId().contains("tarotfox") || !item.getStoreId().contains("question"))
                            continue;
                        purchaseItems.add(item);
                    }

                    if (function != null)
                        function.run();

                }, this::onError));

    }

    @Override
    public void onPurchasesUpdated(int billingResponseCode, JSONObject json, String orderId) {
        Log.d(TAG, "receipt = " + json);
        Log.d(TAG, "responseCode = " + billingResponseCode);
        // Results that arrive after the fragment is detached are dropped, since the branches below
        // need getString and a context.
        if (!isAdded()) {
            Log.d(TAG, "detached !!!");
            return;
        }
        switch (billingResponseCode) {
            // Success sends the stored userMsg with itemId and the receipt JSON through the
            // messenger, then clears the input.
            case 0:
                Log.d(TAG, "StatusMessenger disconnected = " + messenger.isDisconnected());
                Log.d(TAG, "status billing = " + billingManager.mIsServiceConnected);
                messenger.sendMessage(userMsg, String.valueOf(itemId), json);
                editTextChat.setText("");
                FirebaseUtils.logSimpleEvent(getContext(), "in_app_purchase_INTERNAL_TEST");
                FirebaseUtils.logSimpleEvent(getContext(), "msg_sent_user");
                break;
            // Cancel shows a dialog and puts the text in the list as a not-paid entry.
            case 1:
                Log.d(TAG, "isAdded = " + isAdded());
                Utils.showAlertDialog(getString(R.string.purshase_canceled), getString(R.string.purchase_was_canceled), getContext()).show();
                addNotPaidMsg();
                FirebaseUtils.logSimpleEvent(getContext(), "question_purchase_cancelled");
                break;
            case -1:
            // These codes show a dialog asking the user to sign into a Google account.
            case 2:
                Utils.showNotAuthorizedInGoogleDialog(getString(R.string.sign_in), getString(R.string.please_sign_into_your_google_account_to_ask_psychic_a_question), getContext());
                break;
            // The remaining listed codes show a generic purchase error and log it; any code not
            // listed does nothing.
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                Utils.showAlertDialog(getString(R.string.purchase_status), getString(R.string.there_was_a_purchase_error), getContext()).show();
                FirebaseUtils.logSimpleEvent(getContext(), "question_purchase_error");
                break;
        }
    }

    /**
     * Nothing happens when billing setup finishes; purchases are started on demand in
     * startBillingDialog.
     */
    @Override
    public void onBillingClientSetupFinished(BillingManager billingManager, int billingResponseCode) {
    }
}
