/*
 * Covers the Profile tab, the birth profile editor and the in-app privacy and terms pages. Tests
 * register a fresh account directly on the local backend with newUser, log in through the login
 * screen, and open the editor with reopenBirthProfile, which waits until the editor's user and
 * countryStateOptions fields are filled. Place fields are filled through pick, which opens the
 * field's search picker, types a search and taps the matching row after laying the list out by
 * hand. Saved data is read back from the backend with userByEmail and compared with what the
 * fields show.
 */
package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.welratec.android.auth.LoginFragment;
import com.welratec.android.billing.GoPremiumFragment;
import com.welratec.android.common.WebViewFragment;
import com.welratec.android.main.MainActivity;
import com.welratec.android.main.YesNoListFragment;
import com.welratec.android.profile.EditProfileFragment;
import com.welratec.android.profile.ProfileFragment;
import com.welratec.android.tarot.ReadingsListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** J26 the Profile tab, J27 the birth profile, J28 privacy and terms. */
public class ProfileTest extends AppTestBase {

    @Test
    public void profileTabLoggedOutAndLoggedInOpensEachScreen() throws Exception {
        MainActivity main = startApp();
        View profile = openProfile(main);
        // Logged out, the log-in entry shows and the birth profile entry is hidden; each other
        // entry opens its screen, and assertOpens pops that screen again.
        assertEquals(View.VISIBLE, withText(profile, "Log in / Create account").getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.editBirthContainer).getVisibility());
        assertOpens(main, withText(profile, "Saved readings"), ReadingsListFragment.class);
        assertOpens(main, withText(profile, "Saved Yes/No"), YesNoListFragment.class);
        assertOpens(main, withText(profile, "Go Premium"), GoPremiumFragment.class);
        withText(profile, "Support request").performClick();
        // The support entry starts a SENDTO intent whose mailto data begins with the support
        // address and subject.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support@example.com?subject=Support request"));

