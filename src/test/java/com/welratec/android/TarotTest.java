/*
 * Drives the home and tarot screens: today's three cards, Tarot+ spreads, and saved readings.
 * Cards are laid by sending a touch down and the framework's drag events straight to the picker
 * and drop areas, and the results are checked in the views and in the app database's tarot DAO.
 * The DAO is queried on the io scheduler while the test thread blocks on the result. Most steps
 * wait with animated or waitUntil, or idle for a set time, so fragment transactions and animations
 * finish first.
 */
package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welratec.android.horoscope.HoroscopeFragment;
import com.welratec.android.main.LuckyNumbersFragment;
import com.welratec.android.main.MainActivity;
import com.welratec.android.main.YesNoFragment;
import com.welratec.android.model.CardSpreadModel;
import com.welratec.android.tarot.CardPageFragment;
import com.welratec.android.tarot.SpreadReadingFragment;
import com.welratec.android.tarot.TarotPlusFragment;
import com.welratec.android.tarot.TodayTarotFragment;
import com.welratec.android.utils.DateUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J32 to J35: Home, today's tarot, Tarot+ spreads, saved readings. */
public class TarotTest extends AppTestBase {

    @Test
    public void homeShowsTodaysDateAndItsButtonsOpenTheirScreens() {
        MainActivity main = startApp();
        // The pattern puts a literal "th" after the day for every date, and the home label has to
        // match that same formatting.
        assertEquals(DateUtils.INSTANCE.getDateTimeNow("MMMM d'th', yyyy"), ((TextView) main.findViewById(R.id.tvDate)).getText().toString());
        // Each home button id paired with the class expected on top after its click; b[1].toString
        // serves as the failure message.
        Object[][] buttons = {{R.id.btnTodays, TodayTarotFragment.class}, {R.id.btnLuckyNumber, LuckyNumbersFragment.class},
                {R.id.btnHoroscope, HoroscopeFragment.class}, {R.id.btnYesNo, YesNoFragment.class}};
        for (Object[] b : buttons) {
            main.findViewById((Integer) b[0]).performClick();
            idleFor(300);
            // Compared by exact class, so a subclass would not pass.
            assertTrue(b[1].toString(), topFragment(main).getClass() == b[1]);
            top(main).findViewById(R.id.btnClose).performClick();
            idleFor(300);
        }
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // The Tarot+ button switches to tab 1, and the ask-question button below switches to tab
        // 2.
        main.findViewById(R.id.btnTarotPlus).performClick();
        idleFor(300);
        assertEquals(1, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        idleFor(300);
        main.findViewById(R.id.btnAskQuestion).performClick();
        idleFor(300);
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    @Test
    public void todaysTarotDrawsThreeCardsIntoThePagerKeepsThemAndShowsThemOnHome() {
        MainActivity main = startApp();
        main.findViewById(R.id.btnTodays).performClick();
        String fortune = drawTodaysCards(main);
        // getReadingsData(-1) is taken as today's reading; it has to hold the three laid cards.
        List<CardSpreadModel> stored = App.getInstance().getDatabase().tarotDao().getReadingsData(-1).subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(3, stored.size());
        // Entry 1 is the Fortune card, the same one drawTodaysCards read from the second pager
        // page.
        assertEquals(stored.get(1).getTarotCard().getName(), fortune);

        main.findViewById(R.id.btnClose).performClick();
        idleFor(300);
        // The header card bitmap must be exactly a third of the screen width by integer division,
        // so a 1080-pixel screen gives 360.
        animated("the header's cards", () -> main.findViewById(R.id.ivCard1) != null
                && ((ImageView) main.findViewById(R.id.ivCard1)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) main.findViewById(R.id.ivCard1)).getDrawable()).getBitmap().getWidth()
                == main.getResources().getDisplayMetrics().widthPixels / 3);
        assertEquals(DateUtils.INSTANCE.getDateTimeNow("MMMM d'th', yyyy"), ((TextView) main.findViewById(R.id.tvDateNew)).getText().toString());

        main.findViewById(R.id.btnViewTarot).performClick();
        animated("the stored reading", () -> top(main).findViewById(R.id.tvDescriptionTitle) != null
                && fortune.contentEquals(((TextView) top(main).findViewById(R.id.tvDescriptionTitle)).getText()));
        // Opening the stored reading must not store the cards again, so the count stays 3.
        assertEquals(3, App.getInstance().getDatabase().tarotDao().getReadingsData(-1).subscribeOn(Schedulers.io()).blockingGet().size());
    }

