/*
 * Drives the lucky-numbers and horoscope screens of a started MainActivity through clicks and
 * checks what they show. Each test begins with startApp, reaches a screen by clicking a home
 * button, and reads the topmost screen through top(main), reading it again after each navigation
 * because the top view changes. Horoscope texts are checked against the answer the local backend
 * gives for the same request, which backendHoroscope fetches directly over HTTP. Waits go through
 * waitUntil with a label, or through a fixed idleFor when only time has to pass.
 */
package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welratec.android.main.MainActivity;
import com.welratec.android.utils.DateUtils;
import com.welratec.android.views.ExpandableItemView;

import org.junit.Test;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** J38 lucky numbers and J39 horoscope. */
public class DailyReadingsTest extends AppTestBase {
    /**
     * The seven number fields, in the order numbers reads them; the distinct-count assertion
     * relies on there being exactly seven.
     */
    private static final int[] NUMBERS = {R.id.tvP1, R.id.tvP2, R.id.tvP3, R.id.tvB1, R.id.tvB2, R.id.tvB3, R.id.tvB4};

    @Test
    public void luckyNumbersAreSevenDifferentOnesKeptForTheDay() {
        MainActivity main = startApp();
        main.findViewById(R.id.btnLuckyNumber).performClick();
        waitUntil("the numbers", () -> shown(top(main).findViewById(R.id.tvDescription)));
        View root = top(main);
        List<String> numbers = numbers(root);
        // A set drops duplicates, so seven fields holding only six different values would give a
        // size of 6 and fail here.
        assertEquals(7, new HashSet<>(numbers).size());
        // Each text is parsed as an int and must lie in 0 to 99 inclusive; a text that is not a
        // number fails with NumberFormatException instead.
        for (String number : numbers) assertTrue(number, Integer.parseInt(number) >= 0 && Integer.parseInt(number) <= 99);

        // Closing and reopening in the same test, so on the same day, must show the identical list
        // in field order, plus a dialog whose message is dialog_message_numbers_foretold.
        root.findViewById(R.id.btnClose).performClick();
        idleFor(300);
        main.findViewById(R.id.btnLuckyNumber).performClick();
        idleFor(300);
        assertEquals(numbers, numbers(top(main)));
        assertEquals(main.getString(R.string.dialog_message_numbers_foretold),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void horoscopeShowsTheSignsDailyWeeklyAndMonthlyTextsInSectionsThatExpand() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.btnHoroscope).performClick();
        idleFor(300);
        View root = top(main);
        root.findViewById(R.id.btnLeo).performClick();
        assertEquals("Leo", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        // The test treats a click listener on item3 as the sign that the horoscope has loaded.
        waitUntil("the horoscope", () -> root.findViewById(R.id.item3).hasOnClickListeners());
        // The expected texts come from the backend's answer for sign 5, fetched for today's date;
        // the rows checked below are the ones shown after Leo was chosen.
        JsonObject expected = backendHoroscope(5);
        String[][] periods = {{"daily", "dailyHoroscope", "Daily horoscope"}, {"weekly", "weeklyHoroscope", "Weekly horoscope"},
                {"monthly", "monthlyGeneralHoroscope", "Monthly horoscope"}};
        int[] items = {R.id.item1, R.id.item2, R.id.item3};
        // Each pass opens one section, checks its list of four rows, then goes back; periods[i]
        // holds the JSON key, the nested object key and the expected row title, in the same order
        // as items.
        for (int i = 0; i < 3; i++) {
            root.findViewById(items[i]).performClick();
            idleFor(300);
            View list = top(main);
            RecyclerView rv = list.findViewById(R.id.rv);
            assertEquals("Leo", ((TextView) list.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals(4, rv.getAdapter().getItemCount());
            JsonObject first = expected.getAsJsonObject(periods[i][0]).getAsJsonObject(periods[i][1]);
            View row = rv.getChildAt(0);
            assertEquals(periods[i][2], ((TextView) row.findViewById(R.id.text_title)).getText().toString());
            assertEquals(first.get("text").getAsString(), ((TextView) row.findViewById(R.id.tvContent)).getText().toString());
            // The backend date in dd.MM.yyyy is reformatted with MMMM d'th', yyyy: the month is
            // spelled out, and the quoted th is copied unchanged after the day number.
            assertEquals(DateUtils.INSTANCE.changeFormat(first.get("date").getAsString(), "dd.MM.yyyy", "MMMM d'th', yyyy"),
                    ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
            list.findViewById(R.id.btnBack).performClick();
            idleFor(300);
        }

        // Reopens the daily section to check expansion: tapping the second row must expand it and
        // collapse the first.
        root.findViewById(R.id.item1).performClick();
        idleFor(300);
        RecyclerView rv = top(main).findViewById(R.id.rv);
        ExpandableItemView first = rv.getChildAt(0).findViewById(R.id.item);
        ExpandableItemView second = rv.getChildAt(1).findViewById(R.id.item);
        first.performClick();
        idleFor(500);
        assertTrue(first.expanded);
        second.performClick();
        idleFor(500);
        // The rows are looked up again from the RecyclerView rather than reusing the first and
        // second views held above.
        assertFalse(((ExpandableItemView) rv.getChildAt(0).findViewById(R.id.item)).expanded);
        assertTrue(((ExpandableItemView) rv.getChildAt(1).findViewById(R.id.item)).expanded);
    }

    @Test
    public void horoscopeOpensOnTheSignChosenBefore() {
        MainActivity main = startApp();
        main.findViewById(R.id.btnHoroscope).performClick();
        idleFor(300);
        // Pisces is chosen and the screen is closed at once; the next open must start on Pisces
        // with the sign grid GONE.
        top(main).findViewById(R.id.btnPisces).performClick();
        top(main).findViewById(R.id.btnClose).performClick();
        idleFor(300);
        main.findViewById(R.id.btnHoroscope).performClick();
        idleFor(300);
        View root = top(main);
        assertEquals("Pisces", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.gridSigns).getVisibility());
        waitUntil("the horoscope", () -> root.findViewById(R.id.item1).hasOnClickListeners());
    }

    @Test
    public void aHoroscopeThatFailsToLoadKeepsNoRowsOfTheSignBeforeAndRetries() {
        MainActivity main = startApp();
        main.findViewById(R.id.btnHoroscope).performClick();
        idleFor(300);
        View root = top(main);
        root.findViewById(R.id.btnLeo).performClick();
        waitUntil("the horoscope", () -> root.findViewById(R.id.item1).hasOnClickListeners());
        // The app goes offline only after Leo has loaded, so the change to Aries is the request
        // that fails.
        online(false);
        root.findViewById(R.id.btnChange).performClick();
        root.findViewById(R.id.btnAries).performClick();
        waitUntil("the no-connection dialog", () -> dialogShows("No internet connection. Please check your connection and try again."));
        // No click listener on item1 means Leo's rows were not kept while Aries failed to load.
        assertFalse(root.findViewById(R.id.item1).hasOnClickListeners());
        // The app is back online before Retry is pressed, so the waiting Aries request succeeds
        // and its title replaces Leo.
        online(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("Aries' horoscope", () -> root.findViewById(R.id.item1).hasOnClickListeners());
        assertEquals("Aries", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
    }

    /**
     * Builds the horoscope URL on the local backend port with SGN set to sign and date set to
     * today in yyyy-MM-dd, then parses the UTF-8 body as JSON; a body that is not an object throws
     * from getAsJsonObject, and try-with-resources closes the reader.
     */
    private static JsonObject backendHoroscope(int sign) throws Exception {
        URL url = new URL("http://127.0.0.1:" + backend.httpPort() + "/api/horoscope?SGN=" + sign + "&date="
                + DateUtils.INSTANCE.getDateTimeNow("yyyy-MM-dd"));
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /**
     * False for a missing view as well as for an INVISIBLE or GONE one.
     */
    private static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the texts of the seven fields in NUMBERS order, so two results are equal only if
     * every position matches.
     */
    private static List<String> numbers(View root) {
        List<String> numbers = new ArrayList<>();
        for (int id : NUMBERS) numbers.add(((TextView) root.findViewById(id)).getText().toString());
        return numbers;
    }

}
