/*
 * Covers the account flows that succeed and holds the static helpers that AccountRulesTest
 * imports. Each helper opens its screen from the Profile tab through profile and waits for the
 * fragment with screen. It then fills views with type and presses them with click, so the app runs
 * its own handlers. Waits go through waitUntil, which idles the main looper while the backend
 * answers on other threads. The tests then check the app's session, its saved preferences and the
 * backend's records.
 */
package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.welratec.android.auth.CreateAccountFragment;
import com.welratec.android.auth.ForgotFragment;
import com.welratec.android.auth.LoginFragment;
import com.welratec.android.auth.PasswordConfirmationFragment;
import com.welratec.android.main.MainActivity;
import com.welratec.android.profile.ChangePasswordFragment;
import com.welratec.android.profile.MyAccountFragment;
import com.welratec.android.profile.ProfileFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J3 to J10: the account jobs, from the Profile tab. */
public class AccountTest extends AppTestBase {

    /**
     * System.nanoTime gives a different number on each call in this JVM, so every address is new
     * to the backend and a registration cannot collide with an earlier test's.
     */
    static String freshEmail() {
        return "kim" + System.nanoTime() + "@example.test";
    }

    /** An account made over REST, as on another device. */
    static String newAccount(String password) throws Exception {
        String email = freshEmail();
        // Goes straight to the backend's registration endpoint, not through the app, so the app
        // first meets the account at login.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.httpPort()
                + "/api/user/non-psychic/registration/email").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The JSON is built by concatenation with no escaping, so the e-mail and password must
        // hold no quote or backslash. The name is always the same, and later tests expect it
        // unchanged.
        c.getOutputStream().write(("{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"name\":\"Kim\"}")
                .getBytes(StandardCharsets.UTF_8));
        // Any status but 200 fails the calling test before it starts the app.
        assertEquals(200, c.getResponseCode());
        return email;
    }

    /**
     * The backend's record nests the account under user and the profile under profile, and
     * createAccountLogsTheNewUserIn reads both.
     */
    static JsonObject backendUser(String email) {
        return backend.userByEmail(email).getAsJsonObject("user");
    }

    /**
     * waitFor returns only a resumed fragment with a view, so requireView here does not throw.
     */
    static View screen(MainActivity main, Class<? extends Fragment> type) {
        return waitFor(main, type).requireView();
    }

    /** Waits for the login's device token; the Profile tab registers it a second time just after. */
    static void waitForDeviceToken(String token) {
        waitUntil("the device token", () -> backend.devices().stream().anyMatch(d -> d.get("token").getAsString().equals(token)));
        // Then waits out the network, so the Profile tab's repeat registration does not land in
        // the middle of the next step.
        waitForQuietNetwork();
    }

    /**
     * Tab 4 is the Profile tab. Half a second of looper time lets the switch settle, and the quiet
     * network lets its loads finish before the fragment is looked up.
     */
    static View profile(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
        idleFor(500);
        waitForQuietNetwork();
        return screen(main, ProfileFragment.class);
    }

    /** Fills Create account from the Profile tab's login screen (a male user) and sends it. */
    static void createAccountForm(MainActivity main, String email, String password, String again) {
        click(profile(main), R.id.header);
        click(screen(main, LoginFragment.class), R.id.btnCreateAcc);
        View form = screen(main, CreateAccountFragment.class);
        type(form, R.id.etName, "Robin");
        type(form, R.id.etEmail, email);
        type(form, R.id.etPassword, password);
        type(form, R.id.etConfirmPass, again);
        // tab_left picks the gender that the backend then stores as male.
        click(form, R.id.tab_left);
        click(form, R.id.btnCreateAcc);
    }

    /** Asks for a password-reset PIN for this e-mail from the Profile tab's login screen. */
    static View forgotForm(MainActivity main, String email) {
        click(profile(main), R.id.header);
        click(screen(main, LoginFragment.class), R.id.btnForgotPass);
        View forgot = screen(main, ForgotFragment.class);
        type(forgot, R.id.etEmailForgot, email);
        click(forgot, R.id.btnForgot);
        return forgot;
    }

    /** Fills the PIN screen with the PIN and the new password twice, and sends it. */
    static void resetPassword(MainActivity main, String pin, String fresh) {
        // Waits for the PIN screen that the forgot form opens, so it can follow forgotForm
        // directly.
        View confirm = screen(main, PasswordConfirmationFragment.class);
        type(confirm, R.id.etPinCode, pin);
        type(confirm, R.id.etNewPassword, fresh);
        type(confirm, R.id.etConfirmPassword, fresh);
        click(confirm, R.id.btnChangePass);
    }

    /** Opens Change password from the Profile tab and sends the current and the new password. */
    static void changePassword(MainActivity main, String current, String fresh) {
        click(profile(main), R.id.btnChangePassword);
        View form = screen(main, ChangePasswordFragment.class);
        type(form, R.id.etCurrentPass, current);
        type(form, R.id.etNewPassword, fresh);
        type(form, R.id.etConfirmPassword, fresh);
        click(form, R.id.btnChangePass);
    }

    /**
     * Sets the text directly with no key events, so only listeners on text changes see it.
     */
    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(View screen, int id) {
        // performClick runs the view's click listener on this thread; its result still has to be
        // waited for.
        screen.findViewById(id).performClick();
    }

    /** The login form filled in and sent; the screen it was opened from stays. */
    static void signIn(MainActivity main, String email, String password) {
        View login = screen(main, LoginFragment.class);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        click(login, R.id.btnLogIn);
    }

    static void logIn(MainActivity main, String email, String password) {
        click(profile(main), R.id.header);
        signIn(main, email, password);
        // Waiting on both conditions makes sure the login screen has closed as well as the session
        // being set.
        waitUntil("the login", () -> find(main, LoginFragment.class) == null && App.getInstance().getSession() != null);
    }

    static Dialog waitForDialog(String text) {
        waitUntil("a dialog saying " + text, () -> dialogShows(text));
        // The latest dialog is the one just matched. It is returned so callers can dismiss it or
        // press its buttons.
        return ShadowDialog.getLatestDialog();
    }

    static String text(int id, Object... args) {
        // Formats the string resource with args, so a test compares the exact text the app shows.
        return App.getInstance().getString(id, args);
    }

    /**
     * After a psychic logs in, the session is marked psychic and the access token is in the saved
     * session preference. The device token is registered to the psychic's uuid, and the pager
     * shrinks to two pages, with tab 0 hidden and tab 2 shown.
     */
    @Test
    public void psychicLogsInFromTheProfileTabAndGetsThePsychicLayout() {
        MainActivity main = startApp();
        logIn(main, "aurora@psychics.test", "aurora-pass");
        assertTrue(App.getInstance().getSession().isPsychic());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("SESSION_PREF", "")
                .contains(App.getInstance().getSession().getAccessToken()));
        String token = FirebaseInstanceId.getInstance().getToken();
        String uuid = backendUser("aurora@psychics.test").get("uuid").getAsString();
        waitUntil("the device token", () -> backend.devices().stream().anyMatch(d ->
                d.get("token").getAsString().equals(token) && d.get("user").getAsString().equals(uuid)));
        idleFor(500);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        ViewGroup strip = (ViewGroup) ((TabLayout) main.findViewById(R.id.tabLayout)).getChildAt(0);
        assertEquals(View.GONE, strip.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(2).getVisibility());
    }

    @Test
    public void loginClosesEvenWhenTheDeviceTokenIsRefused() {
        // Device registration answers 500, and logIn's own wait is the assertion: the login screen
        // must still close.
        backend.fail("POST", "/api/device", 500);
        logIn(startApp(), "dana@example.test", "dana-pass");
    }

    @Test
    public void createAccountLogsTheNewUserIn() {
        MainActivity main = startApp();
        String email = freshEmail();
        createAccountForm(main, email, "robin-pass", "robin-pass");
        waitUntil("the login", () -> App.getInstance().getSession() != null && find(main, LoginFragment.class) == null);
        assertEquals(email, App.getInstance().getSession().getUser().getEmail());
        // The tab_left choice made in createAccountForm must have become male in the backend
        // profile.
        assertEquals("male", backend.userByEmail(email).getAsJsonObject("profile").get("gender").getAsString());
        // profile is called inside the condition, reopening the tab each round until the new name
        // appears.
        waitUntil("the name on the Profile tab", () -> shows(profile(main), "Robin"));
    }

    @Test
    public void forgottenPasswordIsResetWithThePinFromTheOutbox() throws Exception {
        String email = newAccount("old-pass");
        MainActivity main = startApp();
        forgotForm(main, email);
        screen(main, PasswordConfirmationFragment.class);
        // The backend keeps each PIN in an outbox file named after the address, and the test reads
        // it the way a user reads mail.
        resetPassword(main, Files.readString(backend.outbox().resolve(email)), "new-pass");
        // button1 is the dialog's positive button, which leads back to the login screen that
        // signIn then fills.
        waitForDialog(text(R.string.password_successfully_changed)).findViewById(android.R.id.button1).performClick();
        signIn(main, email, "new-pass");
        waitUntil("the login", () -> App.getInstance().getSession() != null);
        assertEquals(email, App.getInstance().getSession().getUser().getEmail());
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        String email = newAccount("old-pass");
        MainActivity main = startApp();
        logIn(main, email, "old-pass");
        changePassword(main, "old-pass", "new-pass");
        waitForDialog(text(R.string.password_successfully_changed)).findViewById(android.R.id.button1).performClick();
        // Logging out first means the next login has to use the new password from scratch.
        click(profile(main), R.id.btnLogout);
        waitUntil("the logout", () -> App.getInstance().getSession() == null);
        logIn(main, email, "new-pass");
        assertEquals(email, App.getInstance().getSession().getUser().getEmail());
    }

    @Test
    public void newNameIsSavedAndShownOnTheProfileTab() throws Exception {
        String email = newAccount("kim-pass");
        MainActivity main = startApp();
        logIn(main, email, "kim-pass");
        click(profile(main), R.id.btnMyAccount);
        View form = screen(main, MyAccountFragment.class);
        type(form, R.id.etName, "Kimberly");
        click(form, R.id.btnSave);
        // The form closing marks the save as done before the backend and the header are read.
        waitUntil("the saved name", () -> find(main, MyAccountFragment.class) == null);
        assertEquals("Kimberly", backendUser(email).get("name").getAsString());
        assertEquals("Kimberly", ((TextView) profile(main).findViewById(R.id.tvHeaderTitle)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndRemovesThePushToken() {
        MainActivity main = startApp();
        logIn(main, "dana@example.test", "dana-pass");
        String token = FirebaseInstanceId.getInstance().getToken();
        waitForDeviceToken(token);
        click(profile(main), R.id.btnLogout);
        // Logout must remove this device's token from the backend, not just clear the session.
        waitUntil("the push token removed", () -> backend.devices().stream().noneMatch(d -> d.get("token").getAsString().equals(token)));
        assertNull(App.getInstance().getSession());
        View profile = profile(main);
        assertEquals(text(R.string.btn_login_create_account), ((TextView) profile.findViewById(R.id.tvHeaderTitle)).getText().toString());
        // Once logged out, the header shows the login prompt again and the logout button is gone.
        assertEquals(View.GONE, profile.findViewById(R.id.btnLogout).getVisibility());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallGoesThrough() throws Exception {
        String email = newAccount("kim-pass");
        MainActivity main = startApp();
        logIn(main, email, "kim-pass");
        String expired = App.getInstance().getSession().getAccessToken();
        // The backend expires the tokens, so the save meets an expired token. A different access
        // token afterwards shows that a refresh happened.
        backend.expireTokens(email);
        click(profile(main), R.id.btnMyAccount);
        View form = screen(main, MyAccountFragment.class);
        type(form, R.id.etName, "Renewed");
        click(form, R.id.btnSave);
        waitUntil("the saved name", () -> find(main, MyAccountFragment.class) == null);
        assertEquals("Renewed", backendUser(email).get("name").getAsString());
        assertNotEquals(expired, App.getInstance().getSession().getAccessToken());
    }

    @Test
    public void freeQuestionsDialogShowsTheBackendCount() throws Exception {
        String email = newAccount("kim-pass");
        MainActivity main = startApp();
        logIn(main, email, "kim-pass");
        // The count comes from the backend, so the dialog is checked against whatever a new
        // account is given rather than a fixed number.
        int count = backendUser(email).get("freeMessages").getAsInt();
        assertTrue(count > 0);
        waitForDialog(text(R.string.you_have_free_question_format, count));
    }
}
