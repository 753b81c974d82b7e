/*
 * Drives the yes/no feature under Robolectric. Asking a question walks the screen through its
 * animated scenes to an answer card, which can be saved to the local database and later listed,
 * reopened and deleted from the profile tab. The daily limit lives in shared preferences under
 * MainActivity.PREF_LAST_REQUEST_TIME as comma-separated timestamps, and the tests seed or read
 * that key directly. Saved answers are read back through the DAO on the io scheduler, so the
 * checks see stored rows rather than the screen.
 */
package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.tabs.TabLayout;
import com.welratec.android.main.MainActivity;
import com.welratec.android.main.YesNoFragment;
import com.welratec.android.model.YesNoResponse;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J36 and J37: yes/no answers, saving them, the daily limit, the saved list. */
public class YesNoTest extends AppTestBase {

    @Test
    public void aQuestionGetsItsAnswerCardAndIsSaved() {
        MainActivity main = startApp();
        // Opens the question screen, and the 300 ms idle lets the fragment transaction run.
        main.findViewById(R.id.btnYesNo).performClick();
        idleFor(300);
        View scene = ask(main, "Will the garden bloom?");
        String answer = text(scene, R.id.tvAnswer);
        // The answer can be either value, so the test accepts both and derives the expected card
        // text from the one shown.
        assertTrue(answer, answer.equals("Yes") || answer.equals("No"));
        // A No answer pairs with the card reversed and a Yes with it upright, at the start of the
        // description.
        assertTrue(text(scene, R.id.tvDescription).startsWith(text(scene, R.id.tvCardName) + (answer.equals("No") ? " reversed" : " upright")));
        scene.findViewById(R.id.btnSave).performClick();
        waitUntil("the saved answer", () -> saved().size() == 1);
        assertEquals("Will the garden bloom?", saved().get(0).getQuestion());
        assertEquals(answer, saved().get(0).getAnswer());
        // After saving, the button text switches to the saved string.
        assertEquals(main.getString(R.string.saved), text(scene, R.id.btnSave));
    }

    @Test
    public void theFourthQuestionOfTheDayWithoutPremiumShowsThePremiumDialog() {
        MainActivity main = startApp();
        main.findViewById(R.id.btnYesNo).performClick();
        idleFor(300);
        // Three questions are allowed; asking again after the third runs into the limit without
        // premium.
        for (int i = 1; i <= 3; i++) {
            ask(main, "Question " + i).findViewById(R.id.btnAskAgain).performClick();
            idleFor(300);
        }
        // The latest dialog is the limit dialog, matched against its string resource.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_message_max_yes_no), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the go-premium screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(300);
        assertTrue(topFragment(main) instanceof com.welratec.android.billing.GoPremiumFragment);
    }

    @Test
    public void questionsOlderThanADayNoLongerCount() {
        // 25 hours ago, so all three seeded stamps are older than a day.
        long old = System.currentTimeMillis() - 25 * 3600 * 1000L;
        MainActivity main = startApp();
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(MainActivity.PREF_LAST_REQUEST_TIME, old + ", " + old + ", " + old).commit();
        main.findViewById(R.id.btnYesNo).performClick();
        idleFor(300);
        assertTrue(topFragment(main) instanceof YesNoFragment);
        // The stale stamps are dropped and the key comes back null, so three old requests do not
        // block a new one.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(main).getString(MainActivity.PREF_LAST_REQUEST_TIME, null));
    }

    @Test
    public void anEmptyQuestionLeavesContinueDisabled() {
        MainActivity main = startApp();
        main.findViewById(R.id.btnYesNo).performClick();
        idleFor(300);
        View root = top(main);
        ((EditText) root.findViewById(R.id.etQuestion)).setText("Soon?");
        ((EditText) root.findViewById(R.id.etQuestion)).setText("");
        assertFalse(root.findViewById(R.id.btnContinue).isEnabled());
        // Clicking the disabled button does nothing: after 2 s the hint still shows and the answer
        // scene stays invisible.
        root.findViewById(R.id.btnContinue).performClick();
        idleFor(2000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvHintQuestion).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.scene2).getVisibility());
    }

    @Test
    public void savedAnswersAreListedOpenedAndDeleted() {
        MainActivity main = startApp();
        main.findViewById(R.id.btnYesNo).performClick();
        idleFor(300);
        View scene = ask(main, "Is it a good day?");
        String answer = text(scene, R.id.tvAnswer);
        scene.findViewById(R.id.btnSave).performClick();
        waitUntil("the saved answer", () -> saved().size() == 1);
        // Leaves the answer screen before going to the profile tab.
        main.getSupportFragmentManager().popBackStackImmediate();

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
        idleFor(300);
        main.findViewById(R.id.btnSavedYesNo).performClick();
        idleFor(300);
        waitUntil("the list", () -> ((RecyclerView) top(main).findViewById(R.id.rv)).getChildCount() == 1);
        RecyclerView list = top(main).findViewById(R.id.rv);
        View row = list.getChildAt(0);
        assertEquals("Is it a good day?", text(row, R.id.tvQuestion));
        row.performClick();
        idleFor(300);
        View opened = top(main);
        assertEquals("Is it a good day?", text(opened, R.id.tvQuestion));
        assertEquals(answer, text(opened, R.id.tvAnswer));
        // A reopened answer is already stored, so its Save button is hidden.
        assertEquals(View.GONE, opened.findViewById(R.id.btnSave).getVisibility());
        main.getSupportFragmentManager().popBackStackImmediate();

        // a swipe let go early settles back closed, and the row opens its answer again
        slide(row, 10, 300, 100, 85, 70, 70);
        SwipeLayout swipe = row.findViewById(R.id.swipe);
        animated("the row closed", () -> swipe.getOpenStatus() == SwipeLayout.Status.Close);
        idleFor(100);
        row.performClick();
        idleFor(300);
        assertTrue(topFragment(main) instanceof YesNoFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        ((SwipeLayout) row.findViewById(R.id.swipe)).open(false);
        row.findViewById(R.id.delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // A second tap on the removed row's delete must not bring the dialog back.
        row.findViewById(R.id.delete).performClick();
        assertFalse(dialogShows(main.getString(R.string.dialog_remove_saved_yes_no)));
        waitUntil("the deleted answer", () -> saved().isEmpty());
        // The adapter is empty and the empty-list hint shows.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.hint_empty_yes_no), text(top(main), R.id.tvHint));
    }

    /** Types the question, Continue, waits for the card, Continue again; returns the answer scene. */
    private static View ask(MainActivity main, String question) {
        View root = top(main);
        ((EditText) root.findViewById(R.id.etQuestion)).setText(question);
        // The first Continue deals the card, and the same button is enabled again once the answer
        // is set.
        root.findViewById(R.id.btnContinue).performClick();
        TextView cont = root.findViewById(R.id.btnContinue);
        animated("the answer card", () -> text(root, R.id.tvAnswer).length() > 0 && cont.isEnabled());
        cont.performClick();
        // The second Continue reveals the description; the null check covers the time before that
        // view exists.
        animated("the answer", () -> root.findViewById(R.id.tvDescription) != null && text(root, R.id.tvDescription).length() > 0);
        assertEquals(question, text(root, R.id.tvQuestion));
        return root;
    }

    private static List<YesNoResponse> saved() {
        // Blocks the test thread until the DAO's full list arrives from the io scheduler.
        return App.getInstance().getDatabase().tarotDao().getAllYesNo().subscribeOn(Schedulers.io()).blockingGet();
    }
}
