package com.welratec.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.daimajia.swipe.SwipeLayout;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.welratec.android.chat.ChatFragment;
import com.welratec.android.chat.ChatsListFragment;
import com.welratec.android.chat.question.QuestionFragment;
import com.welratec.android.firebase.MyFirebaseMessagingService;
import com.welratec.android.main.MainActivity;
import com.welratec.android.main.PsychicsDescriptionFragment;
import com.welratec.android.main.PsychicsFragment;
import com.welratec.android.main.PsychicsPagerFragment;
import com.welratec.android.profile.EditProfileFragment;
import com.welratec.android.rest.Messenger;
import com.welratec.android.rest.pojo.response.auth.LogInResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J11 to J20: psychics and chat on the user's side, with the rules and error paths they rest on. */
public class UserChatTest extends AppTestBase {
    /**
     * UUID of the psychic shown as Aurora. It is used as the conversation target in POST paths and
     * as the sender of every push.
     */
    private static final String AURORA = "7d3f1c2a-5b6e-4a8f-9c1d-2e3f4a5b6c70";
    /**
     * Shared parser for HTTP response bodies and for turning a login response into the app's
     * LogInResponse.
     */
    private static final Gson GSON = new Gson();
    /**
     * Set after the ten extra psychics are in the backend's user map, so later calls in the same
     * JVM skip adding them again.
     */
    private static boolean extraPsychics;
    /**
     * Every socket opened by socket() in the current test, kept so tearDown can close them.
     */
    private final List<Socket> sockets = new ArrayList<>();

    /**
     * Closes helper sockets first, then the app's own connection, then resets the billing flags
     * and stored purchases and releases the Messenger instance, so the next test starts unpaid,
     * with no purchases and no live messenger.
     */
    @After
    public void tearDown() {
        sockets.forEach(Socket::close);
        if (App.getInstance().getSession() != null) Messenger.getInstance().disconnect();
        BillingClient.paid = false;
        BillingClient.clearPurchases();
        Messenger.release();
    }

