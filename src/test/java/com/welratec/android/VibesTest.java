/*
 * Drives the app under Robolectric through the vibe catalogue, buying through the billing client,
 * playing received vibes, and vibe pushes. Each test that needs an account registers a fresh user
 * through the backend's HTTP API and logs in through the profile tab's login form. It then reads
 * that user's vibes back over HTTP with a new access token, so the checks see what the server
 * stored rather than what the app shows. BillingClient.paid is static and shared by the whole
 * process, so the one test that turns it on resets it and clears stored purchases in a finally
 * block. Tab index 3 holds the vibes list and index 4 the profile.
 */
package com.welratec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.welratec.android.auth.LoginFragment;
import com.welratec.android.firebase.MyFirebaseMessagingService;
import com.welratec.android.main.MainActivity;
import com.welratec.android.profile.ProfileFragment;
import com.welratec.android.utils.Utils;
import com.welratec.android.vibes.PlayVibeFragment;
import com.welratec.android.vibes.VibeNotificationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;


/** J40 to J43: the vibe catalogue, buying, playing and the vibe push. */
public class VibesTest extends AppTestBase {
    /**
     * Dialog texts matched exactly, so a change in the app's wording breaks these tests.
     */
    private static final String CANCELLED = "The purchase was canceled, so no vibe was added.";
    private static final String PURCHASED = "Your vibe has been purchased and is ready to activate.";
    /**
     * The text the player shows for vibe id 1, the catalogue's Calm row.
     */
    private static final String CALM_TEXT = "Breathe in slowly, breathe out fully. You are safe right now.";

    @Test
    public void catalogueShowsNamesAndPrices() {
        MainActivity main = startApp();
        RecyclerView list = openVibes(main);
        // No login happens here, so a guest sees the catalogue: row 0 is Calm and row 2 is Success
        // at $0.99.
        withText(list.getChildAt(0), "Calm");
        ImageView picture = list.getChildAt(0).findViewById(R.id.ivBg);
        // The picture arrives later than the row, so the test polls for a drawable instead of
        // reading it at once.
        waitUntil("the row's picture", () -> picture.getDrawable() != null);
        withText(list.getChildAt(0), "Let go of the day's tension.");
        withText(list.getChildAt(2), "Success");
        withText(list.getChildAt(2), "$0.99");
    }

    @Test
    public void buyingIsCancelledUnpaidAndPostedAndConsumedWhenPaid() {
        String email = newUser();
        MainActivity main = startApp();
        logIn(main, email);
        RecyclerView list = openVibes(main);
        // With paid off, the billing flow ends USER_CANCELED, so the app shows the cancel dialog
        // and the backend still lists zero vibes.
        list.getChildAt(0).performClick();
        waitUntil("the cancel dialog", () -> dialogShows(CANCELLED));
        assertEquals(0, vibes(email, "").size());

        // Static switch seen by every client in the process; the finally block resets it so later
        // tests find purchases cancelled again.
        BillingClient.paid = true;
        try {
            list.getChildAt(1).performClick();
            waitUntil("the purchased dialog", () -> dialogShows(PURCHASED));
            // The app posts the receipt after the purchase, and the backend list growing to one
            // shows it arrived.
            waitUntil("the receipt posted", () -> vibes(email, "").size() == 1);
            // The short idle lets the purchase be consumed. A product still in the owned list
            // makes launchBillingFlow answer ITEM_ALREADY_OWNED, and then no second vibe would be
            // posted.
            idleFor(500);
            list.getChildAt(1).performClick();
            waitUntil("a second purchase of the consumed product", () -> vibes(email, "").size() == 2);
        } finally {
            BillingClient.paid = false;
            // Empties the static owned and history lists so no purchase carries over into another
            // test.
            BillingClient.clearPurchases();
        }
        // Both purchases were of row 1, so the first listed vibe having id 2 shows that row 1 maps
        // to vibe id 2.
        assertEquals(2, vibes(email, "").get(0).getAsJsonObject().getAsJsonObject("vibe").get("id").getAsInt());
    }