        String email = newUser();
        // After logging in with the fresh account, the header must show its registered name and
        // email, and the birth profile entry must open the editor.
        logIn(main, email);
        withText(profile, "Pat Lee");
        withText(profile, email);
        assertOpens(main, withText(profile, "Birth profile"), EditProfileFragment.class);
    }

    @Test
    public void birthProfileIsSavedAndShownAgain() throws Exception {
        MainActivity main = startApp();
        String email = newUser();
        View edit = openBirthProfile(main, email);
        // tab_left is the gender choice that the backend is later checked to hold as male.
        edit.findViewById(R.id.tab_left).performClick();
        edit.findViewById(R.id.etDateOfBirth).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from 0, so month 4 is May and the stored date must carry 05 as
        // its month.
        date.updateDate(1987, 4, 23);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.etTimeOfBirth).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:30 is stored as 14:30 but shown in 12-hour form as 02:30 PM when the editor is
        // reopened.
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(edit, R.id.etCountryOfBirth, "United", "United States");
        pick(edit, R.id.etStateOfBirth, "Cal", "California");
        pick(edit, R.id.etCityOfBirth, "Los", "Los Angeles, California");
        edit.findViewById(R.id.btnSave).performClick();
        Dialog done = dialogShowing("Your birth profile changes have been saved.");
        // The backend's copy of the profile is checked field by field; countryISO holds the
        // country code and the state code joined together.
        JsonObject saved = backend.userByEmail(email).getAsJsonObject("profile");
        assertEquals("male", saved.get("gender").getAsString());
        assertEquals("1987-05-23", saved.get("birthDate").getAsString());
        assertEquals("14:30", saved.get("birthTime").getAsString());
        assertEquals("California", saved.get("birthCountry").getAsString());
        assertEquals("US-CA", saved.get("countryISO").getAsString());
        assertEquals("Los Angeles, California", saved.get("birthCity").getAsString());

        // button1 is the dialog's positive button; pressing it closes the saved dialog before the
        // editor is reopened.
        done.findViewById(android.R.id.button1).performClick();
        View again = reopenBirthProfile(main);
        assertEquals("1987-05-23", text(again, R.id.etDateOfBirth));
        assertEquals("02:30 PM", text(again, R.id.etTimeOfBirth));
        assertEquals("United States", text(again, R.id.etCountryOfBirth));
        assertEquals("California", text(again, R.id.etStateOfBirth));
        assertEquals("Los Angeles, California", text(again, R.id.etCityOfBirth));

        // while the country list fails, the error shows and the stored state's picker still opens
        backend.fail("GET", "/api/report/country-state-options", 500);
        again.findViewById(R.id.btnClose).performClick();
        waitUntil("the birth profile closed", () -> find(main, EditProfileFragment.class) == null);
        // The editor is opened directly rather than through reopenBirthProfile, whose wait for
        // countryStateOptions would not end while the country list fails.
        openProfile(main).findViewById(R.id.editBirthContainer).performClick();
        View failed = waitFor(main, EditProfileFragment.class).getView();
        // The error dialog is dismissed, yet the stored state must still fill in and its picker
        // must still open with its list.
        dialogShowing(main.getString(R.string.error)).dismiss();
        waitUntil("the stored state", () -> "California".equals(text(failed, R.id.etStateOfBirth)));
        failed.findViewById(R.id.etStateOfBirth).performClick();
        idleFor(100);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rwCities) != null);
    }

    @Test
    public void choosingTheSameStateAgainKeepsTheCity() throws Exception {
        MainActivity main = startApp();
        View edit = openBirthProfile(main, newUser());
        pick(edit, R.id.etCountryOfBirth, "United", "United States");
        pick(edit, R.id.etStateOfBirth, "Tex", "Texas");
        pick(edit, R.id.etCityOfBirth, "Hou", "Houston, Texas");
        // Picking Texas a second time keeps Houston; picking Florida afterwards empties the city.
        pick(edit, R.id.etStateOfBirth, "Tex", "Texas");
        assertEquals("Houston, Texas", text(edit, R.id.etCityOfBirth));
        pick(edit, R.id.etStateOfBirth, "Flo", "Florida");
        assertEquals("", text(edit, R.id.etCityOfBirth));
    }

    @Test
    public void anotherCountryClearsStateAndCityAndTheUnitedStatesAgainWantAState() throws Exception {
        MainActivity main = startApp();
        View edit = openBirthProfile(main, newUser());
        pick(edit, R.id.etCountryOfBirth, "United", "United States");
        pick(edit, R.id.etStateOfBirth, "Tex", "Texas");
        pick(edit, R.id.etCityOfBirth, "Hou", "Houston, Texas");
        // Changing to France clears the state and the city and hides the state field, and the city
        // picker then works with no state.
        pick(edit, R.id.etCountryOfBirth, "Fra", "France");
        assertEquals("", text(edit, R.id.etStateOfBirth));
        assertEquals("", text(edit, R.id.etCityOfBirth));
        assertEquals(View.GONE, edit.findViewById(R.id.containerStateEdit).getVisibility());
        pick(edit, R.id.etCityOfBirth, "Par", "Paris, Ile-de-France");

        // back to the United States, the city waits for a state
        pick(edit, R.id.etCountryOfBirth, "United", "United States");
        // Back on the United States, the city picker refuses until a state is chosen and shows
        // dialog_message_state_first.
        edit.findViewById(R.id.etCityOfBirth).performClick();
        dialogShowing(main.getString(R.string.dialog_message_state_first)).dismiss();
        // a row tapped after the search changed, before the list is laid out again, picks nothing
        edit.findViewById(R.id.etStateOfBirth).performClick();
        idleFor(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The Texas row is found under the search Tex, then the search changes to Te with no new
        // layout; tapping the held row must leave the state empty and the picker open.
        View texas = row(picker, "Tex", "Texas");
        ((EditText) picker.findViewById(R.id.etSearch)).setText("Te");
        texas.performClick();
        assertEquals("", text(edit, R.id.etStateOfBirth));
        assertTrue(picker.isShowing());
    }

    @Test
    public void aBirthProfileThatDoesNotLoadIsReportedAndClosed() throws Exception {
        MainActivity main = startApp();
        logIn(main, newUser());
        // The profile request fails with 500, so the editor must show the error dialog and close
        // itself.
        backend.fail("GET", "/api/user/non-psychic/profile", 500);
        openProfile(main).findViewById(R.id.editBirthContainer).performClick();
        dialogShowing(main.getString(R.string.error));
        waitUntil("the birth profile closed", () -> find(main, EditProfileFragment.class) == null);
    }

    @Test
    public void cityBeforeCountryAsksForTheCountryFirst() throws Exception {
        MainActivity main = startApp();
        View edit = openBirthProfile(main, newUser());
        edit.findViewById(R.id.etCityOfBirth).performClick();
        dialogShowing(main.getString(R.string.dialog_message_country_first));
    }

    @Test
    public void unknownBirthTimeIsSavedAsNoon() throws Exception {
        MainActivity main = startApp();
        String email = newUser();
        View edit = openBirthProfile(main, email);
        edit.findViewById(R.id.dontKnowTimeSwitch).performClick();
        // The don't-know switch fills in 12:00 PM, which is saved in 24-hour form as 12:00.
        assertEquals("12:00 PM", text(edit, R.id.etTimeOfBirth));
        edit.findViewById(R.id.btnSave).performClick();
        waitUntil("the time saved", () -> backend.userByEmail(email).getAsJsonObject("profile").has("birthTime"));
        assertEquals("12:00", backend.userByEmail(email).getAsJsonObject("profile").get("birthTime").getAsString());
    }

    @Test
    public void privacyAndTermsOpenInTheAppWithTheirTitles() {
        MainActivity main = startApp();
        View profile = openProfile(main);
        // Each pair is a page title and its last URL path segment; the page is closed and the test
        // waits for it to leave before the next pass, so waitFor finds the new page and not the
        // old one.
        for (String[] page : new String[][]{{"Privacy Policy", "privacy"}, {"Terms of Use", "terms"}}) {
            withText(profile, page[0]).performClick();
            WebViewFragment web = waitFor(main, WebViewFragment.class);
            assertEquals(page[0], text(web.getView(), R.id.tvTitle));
            assertTrue(shadowOf((WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/" + page[1]));
            web.getView().findViewById(R.id.btnClose).performClick();
            waitUntil("the page closed", () -> !web.isAdded());
        }
    }

    /**
     * Waits for the latest dialog to show a view containing the text, then returns the latest
     * dialog; if another dialog appears in between, that one is returned instead.
     */
    private static Dialog dialogShowing(String text) {
        waitUntil("a dialog showing " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ArrayList<View> found = new ArrayList<>();
            if (d != null && d.isShowing()) d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String newUser() throws Exception {
        // nanoTime makes each address different, so every test gets a new account on the shared
        // backend.
        String email = "pat" + System.nanoTime() + "@example.test";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.httpPort()
                + "/api/user/non-psychic/registration/email").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            // The password written here is the one logIn types, and the name is the one the
            // profile header must show.
            out.write(("{\"email\":\"" + email + "\",\"password\":\"pat-pass\",\"name\":\"Pat Lee\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here, before the address is used anywhere.
        assertEquals(200, c.getResponseCode());
        return email;
    }

    private static View openProfile(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
        return waitFor(main, ProfileFragment.class).getView();
    }

    private static void logIn(MainActivity main, String email) {
        View profile = openProfile(main);
        // The header opens the login screen; the wait ends when the header subtitle shows the
        // email, which the test takes as a finished log-in.
        profile.findViewById(R.id.header).performClick();
        View login = waitFor(main, LoginFragment.class).getView();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText("pat-pass");
        login.findViewById(R.id.btnLogIn).performClick();
        waitUntil("logged in", () -> email.contentEquals(((TextView) profile.findViewById(R.id.tvHeaderSubtitle)).getText()));
    }

    private static View openBirthProfile(MainActivity main, String email) throws Exception {
        logIn(main, email);
        return reopenBirthProfile(main);
    }

    private static View reopenBirthProfile(MainActivity main) throws Exception {
        // Waiting until no earlier editor remains keeps waitFor from returning the old one.
        waitUntil("the birth profile closed", () -> !main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof EditProfileFragment));
        openProfile(main).findViewById(R.id.editBirthContainer).performClick();
        EditProfileFragment edit = waitFor(main, EditProfileFragment.class);
        // the screen shows no sign of its profile and country list arriving, so its fields are read
        Field user = EditProfileFragment.class.getDeclaredField("user");
        Field options = EditProfileFragment.class.getDeclaredField("countryStateOptions");
        user.setAccessible(true);
        options.setAccessible(true);
        // Field.get declares the checked IllegalAccessException, so the condition rethrows it as
        // an AssertionError.
        waitUntil("the profile and the country list", () -> {
            try {
                return user.get(edit) != null && options.get(edit) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return edit.getView();
    }

    /** Opens the picker of this field, types the search and taps the row that shows this text. */
    private static void pick(View edit, int field, String search, String row) {
        // Each tap is followed by 100 ms of idling so the picker and then the field can update;
        // the field must end up showing exactly the row text.
        edit.findViewById(field).performClick();
        idleFor(100);
        row(ShadowDialog.getLatestDialog(), search, row).performClick();
        idleFor(100);
        assertEquals(row, text(edit, field));
    }

    /** Types the search into the picker and waits, laying the list out, for the row that shows this text. */
    private static View row(Dialog picker, String search, String row) {
        ((EditText) picker.findViewById(R.id.etSearch)).setText(search);
        // RecyclerView creates its rows only during layout, so each poll measures and lays the
        // list out at 1000 by 2000 before looking for the row.
        RecyclerView list = picker.findViewById(R.id.rwCities);
        waitUntil("the row " + row, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() > 0 && findRow(list, row) != null;
        });
        // The row is searched for again after the wait, so the view returned is one of the
        // children present now.
        return findRow(list, row);
    }

    /**
     * Checks only the children currently laid out, comparing the tvCityName text exactly; returns
     * null when none matches.
     */
    private static View findRow(RecyclerView list, String row) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (row.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tvCityName)).getText())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Taps the entry, waits for the screen, pops it and waits until it is no longer added, so the
     * next call starts from the profile again.
     */
    private static void assertOpens(MainActivity main, View button, Class<? extends Fragment> screen) {
        button.performClick();
        Fragment opened = waitFor(main, screen);
        main.getSupportFragmentManager().popBackStack();
        waitUntil("back from " + screen.getSimpleName(), () -> !opened.isAdded());
    }
}