    /**
     * Top-rated and newest lists, avatar rendering, paging and pull-to-refresh on the psychics
     * tab.
     */
    @Test // J11
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void psychicsTabListsTopRatedAndNewestPagesOnAndRefreshes() {
        // Three psychics plus the ten extras make 13, enough that the top-rated list needs a
        // second page.
        addExtraPsychics();
        signIn(newUser(true));
        MainActivity main = psychicsTab();
        PsychicsPagerFragment pager = main.getPsychicsPagerFragment();
        RecyclerView top = psychicList(pager, 0);
        // The extras are rated 1.0, so they sort below these three and the first three rows are
        // the original psychics.
        assertEquals(List.of("Selene", "Aurora", "Orion"), names(top, 3));
        ImageView avatar = row(top, 0).findViewById(R.id.avatar);
        // The avatar loads asynchronously, so the test polls until a drawable is set before
        // drawing it.
        waitUntil("the avatar", () -> avatar.getDrawable() != null);
        // the first draw starts Glide's cross-fade; the one after it shows the picture
        Bitmap drawn = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(drawn));
        idleFor(500);
        avatar.draw(new Canvas(drawn));
        // Reads the centre pixel of the second draw and compares it with the opaque colour of
        // Selene's served avatar.
        assertEquals("Selene's avatar colour", 0xFFE6E6FA, drawn.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));
        // tab_right switches to the newest list, the PsychicsFragment whose POSITION argument is
        // 1.
        pager.getView().findViewById(R.id.tab_right).performClick();
        RecyclerView newest = psychicList(pager, 1);
        // The extras joined in 2000, so they are the oldest and none reach the first three rows
        // here either.
        assertEquals(List.of("Selene", "Orion", "Aurora"), names(newest, 3));
        // Scrolling to position 9, the tenth row, is what makes the list fetch the next page; 10
        // shown plus 3 more gives 13.
        row(top, 9);
        waitUntil("the second page", () -> top.getAdapter().getItemCount() == 13);
        // The refresh is triggered directly. It is done once the position-0 list is a different
        // RecyclerView than before, has an adapter, and the refresher has stopped spinning.
        pager.onRefresh();
        waitUntil("a fresh first page", () -> psychicList(pager, 0) != top && psychicList(pager, 0).getAdapter() != null
                && !((SwipeRefreshLayout) pager.getView().findViewById(R.id.refresher)).isRefreshing());
    }

    /**
     * The profile's title, short description and about text must equal Aurora's name and her
     * stored services and description.
     */
    @Test // J12
    public void psychicProfileShowsServicesAndDescription() {
        signIn(newUser(true));
        MainActivity main = psychicsTab();
        View profile = openProfile(main, "Aurora");
        JsonObject p = backend.userByEmail("aurora@psychics.test").getAsJsonObject("profile");
        assertEquals("Aurora", text(profile, R.id.tvToolbarTitle));
        assertEquals(p.get("services").getAsString(), text(profile, R.id.shortDescription));
        assertEquals(p.get("description").getAsString(), text(profile, R.id.aboutPsychic));
    }

    /**
     * Ask starts a chat with two canned psychic greetings. A live answer arrives, and after
     * closing and reopening the history and a date header are shown.
     */
    @Test // J13
    public void askPsychicStartsAChatAndReopensItWithHistory() throws Exception {
        JsonObject user = newUser(true);
        signIn(user);
        MainActivity main = psychicsTab();
        View chat = openChat(main);
        // The two greetings appear with a delay, so 3.5 s of looper time passes before checking
        // them.
        idleFor(3500);
        assertTrue(has(chat, string(R.string.first_psychic_msg)));
        assertTrue(has(chat, string(R.string.second_psychic_msg)));
        // The backend reports the user's conversation with Aurora; its uuid lets Aurora answer
        // into it.
        String conv = call("GET", "/api/chat/user/" + AURORA + "/0/1", token(user), null).get("conversation").getAsString();
        // Aurora logs in and answers over her own socket, so the open chat must receive it live.
        say(socket(login("aurora@psychics.test", "aurora-pass")), conv, "The stars favour you");
        waitUntil("the live answer", () -> has(chat, "The stars favour you"));
        chat.findViewById(R.id.btnClose).performClick();
        idleFor(500);
        View again = openChat(main);
        waitUntil("the history", () -> has(again, "The stars favour you") && has(again, string(R.string.first_psychic_msg)));
        RecyclerView rv = again.findViewById(R.id.reyclerview_message_list);
        // The adapter is cast to the sticky-header interface so a header can be built and bound
        // for position 0.
        StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> headers = (StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder header = headers.onCreateHeaderViewHolder(rv);
        headers.onBindHeaderViewHolder(header, 0);
        // The messages were sent just now, so the header must show today's date as "MMM d" in the
        // default locale.
        assertEquals(new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date()), text(header.itemView, R.id.date));
    }

    /**
     * A new user starts with 3 free questions. Sending one shows it, leaves 2, and clears the
     * input.
     */
    @Test // J14
    public void aFreeQuestionGoesOutOverTheSocketAndComesBackAsABubble() {
        JsonObject user = newUser(true);
        signIn(user);
        View chat = openChat(psychicsTab());
        send(chat, "Will I travel this year?");
        waitUntil("the sent bubble", () -> has(chat, "Will I travel this year?"));
        assertEquals(2, freeMessages(user));
        assertEquals("", ((EditText) chat.findViewById(R.id.edittext_chatbox)).getText().toString());
    }

    /**
     * A user made with birthData false has no birth profile. Sending opens the missing-data
     * dialog, and its positive button leads to EditProfileFragment.
     */
    @Test // J14, the birth-data branch
    public void missingBirthDataOpensTheBirthProfileFirst() {
        JsonObject user = newUser(false);
        signIn(user);
        MainActivity main = psychicsTab();
        send(openChat(main), "Is love coming?");
        waitUntil("the missing-data dialog", () -> dialogShows(string(R.string.missing_birth_data)));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(500);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EditProfileFragment));
        // The count stays at 3, so no free question was spent on the blocked send.
        assertEquals(3, freeMessages(user));
    }

    /**
     * With all three free questions spent and billing left unpaid, the question stays as a
     * not-paid bubble and the purchase-canceled dialog shows.
     */
    @Test // J15
    public void withoutFreeMessagesTheUnpaidStoreLeavesANotPaidBubble() throws Exception {
        JsonObject user = newUser(true);
        spendFreeMessages(user, 3);
        signIn(user);
        View chat = openChat(psychicsTab());
        send(chat, "What about my career?");
        waitUntil("the not-paid bubble", () -> {
            TextView notPaid = chat.findViewById(R.id.msg_not_paid);
            return notPaid != null && "What about my career?".contentEquals(notPaid.getText());
        });
        assertTrue(dialogShows(string(R.string.purshase_canceled)));
    }

    /**
     * With free questions gone and billing set to paid, the question goes out as a purchase. Once
     * Aurora answers, her earnings list it with its item and receipt, and the purchase no longer
     * shows as owned.
     */
    @Test // J15, the paid branch (stand-in switched to paid by the test)
    public void aPaidQuestionGoesOutWithItsItemAndReceiptAndIsConsumed() throws Exception {
        JsonObject user = newUser(true);
        String conv = spendFreeMessages(user, 3);
        signIn(user);
        BillingClient.paid = true;
        View chat = openChat(psychicsTab());
        send(chat, "Shall I move abroad?");
        waitUntil("the paid bubble", () -> has(chat, "Shall I move abroad?"));
        JsonObject aurora = login("aurora@psychics.test", "aurora-pass");
        say(socket(aurora), conv, "Yes, next spring");
        // Polls until the backend lists an earning for this conversation in Aurora's earnings.
        waitUntil("the earning", () -> earningOf(aurora, conv) != null);
        JsonObject earning = earningOf(aurora, conv);
        assertEquals(102, earning.getAsJsonObject("item").get("id").getAsInt());
        // The receipt is checked as raw JSON text for the product name it must carry.
        assertTrue(earning.get("receipt").toString().contains("question3"));
        // An empty owned list means the app consumed the purchase after sending.
        assertTrue(ownedPurchases().isEmpty());
    }

    /**
     * An answer stored before sign-in drives the tab badge and the psychics badge to 1. A vibe
     * update leaves the chat badge alone, and opening the chat marks it read. Later answers then
     * arrive live in the open chat.
     */
    @Test // J16
    public void liveMessagesArriveAreMarkedReadAndDriveTheUnreadBadges() throws Exception {
        JsonObject user = newUser(true);
        String conv = spendFreeMessages(user, 1);
        Socket aurora = socket(login("aurora@psychics.test", "aurora-pass"));
        say(aurora, conv, "First answer");
        // Waits until the backend reports the conversation unread, so the badges have something to
        // count at sign-in.
        waitUntil("the answer stored", () -> unread(user));
        signIn(user);
        MainActivity main = psychicsTab();
        View psychics = main.getPsychicsPagerFragment().getView();
        waitUntil("both badges", () -> shows(tabBadge(main), "1") && shows(psychics.findViewById(R.id.tvBadge), "1"));
        main.updateVibes(main.getIntent()); // a vibe count (0) must not reach the chat badge
        // Gives any late replies time to change the badge before it is checked again.
        settle();
        assertTrue(shows(psychics.findViewById(R.id.tvBadge), "1"));
        psychics.findViewById(R.id.btnChat).performClick();
        waitUntil("the chats list", () -> has(listView(main), "First answer"));
        View chat = rowOf(listView(main), "First answer");
        chat.performClick();
        // Opening the row must make the backend mark the conversation read and hide the tab badge.
        waitUntil("the read marking", () -> !unread(user) && tabBadge(main).getVisibility() == View.GONE);
        View open = fragment(main, ChatFragment.class).getView();
        say(aurora, conv, "A live answer");
        waitUntil("the live answer", () -> has(open, "A live answer"));
    }

    /**
     * Setting 4 stars on Aurora's answer must store 4 on that message in the backend.
     */
    @Test // J17
    public void ratingAnAnswerStoresTheStars() throws Exception {
        JsonObject user = newUser(true);
        String conv = spendFreeMessages(user, 1);
        say(socket(login("aurora@psychics.test", "aurora-pass")), conv, "Rate me");
        signIn(user);
        View chat = openChat(psychicsTab());
        waitUntil("the answer", () -> has(chat, "Rate me"));
        ((me.zhanghai.android.materialratingbar.MaterialRatingBar) chat.findViewById(R.id.rate_msg)).setRating(4);
        // The rating is sent asynchronously, so the test polls the newest message of the
        // conversation, data[0] of a page of one, until its stars field reads 4.
        waitUntil("the stars stored", () -> {
            JsonArray msgs = call("GET", "/api/chat/conversation/" + conv + "/0/1", token(user), null).getAsJsonArray("data");
            return msgs.get(0).getAsJsonObject().has("stars") && msgs.get(0).getAsJsonObject().get("stars").getAsInt() == 4;
        });
    }

    /**
     * The light bulb opens the idea categories. Picking Love and then its first question puts that
     * question into the chat input.
     */
    @Test // J18
    public void aQuestionIdeaFillsTheInput() {
        signIn(newUser(true));
        MainActivity main = psychicsTab();
        View chat = openChat(main);
        chat.findViewById(R.id.light_bulb).performClick();
        waitUntil("the categories", () -> has(top(main), "Love"));
        rowOf(top(main), "Love").performClick();
        // backendQuestion(0, 0) reads the first question of the first category, which this test
        // takes to be Love.
        String first = backendQuestion(0, 0);
        waitUntil("the questions", () -> has(top(main), first));
        rowOf(top(main), first).performClick();
        waitUntil("the filled input", () -> first.contentEquals(((EditText) chat.findViewById(R.id.edittext_chatbox)).getText()));
    }

    @Test // J18, paging of the ideas lists
    public void questionIdeasLoadTheNextPageAndKeepTheWholeList() throws Exception {
        // questions returns the backend's own list, so padding it here to 12 entries changes what
        // the Future category serves.
        List<String> future = questions(4);
        while (future.size() < 12) future.add("Future question " + future.size());
        signIn(newUser(true));
        MainActivity main = psychicsTab();
        openChat(main).findViewById(R.id.light_bulb).performClick();
        waitUntil("the categories", () -> has(top(main), "Future"));
        rowOf(top(main), "Future").performClick();
        waitUntil("the questions", () -> fragment(main, QuestionFragment.class) != null && fragment(main, QuestionFragment.class).getView() != null);
        RecyclerView rv = fragment(main, QuestionFragment.class).getView().findViewById(R.id.recycler_view);
        // The first page is complete once at least 10 rows are in the adapter.
        waitUntil("the first page", () -> rv.getAdapter().getItemCount() >= 10);
        rv.scrollToPosition(9);
        // Scrolling to row 9 loads the next page. Exactly 12 means the 2 remaining questions were
        // appended with nothing lost or doubled.
        waitUntil("both pages", () -> rv.getAdapter().getItemCount() == 12);
    }

    /**
     * A short drag that springs back must still let a click open the chat. After that, opening the
     * row's swipe layout and pressing delete removes it from the list.
     */
    @Test // J19, with a short swipe that springs back first
    public void chatsListShowsConversationsAndSwipeDeletes() throws Exception {
        JsonObject user = newUser(true);
        String conv = spendFreeMessages(user, 1);
        signIn(user);
        MainActivity main = psychicsTab();
        main.getPsychicsPagerFragment().getView().findViewById(R.id.btnChat).performClick();
        waitUntil("the chats list", () -> has(listView(main), "Aurora") && has(listView(main), "question 0"));
        View swiped = rowOf(listView(main), "Aurora");
        // slide drags across the row's vertical middle through the listed x positions, ending well
        // short of a full swipe.
        slide(swiped, swiped.getHeight() / 2f, 100, 200, 188, 180, 180);
        idleFor(500);
        swiped.performClick();
        waitUntil("the chat after the short swipe", () -> fragment(main, ChatFragment.class) != null && fragment(main, ChatFragment.class).getView() != null);
        fragment(main, ChatFragment.class).getView().findViewById(R.id.btnClose).performClick();
        waitUntil("the list again", () -> fragment(main, ChatFragment.class) == null && has(listView(main), "Aurora"));
        // Lets pending loads finish before the row is looked up again, so the row found is the one
        // the list keeps.
        waitForQuietNetwork();
        View row = rowOf(listView(main), "Aurora");
        ((SwipeLayout) row.findViewById(R.id.swipe_layout)).open();
        row.findViewById(R.id.button_delete).performClick();
        waitUntil("the row gone", () -> !has(listView(main), "Aurora"));
        // The deleted conversation still comes back with the same uuid but without a message
        // field, so deleting clears the list entry's message, not the conversation record.
        JsonObject summary = call("GET", "/api/chat/conversation/0/10", token(user), null).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(conv, summary.get("uuid").getAsString());
        assertFalse(summary.has("message"));
    }

    /**
     * Two chats in the list, Aurora's with an avatar and Extra 0's without one. A push reorders
     * the list, and the row rebound to Extra 0 must not keep Aurora's drawable.
     */
    @Test // J19, a row reused for a psychic without an avatar
    public void aReusedChatsRowDoesNotKeepTheLastAvatar() throws Exception {
        addExtraPsychics();
        JsonObject user = newUser(true);
        String withAurora = spendFreeMessages(user, 1);
        // Opens a conversation with the first extra psychic by its uuid; the user's own message
        // gives it a list entry.
        String withExtra = call("POST", "/api/chat/conversation/extra-psychic-0", token(user), null).get("uuid").getAsString();
        say(socket(user), withExtra, "Hello Extra");
        signIn(user);
        MainActivity main = psychicsTab();
        main.getPsychicsPagerFragment().getView().findViewById(R.id.btnChat).performClick();
        waitUntil("both chats", () -> has(listView(main), "Hello Extra") && has(listView(main), "Aurora"));
        ImageView auroraAvatar = rowOf(listView(main), "Aurora").findViewById(R.id.avatar);
        // Waits until Aurora's row shows a loaded picture rather than the default ic_user
        // drawable.
        waitUntil("Aurora's avatar", () -> auroraAvatar.getDrawable() != null && !(auroraAvatar.getDrawable().getConstantState()
                .equals(main.getDrawable(R.drawable.ic_user).getConstantState())));
        Object aurora = auroraAvatar.getDrawable();
        say(socket(user), withAurora, "Hello again Aurora");
        // Polls until Aurora's conversation is first in the backend's list, so the push below
        // refreshes into the new order.
        waitUntil("Aurora's chat on top", () -> call("GET", "/api/chat/conversation/0/1", token(user), null)
                .getAsJsonArray("data").get(0).getAsJsonObject().get("uuid").getAsString().equals(withAurora));
        push(withAurora, "0");
        waitUntil("the reordered list", () -> has(listView(main), "Hello again Aurora"));
        // Compares identity: Extra 0's row must not show the very drawable object Aurora's row
        // had.
        assertNotSame(aurora, ((ImageView) rowOf(listView(main), "Extra 0").findViewById(R.id.avatar)).getDrawable());
    }

    /**
     * A push for an unread answer shows a notification titled Aurora and refreshes the chats list.
     * Tapping the notification opens the chat.
     */
    @Test // J20
    public void aChatPushNotifiesRefreshesTheListAndOpensTheChat() throws Exception {
        JsonObject user = newUser(true);
        String conv = call("POST", "/api/chat/conversation/" + AURORA, token(user), null).get("uuid").getAsString();
        signIn(user);
        MainActivity main = psychicsTab();
        main.getPsychicsPagerFragment().getView().findViewById(R.id.btnChat).performClick();
        idleFor(500);
        say(socket(login("aurora@psychics.test", "aurora-pass")), conv, "News from Aurora");
        waitUntil("the answer stored", () -> unread(user));
        push(conv, "1");
        waitUntil("the refreshed list", () -> has(listView(main), "News from Aurora"));
        // Reads the first notification posted to the shadow NotificationManager; its title comes
        // from the push's gcm.n.title.
        Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Aurora", n.extras.getString(Notification.EXTRA_TITLE));
        // The pending intent's saved intent is used to launch a fresh MainActivity, as a tap on
        // the notification would.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitUntil("the chat from the push", () -> fragment(opened, ChatFragment.class) != null
                && has(fragment(opened, ChatFragment.class).getView(), "News from Aurora"));
    }

    /**
     * With the app's socket dropped, an answer sent meanwhile is missed live; the push for the
     * open conversation must reload it into the chat.
     */
    @Test // J20, an open chat whose socket dropped reconnects and reloads on a push
    public void aPushForTheOpenChatReloadsItAfterTheSocketDropped() throws Exception {
        JsonObject user = newUser(true);
        String conv = spendFreeMessages(user, 1);
        signIn(user);
        View chat = openChat(psychicsTab());
        waitUntil("the history", () -> has(chat, "question 0"));
        Messenger.getInstance().disconnect();
        idleFor(500);
        say(socket(login("aurora@psychics.test", "aurora-pass")), conv, "Missed while offline");
        waitUntil("the answer stored", () -> unread(user));
        push(conv, "1");
        waitUntil("the reloaded chat", () -> has(chat, "Missed while offline"));
    }

    /**
     * Two sends while the socket is down must produce exactly one bubble for the echoed second
     * message.
     */
    @Test // J16, two sends while the socket reconnects: one join, one echo
    public void twoSendsWhileTheSocketConnectsShowTheEchoOnce() throws Exception {
        signIn(newUser(true));
        View chat = openChat(psychicsTab());
        // The socket has to be up first, so that the disconnect below really drops a live
        // connection.
        waitUntil("the socket up", () -> !Messenger.getInstance().isDisconnected());
        Messenger.getInstance().disconnect();
        waitUntil("the socket closed", () -> Messenger.getInstance().isDisconnected());
        settle();
        Messenger.getInstance().sendMessage("Hello?", null, null);
        Messenger.getInstance().sendMessage("Hello again?", null, null);
        waitUntil("the echo", () -> has(chat, "Hello again?"));
        settle();
        RecyclerView rv = chat.findViewById(R.id.reyclerview_message_list);
        int shown = 0;
        // Counts visible message rows that show the text; more than one would mean a doubled echo.
        for (int i = 0; i < rv.getChildCount(); i++) if (has(rv.getChildAt(i), "Hello again?")) shown++;
        assertEquals(1, shown);
    }

    /**
     * Two free questions are left after the setup. One spends the first, and while Two is pending
     * the user's other socket spends the last, so the backend refuses Two and the app shows the
     * purchase-status dialog.
     */
    @Test // the purchase-error dialog on a socket error (the free message spent elsewhere meanwhile)
    public void aQuestionRefusedByTheBackendShowsThePurchaseError() throws Exception {
        JsonObject user = newUser(true);
        String conv = spendFreeMessages(user, 1);
        signIn(user);
        View chat = openChat(psychicsTab());
        send(chat, "One");
        waitUntil("the first bubble", () -> has(chat, "One"));
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("Two");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        Thread.sleep(500);
        say(socket(user), conv, "Elsewhere");
        while (freeMessages(user) != 0) Thread.sleep(20);
        waitUntil("the purchase-error dialog", () -> dialogShows(string(R.string.purchase_status)));
    }

    /**
     * Whitespace only: after a second of looper time the free count must still be 3.
     */
    @Test // a harmless mistake: a blank question is not sent
    public void aBlankQuestionIsNotSent() {
        JsonObject user = newUser(true);
        signIn(user);
        View chat = openChat(psychicsTab());
        send(chat, "   ");
        idleFor(1000);
        assertEquals(3, freeMessages(user));
    }

    // ---- helpers

    private static JsonObject call(String method, String path, String token, JsonObject body) {
        // Sends one HTTP request to the backend and parses the body as a JSON object. Any failure
        // is rethrown unchecked, so callers need not declare it.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.httpPort() + path).openConnection();
            c.setRequestMethod(method);
            // The token goes into the authorization header as is, with no scheme prefix.
            if (token != null) c.setRequestProperty("authorization", token);
            if (body != null) {
                // Output is enabled only when there is a body, so GET and bodyless POST calls send
                // none.
                c.setDoOutput(true);
                c.getOutputStream().write(body.toString().getBytes(UTF_8));
            }
            // For status 400 and above the error stream is read, so an error body comes back as
            // JSON instead of an exception from getInputStream.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return GSON.fromJson(new String(in.readAllBytes(), UTF_8), JsonObject.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a flat object from alternating keys and values; json("email", "a", "password", "b")
     * gives {"email":"a","password":"b"}. An odd count fails on the last key.
     */
    private static JsonObject json(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Returns the whole login response. token reads its accessToken and freeMessages reads its
     * user.email.
     */
    private static JsonObject login(String email, String password) {
        return call("POST", "/api/user/auth-local", null, json("email", email, "password", password));
    }

    private static String token(JsonObject login) {
        return login.get("accessToken").getAsString();
    }

    private static JsonObject newUser(boolean birthData) {
        // nanoTime keeps each email distinct, so every test gets its own account and counters.
        String email = "chat" + System.nanoTime() + "@example.test";
        call("POST", "/api/user/non-psychic/registration/email", null,
                json("email", email, "password", "secret1", "name", "Tess", "gender", birthData ? "female" : "unspecified"));
        JsonObject login = login(email, "secret1");
        // Only users made with birthData get the birth profile. The unspecified-gender user
        // without one is what the missing-birth-data test relies on.
        if (birthData) call("PUT", "/api/user/non-psychic/profile", token(login), json("birthDate", "1990-04-02",
                "birthTime", "10:30", "birthCountry", "France", "birthCity", "Paris", "countryISO", "FR"));
        return login;
    }

    /** The device holds this session, as after an earlier login. */
    private static void signIn(JsonObject login) {
        // Turns the login JSON into the app's LogInResponse and installs it as the session,
        // skipping the login screen.
        App.getInstance().setSession(GSON.fromJson(login, LogInResponse.class));
    }

    private static int freeMessages(JsonObject login) {
        String email = login.getAsJsonObject("user").get("email").getAsString();
        // Reads the counter from the backend's stored user directly, not over HTTP.
        return backend.userByEmail(email).getAsJsonObject("user").get("freeMessages").getAsInt();
    }

    private static boolean unread(JsonObject login) {
        // Looks only at the first conversation in the user's list, which holds the only
        // conversation wherever this is called.
        JsonObject c = call("GET", "/api/chat/conversation/0/1", token(login), null).getAsJsonArray("data").get(0).getAsJsonObject();
        return !c.get("read").getAsBoolean();
    }

    /** Opens the conversation with Aurora and sends n questions from the user's own socket. */
    private String spendFreeMessages(JsonObject user, int n) throws Exception {
        // Waits for 3 - n free questions, so it relies on a new user starting with 3 and on n
        // being at most 3; n = 1 waits for 2.
        String conv = call("POST", "/api/chat/conversation/" + AURORA, token(user), null).get("uuid").getAsString();
        Socket s = socket(user);
        for (int i = 0; i < n; i++) say(s, conv, "question " + i);
        waitUntil("the questions spent", () -> freeMessages(user) == 3 - n);
        return conv;
    }

    /**
     * Opens a dedicated socket.io connection to the chat namespace as the given login and blocks
     * until it is connected.
     */
    private Socket socket(JsonObject login) throws Exception {
        IO.Options o = new IO.Options();
        // forceNew gives each call its own connection, so the user's helper socket and Aurora's
        // never share one.
        o.forceNew = true;
        o.query = "auth=" + token(login);
        o.transports = new String[]{"websocket"};
        Socket s = IO.socket("http://127.0.0.1:" + backend.socketPort() + "/chat", o);
        CountDownLatch up = new CountDownLatch(1);
        // The listener is registered before connect so the connect event cannot be missed; the
        // assert fails the test after 10 s.
        s.on(Socket.EVENT_CONNECT, a -> up.countDown());
        s.connect();
        assertTrue(up.await(10, TimeUnit.SECONDS));
        sockets.add(s);
        return s;
    }

    private static void say(Socket s, String conv, String text) throws Exception {
        // Fire and forget: nothing waits for a reply, so callers poll the backend for the effect.
        s.emit("sendMessage", new JSONObject().put("conversation", conv).put("text", text));
    }

    private static JsonObject earningOf(JsonObject psychic, String conv) {
        // Scans the first 100 earnings of the psychic and returns the one for this conversation,
        // or null until it exists.
        for (var e : call("GET", "/api/common/earnings/0/100", token(psychic), null).getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("conversation").getAsString().equals(conv)) return e.getAsJsonObject();
        }
        return null;
    }

    private static List<?> ownedPurchases() {
        // A separate billing client with no-op listeners, used only to ask which in-app purchases
        // are still owned.
        BillingClient client = BillingClient.newBuilder(App.getInstance()).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) { }
            @Override public void onBillingServiceDisconnected() { }
        });
        // Lets the connection callback run before querying.
        idleFor(100);
        return client.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /** Plays FCM: hands the service a chat push from Aurora on a worker thread. */
    private static void push(String conv, String badge) throws Exception {
        // The data keys name Aurora as sender, the conversation and the badge count. The gcm.n
        // keys make RemoteMessage carry a notification with the title Aurora.
        Bundle b = new Bundle();
        b.putString("sender", AURORA);
        b.putString("message", "new message");
        b.putString("type", "message");
        b.putString("conversation", conv);
        b.putString("badge", badge);
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Aurora");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Runs the handler on a new thread and joins it, so the helper returns only after the
        // service has handled the push.
        Thread t = new Thread(() -> service.onMessageReceived(new RemoteMessage(b)));
        t.start();
        t.join();
    }

    private static MainActivity psychicsTab() {
        MainActivity main = startApp();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // The tab is ready once the top-rated list exists, has an adapter and shows at least one
        // row.
        waitUntil("the psychics", () -> main.getPsychicsPagerFragment().getView() != null
                && psychicList(main.getPsychicsPagerFragment(), 0) != null
                && psychicList(main.getPsychicsPagerFragment(), 0).getAdapter() != null
                && psychicList(main.getPsychicsPagerFragment(), 0).getChildCount() > 0);
        return main;
    }

    private static RecyclerView psychicList(Fragment pager, int position) {
        // Searches the pager's child fragments for the list at the given position whose view
        // exists, and returns null otherwise, so callers poll with it.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof PsychicsFragment && f.getArguments().getInt("POSITION") == position && f.getView() != null) {
                return f.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    private static List<String> names(RecyclerView rv, int count) {
        List<String> names = new ArrayList<>();
        // Each row is scrolled into view first, so positions beyond the screen still yield a name.
        for (int i = 0; i < count; i++) names.add(text(row(rv, i), R.id.tvName));
        return names;
    }

    /** The row at this position, scrolled into view. */
    private static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        // Waits for the holder, because scrolling lays out rows asynchronously.
        waitUntil("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View openProfile(MainActivity main, String name) {
        RecyclerView top = psychicList(main.getPsychicsPagerFragment(), 0);
        // Only the first three top-rated rows are searched; a name outside them gives index -1.
        int i = names(top, 3).indexOf(name);
        row(top, i).performClick();
        waitUntil("the profile", () -> fragment(main, PsychicsDescriptionFragment.class) != null
                && fragment(main, PsychicsDescriptionFragment.class).getView() != null);
        return fragment(main, PsychicsDescriptionFragment.class).getView();
    }

    /** From the Psychics tab, Aurora's profile, then Ask. */
    private static View openChat(MainActivity main) {
        // Reuses an already open profile, so a second call after closing the chat goes straight to
        // Ask.
        View profile = fragment(main, PsychicsDescriptionFragment.class) != null ? fragment(main, PsychicsDescriptionFragment.class).getView()
                : openProfile(main, "Aurora");
        profile.findViewById(R.id.btnAskPsychic).performClick();
        waitUntil("the chat", () -> fragment(main, ChatFragment.class) != null && fragment(main, ChatFragment.class).getView() != null);
        // Gives the chat a short moment after its view appears, before callers read it.
        idleFor(200);
        return fragment(main, ChatFragment.class).getView();
    }

    private static void send(View chat, String text) {
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText(text);
        chat.findViewById(R.id.button_chatbox_send).performClick();
    }

    private static View listView(MainActivity main) {
        Fragment f = null;
        // Keeps the last chats-list fragment found in the manager's list.
        for (Fragment g : main.getSupportFragmentManager().getFragments()) if (g instanceof ChatsListFragment) f = g;
        // Without a list view it returns an empty detached View, so has() is simply false while
        // polling instead of failing.
        return f == null || f.getView() == null ? new View(main) : f.getView();
    }

    private static TextView tabBadge(MainActivity main) {
        // The badge lives in the custom view of tab 2.
        return ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).getCustomView().findViewById(R.id.tvBadge);
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        T found = null;
        // Searches only the activity's top-level fragments and keeps the last match.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found = type.cast(f);
        return found;
    }

    private static boolean shows(TextView badge, String text) {
        return badge.getVisibility() == View.VISIBLE && text.contentEquals(badge.getText());
    }

    /** Lets the backend's remaining answers come in. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms real time plus 10 ms of looper time, about 1.2 s, give network
        // replies time to arrive and the main thread time to apply them.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idleFor(10);
        }
    }

    private static String string(int id) {
        return App.getInstance().getString(id);
    }

    private static boolean has(View root, String text) {
        return find(root, text) != null;
    }

    /** The view (row) directly under a RecyclerView or list that shows this text. */
    private static View rowOf(View root, String text) {
        View v = find(root, text);
        assertNotNull("no row shows " + text, v);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static View find(View view, String text) {
        // Hidden views and their whole subtrees are skipped, so only visible text counts.
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        // Matches exact text and ignores EditText, so text typed into the chat box never counts as
        // a bubble.
        if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())) return view;
        // Depth first in child order; the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- stand-in content the stored data does not have: more psychics and question ideas

    private static Object field(Object o, String name) throws Exception {
        // Reads a field declared on the object's own runtime class, not one inherited from a
        // superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String backendQuestion(int category, int index) {
        try {
            // Wraps the checked reflection errors so a lambda in waitUntil can use the result.
            return questions(category).get(index);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> questions(int category) throws Exception {
        // Follows backend.state.data.questionCategories to the given category and returns its own
        // questions list, not a copy.
        List<?> categories = (List<?>) field(field(field(backend, "state"), "data"), "questionCategories");
        return (List<String>) field(categories.get(category), "questions");
    }

    /** Ten more psychics, lowest rated and oldest, so the list has a second page. */
    @SuppressWarnings("unchecked")
    private static synchronized void addExtraPsychics() {
        // synchronized together with the flag keeps the ten users from being added twice.
        if (extraPsychics) return;
        try {
            Object state = field(backend, "state");
            Map<String, Object> users = (Map<String, Object>) field(state, "users");
            // The backend's User class is loaded by name and built through its no-arg constructor,
            // bypassing any normal registration.
            Constructor<?> make = Class.forName("standin.State$User").getDeclaredConstructor();
            make.setAccessible(true);
            for (int i = 0; i < 10; i++) {
                // Each extra gets a uuid, name, email, psychic type, a join date in 2000 and
                // rating 1.0. That puts it last in both lists and gives it no avatar.
                Object u = make.newInstance();
                set(u, "uuid", "extra-psychic-" + i);
                set(u, "name", "Extra " + i);
                set(u, "email", "extra" + i + "@psychics.test");
                set(u, "type", "psychic");
                set(u, "joined", "2000-01-0" + i);
                set(field(u, "profile"), "rating", "1.0");
                // Keyed by the same uuid the conversation POST in the reused-row test uses.
                users.put("extra-psychic-" + i, u);
            }
            extraPsychics = true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // Writes a declared field of the object's runtime class regardless of its access modifier.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