    @Test
    public void receivedVibesAreCountedPlayedAndAcknowledged() {
        String email = newUser();
        // Vibes 1 and 2 are bought straight through the backend before the app starts, so the app
        // finds them as received vibes after login.
        buy(email, 1);
        buy(email, 2);
        MainActivity main = startApp();
        logIn(main, email);
        TextView badge = tabs(main).getTabAt(3).getCustomView().findViewById(R.id.tvBadge);
        // The badge on the vibes tab reads 2, one for each bought vibe not yet played.
        waitUntil("the badge", () -> badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText()));

        // Opening the tab with vibes waiting plays the first one and acknowledges it on the
        // backend, so the badge drops to 1.
        tabs(main).getTabAt(3).select();
        waitUntil("the first vibe acknowledged", () -> vibes(email, "acknowledged=true").size() == 1);
        withText(top(main), CALM_TEXT);
        assertEquals("1", badge.getText().toString());

        // Back leaves the player for the list, whose Activate button shows the one vibe left.
        main.onBackPressed();
        idleFor(100);
        TextView activate = main.getVibesListFragment().requireView().findViewById(R.id.btnActivate);
        assertEquals("Activate vibes (1)", activate.getText().toString());
        // Activating plays vibe 2 and acknowledges it, leaving no vibes counted, so the badge is
        // hidden.
        activate.performClick();
        waitUntil("the second vibe acknowledged", () -> vibes(email, "acknowledged=true").size() == 2);
        withText(top(main), "You deserve love, and love is finding its way to you.");
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aFailedVideoDownloadIsNotCachedAndIsFetchedAgain() throws Exception {
        // Paths are appended directly to this system property, so it must end with a slash.
        String host = System.getProperty("app.mediaHost");
        // A missing file makes loadVideo fail, and no file may be left at the cache path, or the
        // next call could reuse it instead of downloading.
        assertThrows(RuntimeException.class, () -> Utils.loadVideo(App.getInstance(), "vibes/retry.mp4", host + "media/vibes/missing.mp4").blockingGet());
        assertFalse(new File(App.getInstance().getCacheDir(), "vibes/retry.mp4").exists());
        File video = Utils.loadVideo(App.getInstance(), "vibes/retry.mp4", host + "media/vibes/calm.mp4").blockingGet();
        // A byte-for-byte match with the served file shows the retry fetched the whole video.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/media/vibes/calm.mp4")), Files.readAllBytes(video.toPath()));
    }

