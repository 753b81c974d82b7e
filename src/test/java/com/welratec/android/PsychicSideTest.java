/*
 * Runs the psychic's side of the app end to end. A newly registered asking user talks straight to
 * the backend over HTTP (OkHttp and Gson) and to the chat server over a socket.io connection,
 * while the app, driven through its views, logs in as a psychic account to read, answer, edit or
 * set a price. Each test pairs an action on one side with a check on the other and polls with
 * until, which runs the main looper 20 ms before every check. Tests that change a psychic's stored
 * profile write the old values back in a finally block. Every asking user's generated name is put
 * into the question text, so its rows can be found by text.
 */
package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welratec.android.auth.LoginFragment;
import com.welratec.android.chat.ChatsListFragment;
import com.welratec.android.chat.PsychicChatFragment;
import com.welratec.android.main.MainActivity;
import com.welratec.android.profile.ProfileFragment;
import com.welratec.android.psychic.BaseEditFragment;
import com.welratec.android.psychic.EditMyServicesFragment;
import com.welratec.android.psychic.UserProfileFragment;
import com.welratec.android.psychic.ViewMyEarningsFragment;
import com.welratec.android.rest.Messenger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** J21 to J25: the psychic's side, and the rules its chat rests on. */
public class PsychicSideTest extends AppTestBase {
    /**
     * One client for every call, held statically so its connection pool lasts across all the tests
     * in the class.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Bumped once per newUser; together with the nanoTime digits it keeps names from repeating
     * within one run.
     */
    private static int count;

    /**
     * Messenger.release is a static call, so its state lives outside any single test; it is
     * released before each test starts.
     */
    @Before
    public void freshSocket() {
        Messenger.release();
    }

    /**
     * The question sent over the socket must show in the psychic's chat list and chat, and the
     * typed answer must become the newest message the user reads back.
     */
    @Test
    public void j21PsychicSeesTheQuestionAndTheAnswerReachesTheUser() throws Exception {
        String[] user = newUser();
        // One unpaid message; the returned conversation id is later used to read the user's side
        // of the chat.
        String conv = ask(user, "aurora", "Will I find my keys? " + user[2], 1, false);
        MainActivity main = loginAs("aurora");
        View chat = openChat(main, "Will I find my keys? " + user[2]);
        // find matches on a part of the text, so the exact comparison here also checks the user's
        // name suffix.
        assertEquals("Will I find my keys? " + user[2], find(chat, "Will I find my keys?").getText().toString());
        answer(chat, "Under the sofa.", user, conv);
    }

    /**
     * The birth data the user stores through the API must show on the profile screen opened from
     * the chat's profile button.
     */
    @Test
    public void j22PsychicSeesTheAskingUsersBirthProfile() throws Exception {
        String[] user = newUser();
        call("PUT", "api/user/non-psychic/profile", user[0], "{\"gender\":\"female\",\"birthDate\":\"1990-04-12\","
                + "\"birthTime\":\"07:30\",\"birthCountry\":\"Canada\",\"birthCity\":\"Toronto, Ontario\",\"countryISO\":\"CA\"}");
        ask(user, "aurora", "What about my stars? " + user[2], 1, false);
        MainActivity main = loginAs("aurora");
        openChat(main, "What about my stars? " + user[2]).findViewById(R.id.button_profile).performClick();
        View profile = shown(main, UserProfileFragment.class).getView();
        // The screen fills in after a load, so only the birth date is waited for; the other fields
        // are then checked once and must arrive in the same update.
        until("the birth profile", () -> find(profile, "1990-04-12") != null);
        for (String s : new String[]{"female", "07:30", "Canada", "Toronto, Ontario"}) assertTrue(s, find(profile, s) != null);
    }

    /**
     * Saves services and description through the two editors, checks both on the public profile
     * API, then reopens the services editor to see the stored text.
     */
    @Test
    public void j23ServicesAndDescriptionAreStoredAndShown() throws Exception {
        // Taken before the try, so the finally block can restore the profile even when the UI
        // steps fail.
        String token = psychicToken("orion");
        try {
            MainActivity main = loginAs("orion");
            save(main, R.id.btnMyServices, "Career, money, astrology", "Tarot for careers");
            save(main, R.id.btnMyDescriptions, "Astrologer and reader", "Reader of stars.");
            // The public profile is read with no token.
            JsonObject profile = call("GET", "api/user/psychic/profile/" + uuid("orion"), null, null).getAsJsonObject("profile");
            assertEquals("Tarot for careers", profile.get("services").getAsString());
            assertEquals("Reader of stars.", profile.get("description").getAsString());
            profileView(main).findViewById(R.id.btnMyServices).performClick();
            View editor = shown(main, EditMyServicesFragment.class).getView();
            until("the stored services", () -> "Tarot for careers".equals(((EditText) editor.findViewById(R.id.etDescription)).getText().toString()));
        } finally {
            // Writes back the starting values; save waits for the text to begin with "Career,
            // money, astrology" and "Astrologer and reader", so a later run fails unless these are
            // restored.
            call("PUT", "api/user/psychic/profile", token, "{\"services\":\"Career, money, astrology\",\"description\":"
                    + "\"Astrologer and reader who helps with work, money and big decisions.\"}");
        }
    }

