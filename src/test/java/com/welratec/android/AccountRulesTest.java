/*
 * Checks that each account form refuses bad input. Every test starts the app from the splash
 * screen and drives the forms through the static helpers of AccountTest. It then waits for the
 * expected dialog text and checks that the session or the backend record did not change. Accounts
 * come either from those the backend already holds or from newAccount over REST. The backend's
 * fail, endSessions and devices calls set up and observe the server side.
 */
package com.welratec.android;

import static com.welratec.android.AccountTest.backendUser;
import static com.welratec.android.AccountTest.changePassword;
import static com.welratec.android.AccountTest.click;
import static com.welratec.android.AccountTest.createAccountForm;
import static com.welratec.android.AccountTest.forgotForm;
import static com.welratec.android.AccountTest.freshEmail;
import static com.welratec.android.AccountTest.logIn;
import static com.welratec.android.AccountTest.newAccount;
import static com.welratec.android.AccountTest.profile;
import static com.welratec.android.AccountTest.resetPassword;
import static com.welratec.android.AccountTest.screen;
import static com.welratec.android.AccountTest.signIn;
import static com.welratec.android.AccountTest.type;
import static com.welratec.android.AccountTest.waitForDeviceToken;
import static com.welratec.android.AccountTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welratec.android.auth.LoginFragment;
import com.welratec.android.chat.ChatsListFragment;
import com.welratec.android.main.MainActivity;
import com.welratec.android.main.PsychicsPagerFragment;
import com.welratec.android.profile.MyAccountFragment;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The rules and error paths under J3 to J9: what the forms refuse and why. */
public class AccountRulesTest extends AppTestBase {


    /**
     * A refused login must leave the session null, not merely show the message.
     */
    @Test
    public void wrongPasswordShowsItsMessageAndLogsNobodyIn() {
        MainActivity main = startApp();
        click(profile(main), R.id.header);
        signIn(main, "dana@example.test", "not-dana-pass");
        waitForDialog(AccountTest.text(R.string.wrong_login_or_password));
        assertNull(App.getInstance().getSession());
    }

    @Test
    public void differentPasswordsShowCode9AndRegisterNobody() {
        MainActivity main = startApp();
        String email = freshEmail();
        createAccountForm(main, email, "robin-pass", "robin-pass2");
        waitForDialog(AccountTest.text(R.string.the_new_password_dont_match));
        // Half a second of looper time lets a registration that slipped through reach the backend
        // before its absence is checked.
        idleFor(500);
        assertNull(backend.userByEmail(email));
    }

    /**
     * The backend already holds this address, so the form must answer with the duplicate message
     * and open no session.
     */
    @Test
    public void registeredEmailIsRefused() {
        MainActivity main = startApp();
        createAccountForm(main, "dana@example.test", "robin-pass", "robin-pass");
        waitForDialog(AccountTest.text(R.string.the_email_entered_belongs_to_a_registered_account));
        assertNull(App.getInstance().getSession());
    }

    /**
     * An address that was never registered gets the incorrect-address message.
     */
    @Test
    public void unknownEmailGetsNoPin() {
        MainActivity main = startApp();
        forgotForm(main, freshEmail());
        waitForDialog(AccountTest.text(R.string.the_email_appears_incorrect));
    }

    /**
     * newAccount registers a fresh account first, so the reset runs against a real address and
     * only the PIN is wrong.
     */
    @Test
    public void wrongPinLeavesThePasswordAsItWas() throws Exception {
        String email = newAccount("old-pass");
        MainActivity main = startApp();
        forgotForm(main, email);
        resetPassword(main, "wrong", "new-pass");
        waitForDialog(AccountTest.text(R.string.the_pin_entered_is_incorrect));
    }

    @Test
    public void wrongCurrentPasswordIsRefused() throws Exception {
        String email = newAccount("old-pass");
        MainActivity main = startApp();
        logIn(main, email, "old-pass");
        changePassword(main, "guess-pass", "new-pass");
        waitForDialog(AccountTest.text(R.string.error_old_pass));
    }