    @Test
    public void closingThePlayerSkipsToTheNextVibeWhileSomeRemain() {
        String email = newUser();
        buy(email, 1);
        // Vibe 3's text is the goal line checked after the first close.
        buy(email, 3);
        MainActivity main = startApp();
        logIn(main, email);
        // Waits on the app's own count before opening the tab, so both vibes are queued when
        // playing starts.
        waitUntil("two vibes counted", () -> App.getInstance().getVibeManager().getVibesCount() == 2);
        tabs(main).getTabAt(3).select();
        waitUntil("the first vibe acknowledged", () -> vibes(email, "acknowledged=true").size() == 1);

        // Closing the player while a vibe remains moves on to that vibe and acknowledges it.
        top(main).findViewById(R.id.btnClose).performClick();
        waitUntil("the second vibe acknowledged", () -> vibes(email, "acknowledged=true").size() == 2);
        withText(top(main), "Every step you take today moves you closer to your goal.");
        // With no vibe left, closing removes the player fragment altogether.
        top(main).findViewById(R.id.btnClose).performClick();
        idleFor(100);
        assertFalse(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PlayVibeFragment));
    }

    @Test
    public void vibePushShowsTheBannerAndItsTapOpensThePlayer() {
        String email = newUser();
        MainActivity main = startApp();
        logIn(main, email);
        // Lets the refresh that follows login finish, so the pushed vibe is counted on top of it.
        settle();
        // buy returns the backend's user vibe JSON, which is the vibeData a push carries.
        String vibeData = buy(email, 1);
        push(vibeData);
        // Checks the view as well as the tagged fragment, because requireView below throws while
        // the view is not yet created.
        waitUntil("the banner", () -> main.getSupportFragmentManager().findFragmentByTag(VibeNotificationFragment.FRAGMENT_TAG) != null
                && main.getSupportFragmentManager().findFragmentByTag(VibeNotificationFragment.FRAGMENT_TAG).getView() != null);
        View banner = main.getSupportFragmentManager().findFragmentByTag(VibeNotificationFragment.FRAGMENT_TAG).requireView();
        withText(banner, "Calm");
        assertEquals("1", ((TextView) tabs(main).getTabAt(3).getCustomView().findViewById(R.id.tvBadge)).getText().toString());

        // Tapping the banner selects tab 3 and plays the pushed vibe.
        banner.performClick();
        waitUntil("the vibe played and acknowledged", () -> vibes(email, "acknowledged=true").size() == 1);
        withText(top(main), CALM_TEXT);
        assertEquals(3, tabs(main).getSelectedTabPosition());
    }

    @Test
    public void theBannerLeavesOnItsTimerAndAPushStillArrivesWhileTheAppIsInTheBackground() {
        String email = newUser();
        ActivityController<MainActivity> app = startAppController();
        FragmentManager fm = app.get().getSupportFragmentManager();
        logIn(app.get(), email);
        settle();
        push(buy(email, 1));
        waitUntil("the banner", () -> fm.findFragmentByTag(VibeNotificationFragment.FRAGMENT_TAG) != null);
        // The activity is paused and stopped while the banner shows. During the 7100 ms idle the
        // banner's own timer must remove it even though the app is in the background.
        app.pause().stop();
        idleFor(7100);
        assertNull(fm.findFragmentByTag(VibeNotificationFragment.FRAGMENT_TAG));
        // A second push while the app is stopped is still counted and adds a new banner fragment.
        push(buy(email, 2));
        waitUntil("the second vibe counted", () -> App.getInstance().getVibeManager().getVibesCount() == 2);
        assertNotNull(fm.findFragmentByTag(VibeNotificationFragment.FRAGMENT_TAG));
    }

    @Test
    public void aVibePushReachingTheAppOfflineLeavesTheScreenUnblocked() {
        String email = newUser();
        ActivityController<MainActivity> app = startAppController();
        logIn(app.get(), email);
        settle();
        // The app goes offline before the push arrives, so fetching the vibe fails.
        online(false);
        // Delivers the push to the running activity as a new intent carrying the same vibeData key
        // the push data uses.
        app.newIntent(new Intent(app.get(), MainActivity.class).putExtra("vibeData", buy(email, 1)));
        waitForQuietNetwork();
        // The blocking progress overlay must be hidden after the failed request, or the screen
        // would stay blocked.
        assertEquals(View.GONE, app.get().findViewById(R.id.containerProgressBlocking).getVisibility());
    }

    @Test
    public void aGuestTappingAVibeIsAskedToLogInAndCancelStartsNothing() {
        MainActivity main = startApp();
        RecyclerView list = openVibes(main);
        // A guest tapping a vibe gets the login prompt instead of the billing flow.
        list.getChildAt(0).performClick();
        waitUntil("the account dialog", () -> dialogShows("You need to log in first. Do you want to log in now?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoginFragment));
        assertNull(App.getInstance().getSession());
    }

    @Test
    public void buyingOfflineWaitsForRetryWithTheConnectionBack() {
        String email = newUser();
        MainActivity main = startApp();
        logIn(main, email);
        RecyclerView list = openVibes(main);
        // Going offline after the catalogue has loaded means the tap reaches the purchase and
        // meets no connection.
        online(false);
        list.getChildAt(0).performClick();
        waitUntil("the no-connection dialog", () -> dialogShows("No internet connection. Please check your connection and try again."));
        // The reference is kept before going back online, because a later dialog would become the
        // latest one.
        Dialog noConnection = ShadowDialog.getLatestDialog();
        online(true);
        ((AlertDialog) noConnection).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the purchase run, cancelled by the unpaid store", () -> dialogShows(CANCELLED));
    }

    // ---- helpers

    /** Lets the refresh that follows the login come back. */
    private static void settle() {
        // A time-only condition: waitUntil returns once about a second of wall-clock time has
        // passed.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("a second", () -> System.currentTimeMillis() > end);
    }

    /** A vibe push as the messaging service receives it. */
    private static void push(String vibeData) {
        Bundle data = new Bundle();
        data.putString("vibeData", vibeData);
        // Calls onMessageReceived directly on a service that Robolectric set up, with the data
        // keyed vibeData just as the app reads it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private static TabLayout tabs(MainActivity main) {
        return main.findViewById(R.id.tabLayout);
    }

    private static RecyclerView openVibes(MainActivity main) {
        tabs(main).getTabAt(3).select();
        // The catalogue holds three vibes, and polling until all three rows are laid out lets
        // callers index rows 0 to 2.
        RecyclerView list = main.getVibesListFragment().requireView().findViewById(R.id.rvItems);
        waitUntil("the catalogue", () -> list.getChildCount() == 3);
        return list;
    }

    private static void logIn(MainActivity main, String email) {
        tabs(main).getTabAt(4).select();
        idleFor(100);
        // Tapping the profile header opens the login form. The fragments are searched by type, and
        // get() throws if none matches.
        main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ProfileFragment).findFirst().get()
                .requireView().findViewById(R.id.header).performClick();
        idleFor(100);
        View login = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LoginFragment).findFirst().get().requireView();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret-pass");
        login.findViewById(R.id.btnLogIn).performClick();
        // Logged in means a session exists and the login fragment has gone.
        waitUntil("the login", () -> App.getInstance().getSession() != null
                && main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof LoginFragment));
    }

    private static String newUser() {
        // nanoTime keeps each address unique, so every test starts with a user who has no vibes.
        String email = "vibes" + System.nanoTime() + "@example.test";
        // Registers with the fixed password that token() and logIn() also use.
        http("POST", "api/user/non-psychic/registration/email", null,
                "{\"email\":\"" + email + "\",\"password\":\"secret-pass\",\"name\":\"Vera\"}");
        return email;
    }

    private static String token(String email) {
        String login = http("POST", "api/user/auth-local", null, "{\"email\":\"" + email + "\",\"password\":\"secret-pass\"}");
        // Logs in afresh on each call and returns the accessToken, which http() sends as the raw
        // authorization header value.
        return JsonParser.parseString(login).getAsJsonObject().get("accessToken").getAsString();
    }

    /** The user vibe the backend answers for a bought vibe: the payload of a vibe push. */
    private static String buy(String email, int vibe) {
        // itemId is fixed at 201 and the receipt is an empty JSON object; the response body is
        // returned unparsed.
        return http("POST", "api/vibe", token(email), "{\"vibeId\":" + vibe + ",\"itemId\":201,\"receipt\":\"{}\"}");
    }

    private static JsonArray vibes(String email, String query) {
        // query goes after the question mark, so an empty string asks for all the user's vibes and
        // these tests pass acknowledged=true to count played ones.
        return JsonParser.parseString(http("GET", "api/vibe/user?" + query, token(email), null)).getAsJsonArray();
    }

    private static String http(String method, String path, String token, String json) {
        try {
            // Targets the local backend's HTTP port; a null json sends a request with no body.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + backend.httpPort() + "/" + path))
                    .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
            if (token != null) request.header("authorization", token);
            HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 fails the test, with the response body as the message.
            assertEquals(response.body(), 200, response.statusCode());
            return response.body();
        } catch (Exception e) {
            // Wraps checked IO and interruption exceptions so callers and lambdas need no throws
            // clause. The assertion failure above is an Error, not an Exception, so it is not
            // caught here.
            throw new RuntimeException(e);
        }
    }
}
