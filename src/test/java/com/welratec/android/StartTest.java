/*
 * Starts the app and checks that it opens with five tabs and the welcome dialog showing, and that
 * selecting tab 1 shows the Tarot+ screen in the pager.
 */
package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welratec.android.auth.CongratulationDialogFragment;
import com.welratec.android.main.MainActivity;
import com.welratec.android.tarot.TarotPlusFragment;

import org.junit.Test;

/** J1 and J2: the start, the welcome dialog, the five tabs. */
public class StartTest extends AppTestBase {

    @Test
    public void splashLeadsToMainActivityWithFiveTabsAndTheWelcomeDialog() {
        MainActivity main = startApp();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getTabCount());
        // Polls until a CongratulationDialogFragment in the fragment manager has its dialog
        // showing.
        waitUntil("the welcome dialog", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CongratulationDialogFragment && ((DialogFragment) f).getDialog().isShowing()));

        tabs.getTabAt(1).select();
        // Gives the tab selection time to move the pager before page 1 is checked.
        idleFor(500);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TarotPlusFragment && f.isVisible()));
    }
}