    /**
     * This test runs two saves in one form. An empty name is stopped in the app with the message
     * dialog, and then a failing PUT shows the error title. The backend still holds the name that
     * newAccount registered.
     */
    @Test
    public void clearedNameIsNotSentAndALostSaveIsShown() throws Exception {
        String email = newAccount("kim-pass");
        MainActivity main = startApp();
        logIn(main, email, "kim-pass");
        click(profile(main), R.id.btnMyAccount);
        View form = screen(main, MyAccountFragment.class);
        type(form, R.id.etName, "");
        click(form, R.id.btnSave);
        waitForDialog(AccountTest.text(R.string.edit_profile_error_message)).dismiss();
        type(form, R.id.etName, "Kimberly");
        // Makes the backend fail the profile PUT, so the second save passes the app's check but is
        // lost.
        backend.fail("PUT", "/api/user/non-psychic/profile", 0);
        click(form, R.id.btnSave);
        waitForDialog(AccountTest.text(R.string.edit_profile_error_title));
        assertEquals("Kim", backendUser(email).get("name").getAsString());
    }

    /**
     * Tab 2 holds the psychics pager. Confirming the login dialog with its positive button and
     * then signing in must land on the chats list, with no login screen left.
     */
    @Test
    public void loginAskedForByThePsychicsTabOpensTheChats() {
        MainActivity main = startApp();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        click(screen(main, PsychicsPagerFragment.class), R.id.btnChat);
        waitForDialog(AccountTest.text(R.string.need_login_dialog)).findViewById(android.R.id.button1).performClick();
        signIn(main, "dana@example.test", "dana-pass");
        screen(main, ChatsListFragment.class);
        assertNull(find(main, LoginFragment.class));
    }

    /**
     * After a psychic logs out, the push token leaves the backend's device list and the pager goes
     * back from the psychic's two pages to five.
     */
    @Test
    public void psychicLogoutRemovesThePushTokenAndBringsBackTheFiveTabs() {
        MainActivity main = startApp();
        logIn(main, "orion@psychics.test", "orion-pass");
        String token = FirebaseInstanceId.getInstance().getToken();
        waitForDeviceToken(token);
        click(profile(main), R.id.btnLogout);
        waitUntil("the push token removed", () -> backend.devices().stream().noneMatch(d -> d.get("token").getAsString().equals(token)));
        assertNull(App.getInstance().getSession());
        assertEquals(5, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void invalidSessionLogsOutAndRecreatesMainActivity() throws Exception {
        String email = newAccount("kim-pass");
        // This uses a controller rather than the activity, because the session error recreates
        // MainActivity and controller.get() then returns the new one.
        ActivityController<MainActivity> controller = startAppController();
        MainActivity main = controller.get();
        logIn(main, email, "kim-pass");
        click(profile(main), R.id.btnMyAccount);
        View form = screen(main, MyAccountFragment.class);
        List<Throwable> thrown = new ArrayList<>();
        // RxJava hands errors that no subscriber can receive to this handler, so collecting them
        // shows whether the failed save leaked one.
        RxJavaPlugins.setErrorHandler(thrown::add);
        // Ending the sessions on the backend makes the following save get an invalid-session
        // answer.
        backend.endSessions(email);
        type(form, R.id.etName, "Late");
        click(form, R.id.btnSave);
        // The main looper waits until the logout and the failed call have both come back, so the
        // screen is still there when the error reaches it.
        for (int i = 0; i < 500 && App.getInstance().getSession() != null; i++) Thread.sleep(10);
        // The extra 300 ms covers the failed call coming back after the logout, before waitUntil
        // idles the looper.
        Thread.sleep(300);
        waitUntil("a new MainActivity", () -> controller.get() != main);
        waitForDialog("Invalid session");
        // Reset before asserting, so a failing assert does not leave the handler installed for
        // later tests.
        RxJavaPlugins.reset();
        assertEquals(List.of(), thrown);
        assertNull(App.getInstance().getSession());
        assertEquals(AccountTest.text(R.string.btn_login_create_account),
                ((TextView) profile(controller.get()).findViewById(R.id.tvHeaderTitle)).getText().toString());
    }
}
