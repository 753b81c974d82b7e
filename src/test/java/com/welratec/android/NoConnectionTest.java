/*
 * Checks the no-connection dialog that appears when a request is made offline, and what its Retry
 * button and dismissal do to the waiting request. Most tests go offline and open the vibes list so
 * that its catalogue request meets the dialog, then go online and press Retry through the dialog's
 * positive button. A loaded catalogue is recognised as three children in the list.
 */
package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.welratec.android.auth.PasswordConfirmationFragment;
import com.welratec.android.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

/** J44: the shared no-connection dialog and its Retry. */
public class NoConnectionTest extends AppTestBase {
    private static final String NO_CONNECTION = "No internet connection. Please check your connection and try again.";

    @Test
    public void retryWithTheConnectionBackRunsTheWaitingRequest() {
        MainActivity main = startApp();
        RecyclerView list = openVibesOffline(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // withText is given the dialog's whole window, so the "Network error" text can be found
        // anywhere in it.
        withText(dialog.getWindow().getDecorView(), "Network error");
        assertEquals(0, list.getChildCount());

        online(true);
        retry(dialog);
        waitUntil("the catalogue", () -> list.getChildCount() == 3);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void retryWhileStillOfflineShowsAFreshDialogAndKeepsTheRequestWaiting() {
        MainActivity main = startApp();
        RecyclerView list = openVibesOffline(main);
        Dialog first = ShadowDialog.getLatestDialog();
        // Retry while still offline: a new dialog object must replace the first one, still with
        // the no-connection message, and the list stays empty.
        retry(first);
        idleFor(500);
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        withText(second.getWindow().getDecorView(), NO_CONNECTION);
        assertEquals(0, list.getChildCount());

        online(true);
        retry(second);
        waitUntil("the catalogue", () -> list.getChildCount() == 3);
    }

    @Test
    public void retryWhileStillOfflineOnAFormAddsNoDialog() {
        MainActivity main = startApp();
        online(false);
        AccountTest.forgotForm(main, "dana@example.test");
        // Counts shown dialogs that are still showing and carry the no-connection text; three
        // retries while offline on the form must leave this count unchanged.
        Supplier<Long> showing = () -> ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && shows(d.getWindow().getDecorView(), NO_CONNECTION)).count();
        long before = showing.get();
        for (int i = 0; i < 3; i++) retry(ShadowDialog.getLatestDialog());
        assertEquals(before, (long) showing.get());

        online(true);
        retry(ShadowDialog.getLatestDialog());
        // Once online, a single Retry must carry the form through to PasswordConfirmationFragment.
        waitUntil("the PIN screen", () -> find(main, PasswordConfirmationFragment.class) != null);
    }

    @Test
    public void dismissingTheDialogDropsTheWaitingRequest() {
        MainActivity main = startApp();
        RecyclerView list = openVibesOffline(main);
        // Dismissing instead of retrying; after going online and idling a full second the list
        // must still be empty, so the request was dropped and not run again.
        ShadowDialog.getLatestDialog().dismiss();
        online(true);
        idleFor(1000);
        assertEquals(0, list.getChildCount());
    }

    private static RecyclerView openVibesOffline(MainActivity main) {
        online(false);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        waitUntil("the no-connection dialog", () -> dialogShows(NO_CONNECTION));
        return main.getVibesListFragment().requireView().findViewById(R.id.rvItems);
    }

    /**
     * Presses the positive button and idles 100 ms; a dialog that is not an AlertDialog fails the
     * cast.
     */
    private static void retry(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }
}