    /**
     * 51 paid questions make the earnings list fill a first page of 50 and then load more when
     * scrolled, and a rebuilt view must still hold every row.
     */
    @Test
    public void j24EarningsListThePaidAnsweredQuestionsPageByPage() throws Exception {
        String[] user = newUser();
        // 51 is one more than the first page of 50, so at least one row has to come from the
        // second page.
        String conv = ask(user, "selene", "Paid question", 51, true);
        // A single psychic reply with no receipt, sent with the psychic's token to the user.
        say(psychicToken("selene"), conv, user[1], "Paid answer", 1, null);
        // Page size 1 is requested only to read pagination.total; that total also counts earnings
        // from earlier runs, so it is compared with the list size instead of a fixed number.
        long total = call("GET", "api/common/earnings/0/1", psychicToken("selene"), null).getAsJsonObject("pagination").get("total").getAsLong();
        MainActivity main = loginAs("selene");
        profileView(main).findViewById(R.id.btnMyEarnings).performClick();
        RecyclerView list = shown(main, ViewMyEarningsFragment.class).getView().findViewById(R.id.recycler_earnings);
        until("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 50);
        until("the first row", () -> find(list, user[2]) != null && find(list, "$1.99") != null);
        // Scrolling near the end of the 50 loaded rows is what makes the list ask for the next
        // page.
        list.scrollToPosition(40);
        until("the second page", () -> list.getAdapter().getItemCount() == total);
        // the screen's view made again (as on a return from the back stack) shows the same rows
        Fragment earnings = shown(main, ViewMyEarningsFragment.class);
        main.getSupportFragmentManager().beginTransaction().detach(earnings).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(earnings).commitNow();
        // The RecyclerView is looked up again because the one held above belonged to the view that
        // was destroyed by detach.
        RecyclerView again = shown(main, ViewMyEarningsFragment.class).getView().findViewById(R.id.recycler_earnings);
        until("the rows again", () -> again.getAdapter() != null);
        // Only the adapter's presence is waited for, so the full count must be there at once, not
        // loaded again page by page.
        assertEquals(total, again.getAdapter().getItemCount());
    }

    /**
     * A failing save shows the unknown-error dialog and leaves the editor open until back is
     * pressed; a failing load shows the same dialog and closes the editor by itself.
     */
    @Test
    public void editorErrorsAreShownAndAnEditorThatDoesNotLoadCloses() throws Exception {
        MainActivity main = loginAs("orion");
        profileView(main).findViewById(R.id.btnMyServices).performClick();
        View editor = shown(main, EditMyServicesFragment.class).getView();
        // The stored text has to load first, so the failure set up next hits only the update.
        until("the stored text", () -> ((EditText) editor.findViewById(R.id.etDescription)).length() > 0);
        backend.fail("PUT", "/api/user/psychic/profile", 500);
        editor.findViewById(R.id.bUpdate).performClick();
        until("the error", () -> dialogShows(App.getInstance().getString(R.string.unknown_error)));
        ShadowDialog.getLatestDialog().dismiss();
        editor.findViewById(R.id.ibBack).performClick();
        // An empty back stack means the editor is gone and the profile page is on top again.
        until("the profile page again", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        backend.fail("GET", "/api/user/psychic/profile", 500);
        profileView(main).findViewById(R.id.btnMyServices).performClick();
        until("the error", () -> dialogShows(App.getInstance().getString(R.string.unknown_error)));
        // The editor that could not load has removed itself from the back stack.
        until("the editor closed", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /**
     * The profile shows the stored rating and a $4.99 price; picking the first price choice shows
     * $1.99 and stores "101" as the per-message rate.
     */
    @Test
    public void j25ProfileShowsRatingAndPriceAndSettingThePriceStoresIt() throws Exception {
        String token = psychicToken("selene");
        try {
            MainActivity main = loginAs("selene");
            View profile = profileView(main);
            TextView price = profile.findViewById(R.id.tvPrice);
            // The rating is read from the backend, where it is stored as a string, and compared
            // with the stars within 0.05.
            float rating = Float.parseFloat(backend.userByEmail("selene@psychics.test").getAsJsonObject("profile").get("rating").getAsString());
            until("the rating and price", () -> "$4.99".equals(price.getText().toString())
                    && Math.abs(rating - ((RatingBar) profile.findViewById(R.id.stars)).getRating()) < 0.05);
            profile.findViewById(R.id.btnSetPrice).performClick();
            // The set-price button's dialog is the latest one, an AlertDialog with a list of
            // choices.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView choices = dialog.getListView();
            // Clicks the view built for position 0, which selects the first choice; the positive
            // button below confirms it.
            choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until("the new price", () -> "$1.99".equals(price.getText().toString()));
            // Read from the backend, so the choice has to reach the server and not only the label.
            assertEquals("101", backend.userByEmail("selene@psychics.test").getAsJsonObject("profile").get("perMessageRateAndroid").getAsString());
        } finally {
            // Restores the stored rate, so the next run starts from the $4.99 price again.
            call("PUT", "api/user/psychic/profile", token, "{\"perMessageRateAndroid\":\"103\"}");
        }
    }

    /**
     * After the first exchange, a new message from the user has to appear in the chat that is
     * already open, with no reopening.
     */
    @Test
    public void aFollowUpFromTheUserShowsLiveInTheOpenChat() throws Exception {
        String[] user = newUser();
        String conv = ask(user, "aurora", "First question " + user[2], 1, false);
        MainActivity main = loginAs("aurora");
        View chat = openChat(main, "First question " + user[2]);
        answer(chat, "First answer", user, conv);
        // Sent with the user's token to the psychic's uuid.
        say(user[0], conv, uuid("aurora"), "And a follow-up " + user[2], 1, null);
        until("the follow-up in the chat", () -> find(chat, "And a follow-up " + user[2]) != null);
    }

    /**
     * A new question is unread for the psychic until the chat is opened in the app.
     */
    @Test
    public void openingTheChatMarksItRead() throws Exception {
        String[] user = newUser();
        String conv = ask(user, "aurora", "Unread question " + user[2], 1, false);
        String token = psychicToken("aurora");
        assertEquals(false, readFlag(token, conv));
        openChat(loginAs("aurora"), "Unread question " + user[2]);
        until("the conversation read", () -> readFlag(token, conv));
    }

    /**
     * A conversation created without any message must not appear in the psychic's chat list.
     */
    @Test
    public void aConversationWithoutMessagesIsNotListed() throws Exception {
        String[] silent = newUser();
        // Creates the conversation but sends nothing.
        call("POST", "api/chat/conversation/" + uuid("aurora"), silent[0], null);
        String[] user = newUser();
        ask(user, "aurora", "Listed question " + user[2], 1, false);
        MainActivity main = loginAs("aurora");
        View list = chatsList(main);
        // Waiting for the other user's question first ensures the list has loaded before the
        // silent user's absence is checked.
        until("the question", () -> find(list, "Listed question " + user[2]) != null);
        // find returns null for hidden views as well, so a row that exists but is not visible also
        // passes.
        assertNull(find(list, silent[2]));
    }

    /**
     * A send with only spaces keeps the text in the box, and the backend ends up with just the
     * question and the real answer.
     */
    @Test
    public void aBlankAnswerIsNotSent() throws Exception {
        String[] user = newUser();
        String conv = ask(user, "aurora", "Blank test " + user[2], 1, false);
        View chat = openChat(loginAs("aurora"), "Blank test " + user[2]);
        EditText box = chat.findViewById(R.id.edittext_chatbox);
        box.setText("   ");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        assertEquals("   ", box.getText().toString());
        answer(chat, "Real answer", user, conv);
        // Total 2 means the question plus "Real answer"; a stored blank message would make it 3.
        assertEquals(2, call("GET", "api/chat/conversation/" + conv + "/0/10", user[0], null).getAsJsonObject("pagination").get("total").getAsInt());
    }

    // ---- driving the app

    private static MainActivity loginAs(String psychic) {
        // Opens the profile tab (index 4), taps its header to reach login, and signs in with
        // credentials built from the account name, as email "name@..." and password "name-pass".
        MainActivity main = startApp();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
        idleFor(500);
        shown(main, ProfileFragment.class).getView().findViewById(R.id.header).performClick();
        View login = shown(main, LoginFragment.class).getView();
        ((EditText) login.findViewById(R.id.etEmail)).setText(psychic + "@psychics.test");
        ((EditText) login.findViewById(R.id.etPassword)).setText(psychic + "-pass");
        login.findViewById(R.id.btnLogIn).performClick();
        ViewPager pager = main.findViewById(R.id.pager);
        // Logged in as a psychic, the pager has two pages with page 1 selected and nothing on the
        // back stack.
        until("the psychic's pages", () -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1
                && main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        return main;
    }

    private static View profileView(MainActivity main) {
        return shown(main, ProfileFragment.class).getView();
    }

    private static View chatsList(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // Selects the chats tab (index 2) first; the returned list is the RecyclerView that
        // openChat casts it to.
        idleFor(500);
        return shown(main, ChatsListFragment.class).getView().findViewById(R.id.list);
    }

    /**
     * Waits for the question in the list, clicks the row around the matching TextView, then waits
     * until the question is in the chat's own message list.
     */
    private static View openChat(MainActivity main, String question) {
        RecyclerView list = (RecyclerView) chatsList(main);
        until("the question in the chats list", () -> find(list, question) != null);
        // findContainingItemView climbs from the TextView up to the row that is a direct child of
        // the list, which is the view that handles the click.
        list.findContainingItemView(find(list, question)).performClick();
        View chat = shown(main, PsychicChatFragment.class).getView();
        until("the question in the chat", () -> find(chat.findViewById(R.id.reyclerview_message_list), question) != null);
        return chat;
    }

    /** Types the answer, sends it, and waits until the user's chat in the backend ends with it. */
    private static void answer(View chat, String text, String[] user, String conv) {
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText(text);
        chat.findViewById(R.id.button_chatbox_send).performClick();
        // Polls the backend with the user's token until the newest message is exactly the typed
        // text.
        until("the answer in the user's chat", () -> lastText(user, conv).equals(text));
    }

    /**
     * Opens an editor from the profile, waits for the stored text starting with before, replaces
     * it with after, saves, confirms the "Changes saved" dialog, and waits until the profile is
     * back on top.
     */
    private static void save(MainActivity main, int button, String before, String after) {
        profileView(main).findViewById(button).performClick();
        // Looked up as BaseEditFragment so this one helper serves both the services and the
        // descriptions button.
        View editor = shown(main, BaseEditFragment.class).getView();
        EditText field = editor.findViewById(R.id.etDescription);
        until("the stored text", () -> field.getText().toString().startsWith(before));
        field.setText(after);
        // The counter reads length/1000; "Tarot for careers" has 17 characters, so it must read
        // "17/1000".
        assertEquals(after.length() + "/1000", ((TextView) editor.findViewById(R.id.tvSize)).getText().toString());
        editor.findViewById(R.id.bUpdate).performClick();
        // The latest dialog could still be an earlier one, so its type, its showing state and its
        // "Changes saved" text are all required.
        until("the saved dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Changes saved") != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the profile page again", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /** The last added fragment of this class once it is resumed with a view. */
    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        // The first lookup is the polling condition; the second returns the fragment once it is
        // there.
        until(type.getSimpleName(), () -> find(main, type) != null);
        return find(main, type);
    }

    /** waitUntil, letting the main looper's clock run so that posted frames and delays happen. */
    private static void until(String what, BooleanSupplier condition) {
        // Each attempt first idles the looper 20 ms, so the condition sees work that has been
        // posted or delayed.
        waitUntil(what, () -> {
            idleFor(20);
            return condition.getAsBoolean();
        });
    }

    /**
     * Depth-first search for the first visible TextView whose text contains part; a view that is
     * not VISIBLE hides its whole subtree, and no match gives null.
     */
    private static TextView find(View view, String part) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- acting as the user, straight against the backend

    /** {access token, uuid, name} of a new user. */
    private static String[] newUser() throws Exception {
        // The email is unique through nanoTime; the name adds the run's counter and nanoTime's
        // last five digits, so count 3 and a nanoTime of 123456789 give "Asker3x56789".
        String email = "asker" + System.nanoTime() + "@example.test", name = "Asker" + (++count) + "x" + System.nanoTime() % 100000;
        // The registration body is not used; call already fails the test unless the request
        // succeeds.
        call("POST", "api/user/non-psychic/registration/email", null,
                "{\"email\":\"" + email + "\",\"password\":\"asker-pass\",\"name\":\"" + name + "\"}");
        JsonObject login = call("POST", "api/user/auth-local", null, "{\"email\":\"" + email + "\",\"password\":\"asker-pass\"}");
        // Order matters: 0 is the token sent as authorization, 1 is the uuid used as receiver, 2
        // is the name put into questions.
        return new String[]{login.get("accessToken").getAsString(), login.getAsJsonObject("user").get("uuid").getAsString(), name};
    }

    /** Starts (or finds) the user's conversation with the psychic and sends the question; returns the conversation. */
    private static String ask(String[] user, String psychic, String text, int times, boolean paid) throws Exception {
        // The same POST also serves to create a conversation that never gets a message.
        String conv = call("POST", "api/chat/conversation/" + uuid(psychic), user[0], null).get("uuid").getAsString();
        // A paid question carries a receipt whose orderId is unique to this call; all the times
        // messages of one call share it.
        say(user[0], conv, uuid(psychic), text, times, paid ? new JSONObject().put("orderId", "GPA." + System.nanoTime()) : null);
        return conv;
    }

    /**
     * Opens its own socket.io connection with the token as the auth query, sends text times times
     * on connect, and waits up to 15 s for one receiveMessages event per message before closing.
     */
    private static void say(String token, String conv, String receiver, String text, int times, JSONObject receipt) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew keeps this connection from reusing another socket.io manager for the same URL,
        // so each caller gets its own token.
        options.forceNew = true;
        options.query = "auth=" + token;
        options.transports = new String[]{"websocket"};
        Socket socket = IO.socket(System.getProperty("app.chatServerUrl"), options);
        // Any receiveMessages event counts down, and each one is taken as one stored message.
        CountDownLatch stored = new CountDownLatch(times);
        socket.on("receiveMessages", args -> stored.countDown());
        socket.on(Socket.EVENT_CONNECT, args -> {
            try {
                for (int i = 0; i < times; i++) {
                    // For unpaid sends both itemId and receipt are put as null, and org.json's put
                    // removes a key given null, so they are left out of the message.
                    socket.emit("sendMessage", new JSONObject().put("conversation", conv).put("receiverUUID", receiver).put("text", text)
                            .put("itemId", receipt == null ? null : "101").put("receipt", receipt));
                }
            } catch (Exception e) {
                // JSONException is checked and the listener cannot throw it, so it is wrapped.
                throw new RuntimeException(e);
            }
        });
        socket.connect();
        try {
            // A false from await means fewer events than messages came within 15 s.
            assertTrue("the backend stored the messages", stored.await(15, TimeUnit.SECONDS));
        } finally {
            // Closed even on timeout, so a failed wait leaves no open connection behind.
            socket.close();
        }
    }

    private static String lastText(String[] user, String conv) {
        // Page 0 of size 1 with the user's token; its only entry is taken as the newest message,
        // and an empty page throws.
        JsonObject page = call("GET", "api/chat/conversation/" + conv + "/0/1", user[0], null);
        return page.getAsJsonArray("data").get(0).getAsJsonObject().get("text").getAsString();
    }

    private static boolean readFlag(String token, String conv) {
        // Only the first 20 conversations of this token are searched; a conversation past them
        // ends in the AssertionError below.
        for (Object o : call("GET", "api/chat/conversation/0/20", token, null).getAsJsonArray("data")) {
            JsonObject c = (JsonObject) o;
            if (c.get("uuid").getAsString().equals(conv)) return c.get("read").getAsBoolean();
        }
        throw new AssertionError("no conversation " + conv);
    }

    private static String uuid(String psychic) {
        // Read through the backend helper instead of over HTTP.
        return backend.userByEmail(psychic + "@psychics.test").getAsJsonObject("user").get("uuid").getAsString();
    }

    private static String psychicToken(String psychic) {
        // Logs in over HTTP with the name-based credentials; each call gets a fresh token.
        return call("POST", "api/user/auth-local", null, "{\"email\":\"" + psychic + "@psychics.test\",\"password\":\"" + psychic + "-pass\"}")
                .get("accessToken").getAsString();
    }

    private static JsonObject call(String method, String path, String token, String json) {
        Request.Builder request = new Request.Builder().url(System.getProperty("app.endPoint") + path)
                .method(method, method.equals("GET") ? null : RequestBody.create(json == null ? "" : json, MediaType.get("application/json")));
        // The token is sent as the whole authorization value, with no scheme before it.
        if (token != null) request.header("authorization", token);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String body = response.body().string();
            // The failure message carries the response body, so a rejected call shows the server's
            // reason.
            assertTrue(method + " " + path + ": " + body, response.isSuccessful());
            // The body has to be a JSON object; any other JSON fails to parse here.
            return new Gson().fromJson(body, JsonObject.class);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