    /**
     * After a restart with today's cards stored, the home header shows the view-tarot button
     * instead of the draw button and sits above the Tarot+ button.
     */
    @Test
    public void homeShowsTheHeaderWithTodaysCardsAfterARestart() {
        MainActivity first = startApp();
        first.findViewById(R.id.btnTodays).performClick();
        drawTodaysCards(first);
        // A second start of the app reads the same database, which already holds the cards.
        MainActivity main = startApp();
        idleFor(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnViewTarot).getVisibility());
        assertEquals(null, main.findViewById(R.id.btnTodays));
        View header = (View) main.findViewById(R.id.btnViewTarot).getParent();
        // A bottom greater than 0 means the header was laid out with height, and Tarot+ must begin
        // at or below it.
        assertTrue(header.getBottom() > 0 && main.findViewById(R.id.btnTarotPlus).getTop() >= header.getBottom());
    }

    @Test
    public void tarotPlusLaysASpreadByDraggingFlipsItAndReadsEachCard() throws Exception {
        MainActivity main = startApp();
        View reading = layQuickLove(main);
        RecyclerView rv = reading.findViewById(R.id.rv);
        // Five rows for four laid cards; the saved-reading test taps the btn in row 4 to save, and
        // the saved reading then lists 4.
        assertEquals(5, rv.getAdapter().getItemCount());
        View row = rv.getChildAt(0);
        assertEquals("You", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        String card = ((TextView) row.findViewById(R.id.tvSubtitle)).getText().toString();
        assertTrue(((TextView) row.findViewById(R.id.tvDescription)).getText().toString().startsWith(card));

        // The same reading opened again and left with back before its card images arrive.
        SpreadReadingFragment again = new SpreadReadingFragment();
        again.setArguments(topFragment(main).getArguments());
        // Committed and executed at once, so the new fragment has started its loading before it is
        // popped.
        main.getSupportFragmentManager().beginTransaction().add(R.id.containerTop, again).addToBackStack(null).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        List<Throwable> thrown = new ArrayList<>();
        // Errors RxJava cannot deliver after a stream is disposed go to this global handler;
        // collecting them shows whether leaving early caused any.
        RxJavaPlugins.setErrorHandler(thrown::add);
        main.getSupportFragmentManager().popBackStackImmediate();
        // The real sleep lets background work end; idling then runs what it posted to the main
        // thread.
        Thread.sleep(1500);
        idleFor(300);
        // Reset before the assertion, so later tests get the default handler even when this one
        // fails.
        RxJavaPlugins.reset();
        assertEquals(List.of(), thrown);
    }

    @Test
    public void aSavedReadingIsListedOpensAndIsDeleted() {
        MainActivity main = startApp();
        View reading = layQuickLove(main);
        RecyclerView rv = reading.findViewById(R.id.rv);
        String first = ((TextView) rv.getChildAt(0).findViewById(R.id.tvSubtitle)).getText().toString();
        // Scrolls so row 4 is bound; findViewHolderForAdapterPosition gives null for a row without
        // a view.
        rv.scrollToPosition(4);
        idleFor(100);
        rv.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.btn).performClick();
        // The save is checked in the database, where one reading must be counted.
        waitUntil("the stored reading", () -> App.getInstance().getDatabase().tarotDao().getReadingsCount().subscribeOn(Schedulers.io()).blockingGet() == 1);
        assertEquals(main.getString(R.string.dialog_message_save_yes_no_answer),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        main.getSupportFragmentManager().popBackStackImmediate();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
        idleFor(300);
        main.findViewById(R.id.btnSavedReadings).performClick();
        RecyclerView list = waitForList(main);
        // The saved list's first row carries the spread's name.
        assertEquals("Quick Love", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // A short swipe that slides back closed leaves the row opening its reading.
        slide(list.getChildAt(0).findViewById(R.id.swipe), 20, 500, 200, 170, 165, 165);
        idleFor(500);
        list.getChildAt(0).performClick();
        animated("the saved reading", () -> topFragment(main) instanceof SpreadReadingFragment
                && ((RecyclerView) top(main).findViewById(R.id.rv)).getChildCount() > 0);
        RecyclerView saved = top(main).findViewById(R.id.rv);
        // The saved reading shows four rows, one fewer than the live reading.
        assertEquals(4, saved.getAdapter().getItemCount());
        assertEquals(first, ((TextView) saved.getChildAt(0).findViewById(R.id.tvSubtitle)).getText().toString());

        main.getSupportFragmentManager().popBackStackImmediate();
        ((com.daimajia.swipe.SwipeLayout) list.getChildAt(0).findViewById(R.id.swipe)).open(false);
        // Kept as a reference, so the second tap hits this same row view while the list changes.
        View deleted = list.getChildAt(0);
        deleted.findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Its delete tapped again while the row fades out offers nothing more to remove.
        idleFor(100);
        deleted.findViewById(R.id.delete).performClick();
        // No new dialog came from the second tap: the latest one is still the first confirmation.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        waitUntil("the deleted reading", () -> App.getInstance().getDatabase().tarotDao().getReadingsCount().subscribeOn(Schedulers.io()).blockingGet() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
        // With the list empty, the screen shows its empty-list hint.
        assertEquals(main.getString(R.string.hint_empty_saved_spreads), ((TextView) top(main).findViewById(R.id.tvHint)).getText().toString());
    }

    @Test
    public void todaysTarotThatCannotBeDrawnSaysSoAndCloses() {
        MainActivity main = startApp();
        // With the card request failing, opening today's tarot shows the error dialog and the
        // screen closes itself.
        backend.fail("GET", "/api/tarot/spread-card", 500);
        main.findViewById(R.id.btnTodays).performClick();
        waitUntil("the error", () -> dialogShows(main.getString(R.string.error)));
        idleFor(300);
        assertFalse(topFragment(main) instanceof TodayTarotFragment);
    }

    @Test
    public void aCardDroppedBackOnThePickerIsNotLaid() {
        MainActivity main = startApp();
        main.findViewById(R.id.btnTodays).performClick();
        ViewGroup picker = waitForPicker(main);
        View card = picker.getChildAt(5);
        // Dropped on the picker it came from, while the first drop area also hears the drag.
        drag(card, picker, picker, top(main).findViewById(R.id.dragArea1));
        idleFor(400);
        assertEquals(card.getParent(), picker);
        assertEquals(View.VISIBLE, card.getVisibility());
        // No card was laid, so the reading button stays gone.
        assertEquals(View.GONE, top(main).findViewById(R.id.btnGetReading).getVisibility());
    }

    /** Lays today's three cards, asks for the reading; returns the card shown for Fortune. */
    private static String drawTodaysCards(MainActivity main) {
        // Waits for the fan of at least 40 cards and for the blocking progress overlay to go away
        // before any card is dragged.
        ViewGroup picker = waitForPicker(main);
        View root = top(main);
        waitUntil("today's cards", () -> main.findViewById(R.id.containerProgressBlocking).getVisibility() != View.VISIBLE);
        View[] areas = {root.findViewById(R.id.dragArea1), root.findViewById(R.id.dragArea2), root.findViewById(R.id.dragArea3)};
        for (int i = 0; i < 3; i++) {
            // Children 0, 10 and 20 go to areas 1, 2 and 3, with the picker and every area hearing
            // each drag.
            drag(picker.getChildAt(10 * i), areas[i], picker, areas[0], areas[1], areas[2]);
            idleFor(400);
        }
        View get = root.findViewById(R.id.btnGetReading);
        animated("the reading button", () -> get.getVisibility() == View.VISIBLE);
        get.performClick();
        TextView title = root.findViewById(R.id.tvDescriptionTitle);
        // Alpha 1 means the fade-in of the description has ended.
        animated("the pager", () -> title.getText().length() > 0 && title.getVisibility() == View.VISIBLE && title.getAlpha() == 1f);
        assertEquals(main.getString(R.string.fortune), ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        ViewPager pager = root.findViewById(R.id.viewPagerToday);
        assertEquals(3, pager.getAdapter().getCount());
        // instantiateItem is used here to get the fragment of page 1, the Fortune card's page.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(page instanceof CardPageFragment);
        animated("the card's face", () -> ((ImageView) page.getView().findViewById(R.id.ivCard)).getDrawable() != null);
        assertTrue(((TextView) root.findViewById(R.id.tvDescriptionText)).getText().toString().startsWith(title.getText().toString()));
        // The description begins with the card's name and places it in the Fortune position.
        assertTrue(((TextView) root.findViewById(R.id.tvDescriptionText)).getText().toString().contains("in the place of " + main.getString(R.string.fortune)));
        return title.getText().toString();
    }

    /** Tarot+ tab, Love, Quick Love, four cards dragged and flipped, then the reading. */
    private static View layQuickLove(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tarot+ is tab 1; its fragment is found among the manager's fragments because it sits in
        // the pager, not on top.
        idleFor(300);
        View tarotPlus = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TarotPlusFragment).findFirst().get().getView();
        // withText finds the label and row climbs to the list item, which is the view that takes
        // the click.
        row(withText(tarotPlus, "Love")).performClick();
        RecyclerView spreads = waitForList(main);
        // Scrolls so the Quick Love row is bound before it is searched for.
        spreads.scrollToPosition(5);
        idleFor(100);
        row(withText(spreads, "Quick Love")).performClick();
        ViewGroup picker = waitForPicker(main);
        View root = top(main);
        waitUntil("the spread's cards", () -> main.findViewById(R.id.containerProgressBlocking).getVisibility() != View.VISIBLE);
        View spread = root.findViewById(R.id.containerSpread);
        for (int i = 0; i < 4; i++) {
            // Children 5, 13, 21 and 29, eight apart, are dropped on the spread container, with
            // the picker and the spread hearing each drag.
            drag(picker.getChildAt(5 + 8 * i), spread, picker, spread);
            idleFor(400);
        }
        View get = root.findViewById(R.id.btnGetReading);
        animated("the reading button", () -> get.getVisibility() == View.VISIBLE);
        get.performClick();
        animated("the reading", () -> topFragment(main) instanceof SpreadReadingFragment
                && ((RecyclerView) top(main).findViewById(R.id.rv)).getChildCount() > 0);
        return top(main);
    }

    /** A finger down on the card, then the drag events the system sends to the listening views. */
    private static void drag(View card, View target, View... listening) {
        // Sends the sequence the framework would: a touch down on the card, drag started to every
        // listening view, a drop at the target's centre, then drag ended to every listening view.
        long t = SystemClock.uptimeMillis();
        // The arguments are down time, event time, action, x and y at 2,2 inside the card, and
        // meta state 0.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        for (View v : listening) v.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0, card));
        // The target hears the drop only; it hears drag started and ended only if it is also in
        // listening.
        target.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, target.getWidth() / 2f, target.getHeight() / 2f, card));
        for (View v : listening) v.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, 0, 0, card));
    }

    private static DragEvent dragEvent(int action, float x, float y, View card) {
        // The card is the local state, so a receiver can tell which view was dragged.
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(card).build();
    }

    private static ViewGroup waitForPicker(MainActivity main) {
        // The fan counts as ready at 40 children or more.
        waitUntil("the fan of cards", () -> {
            ViewGroup picker = top(main).findViewById(R.id.pickerContainer);
            return picker != null && picker.getChildCount() >= 40;
        });
        // A short idle lets the new fan lay out before it is looked up again and returned.
        idleFor(100);
        return top(main).findViewById(R.id.pickerContainer);
    }

    private static RecyclerView waitForList(MainActivity main) {
        // Idles first so a list from a screen still being replaced is not the one waited on.
        idleFor(300);
        waitUntil("the list", () -> ((RecyclerView) top(main).findViewById(R.id.rv)).getChildCount() > 0);
        return top(main).findViewById(R.id.rv);
    }

    /**
     * Climbs from a view to the item that is a direct child of a RecyclerView; a view outside any
     * RecyclerView reaches a non-View parent and the cast throws.
     */
    private static View row(View inRow) {
        while (!(inRow.getParent() instanceof RecyclerView)) inRow = (View) inRow.getParent();
        return inRow;
    }
}
