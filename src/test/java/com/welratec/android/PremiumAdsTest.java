/*
 * Exercises the Go Premium screen, the subscription check made at each app start, and the ad
 * banner, with the static BillingClient.paid flag deciding whether a purchase succeeds. A test
 * calls paid() before buying, buySubscription buys through the app's BillingManager without the
 * screen, and unpaid() resets the flag and the purchases after every test. Screens are reached by
 * selecting tabs and clicking buttons, and dialogs are matched by their text through
 * dialogShowing.
 */
package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;
import com.welratec.android.billing.BillingManager;
import com.welratec.android.billing.GoPremiumFragment;
import com.welratec.android.horoscope.HoroscopeFragment;
import com.welratec.android.horoscope.HoroscopeListFragment;
import com.welratec.android.main.HomeFragment;
import com.welratec.android.main.MainActivity;
import com.welratec.android.main.YesNoFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** J29 Go Premium, J30 the premium check at each start, J31 ads that load nothing. */
public class PremiumAdsTest extends AppTestBase {

    /**
     * BillingClient.paid and the purchases are static and outlive a test; resetting them after
     * each test keeps one test's purchase out of the next.
     */
    @After
    public void unpaid() {
        BillingClient.paid = false;
        BillingClient.clearPurchases();
    }

    @Test
    public void goPremiumUnpaidShowsTheFailureDialog() {
        MainActivity main = startApp();
        View premium = openPremium(main);
        assertEquals("Subscribe", text(premium, R.id.btnBuy));
        premium.findViewById(R.id.btnBuy).performClick();
        // With paid false the purchase fails, and the button text must still read Subscribe
        // afterwards.
        dialogShowing("Subscription failed");
        assertEquals("Subscribe", text(premium, R.id.btnBuy));
    }

    @Test
    public void paidSubscriptionShowsSubscribedAndTheManageLink() {
        paid();
        MainActivity main = startApp();
        View premium = openPremium(main);
        premium.findViewById(R.id.btnBuy).performClick();
        dialogShowing(main.getString(R.string.dialog_title_success_subscription));
        assertEquals("You are subscribed", text(premium, R.id.tvSubButton));
        assertEquals("Manage subscription", text(premium, R.id.btnBuy));
        // Once subscribed, the same button opens the subscriptions page; the started intent's data
        // string carries the sku and the package.
        premium.findViewById(R.id.btnBuy).performClick();
        Intent manage = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=com.welratec.android.premium.6&package=com.welratec.android",
                manage.getDataString());
    }

    @Test
    public void subscriptionCheckedAtEachStartTurnsTheBannerOffAndOn() {
        paid();
        // Each startApp is a fresh start that must check the subscription again: while a purchase
        // is owned the banner is GONE, and after clearPurchases the next start shows it again.
        buySubscription(startApp());
        assertEquals(View.GONE, openHoroscopeList(startApp()).findViewById(R.id.adView).getVisibility());
        BillingClient.clearPurchases();
        assertEquals(View.VISIBLE, openHoroscopeList(startApp()).findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void anOwnedSubscriptionShowsAsSubscribedWhenGoPremiumOpens() {
        paid();
        MainActivity main = startApp();
        buySubscription(main);
        View premium = openPremium(main);
        assertEquals("You are subscribed", text(premium, R.id.tvSubButton));
    }

    @Test
    public void actionsGoOnWhenNoAdLoads() {
        MainActivity main = startApp();
        // Runs a yes/no question through to its answer while no ad loads, then checks that the
        // horoscope list still loads with its banner visible.
        waitFor(main, HomeFragment.class).getView().findViewById(R.id.btnYesNo).performClick();
        View yesNo = waitFor(main, YesNoFragment.class).getView();
        ((EditText) yesNo.findViewById(R.id.etQuestion)).setText("Will it rain?");
        yesNo.findViewById(R.id.btnContinue).performClick();
        idleFor(800);
        waitUntil("the yes/no answer", () -> yesNo.findViewById(R.id.scene2).getVisibility() == View.VISIBLE);
        // Polls in 100 ms steps until btnContinue is enabled again.
        waitUntil("the card turned", () -> {
            idleFor(100);
            return yesNo.findViewById(R.id.btnContinue).isEnabled();
        });
        // Pops the yes/no screen so the home screen's horoscope button can be reached.
        main.getSupportFragmentManager().popBackStack();
        View list = openHoroscopeList(main);
        assertEquals(View.VISIBLE, list.findViewById(R.id.adView).getVisibility());
        waitUntil("the horoscope list", () -> ((RecyclerView) list.findViewById(R.id.rv)).getAdapter() != null);
    }

    /** The billing stand-in pays. */
    private static void paid() {
        BillingClient.paid = true;
    }

    /** Buys the premium subscription through the app's BillingManager, as the Go Premium button does. */
    private static void buySubscription(MainActivity main) {
        // A one-element array lets the anonymous listener write the response code that the wait
        // below reads.
        int[] code = {-99};
        BillingManager manager = new BillingManager(main, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onPurchasesUpdated(int c, JSONObject receipt, String sku) {
                code[0] = c;
            }

            @Override
            public void onBillingClientSetupFinished(BillingManager m, int c) {
                // Subscribes only once setup has finished; the wait ends when a purchase update
                // reports OK, and the manager is then released.
                m.subscribe();
            }
        });
        waitUntil("the subscription bought", () -> code[0] == BillingClient.BillingResponseCode.OK);
        manager.release();
    }

    private static View openPremium(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
        idleFor(100);
        main.findViewById(R.id.btnGoPremium).performClick();
        View premium = waitFor(main, GoPremiumFragment.class).getView();
        waitUntil("billing set up", () -> main.findViewById(R.id.containerProgressBlocking).getVisibility() == View.GONE);
        return premium;
    }

    private static View openHoroscopeList(MainActivity main) {
        // Aries is chosen, and the test waits for item1's click listener before tapping it, so the
        // list opened belongs to the loaded first section.
        waitFor(main, HomeFragment.class).getView().findViewById(R.id.btnHoroscope).performClick();
        View horoscope = waitFor(main, HoroscopeFragment.class).getView();
        horoscope.findViewById(R.id.btnAries).performClick();
        waitUntil("the horoscope loaded", () -> horoscope.findViewById(R.id.item1).hasOnClickListeners());
        horoscope.findViewById(R.id.item1).performClick();
        return waitFor(main, HoroscopeListFragment.class).getView();
    }

    /**
     * Looks only at the latest dialog, and only while it is showing; findViewsWithText matches
     * views whose text contains the given text, ignoring case.
     */
    private static void dialogShowing(String text) {
        waitUntil("a dialog showing " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ArrayList<View> found = new ArrayList<>();
            if (d != null && d.isShowing()) d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
    }
}
