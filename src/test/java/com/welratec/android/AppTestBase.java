package com.welratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.facebook.internal.FacebookInitProvider;
import com.welratec.android.rest.Api;
import com.welratec.android.auth.SplashActivity;
import com.welratec.android.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import standin.Backend;

/**
 * Starts the stand-in backend once, points the app's settings at it, and drives the app as a user
 * does: from SplashActivity, through views found on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = Backend.start(0, 0);
            String http = "http://127.0.0.1:" + backend.httpPort() + "/";
            System.setProperty("app.endPoint", http);
            System.setProperty("app.mediaHost", http);
            System.setProperty("app.chatServerUrl", "http://127.0.0.1:" + backend.socketPort() + "/chat");
        }
    }

    /**
     * Robolectric installs no content provider of the manifest; this one starts the Facebook SDK.
     * Activities of earlier tests in this JVM stay on the default EventBus, so each test gets a new one.
     */
    @Before
    public void setUpHost() throws Exception {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.welratec.android.FacebookInitProvider");
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the main looper until the condition holds; the backend answers on other threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the app's HTTP client has run no call for 300 ms, as a user waits for a screen to load. */
    public static void waitForQuietNetwork() {
        long[] quietSince = {System.currentTimeMillis()};
        waitUntil("a quiet network", () -> {
            long now = System.currentTimeMillis();
            try {
                Field retrofit = Api.class.getDeclaredField("retrofit");
                retrofit.setAccessible(true);
                OkHttpClient client = (OkHttpClient) ((Retrofit) retrofit.get(Api.getInstance())).callFactory();
                if (client.dispatcher().runningCallsCount() > 0) quietSince[0] = now;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return now - quietSince[0] > 300;
        });
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** SplashActivity, then the MainActivity it starts after its delay. */
    public static MainActivity startApp() {
        return startAppController().get();
    }

    /** As startApp, with the controller that follows MainActivity through a recreate. */
    public static ActivityController<MainActivity> startAppController() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        started.add(main);
        return main;
    }

    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * The screens of one test are closed before the next starts, as when the app is left. Glide's
     * singleton belongs to the test's application, so the next test's app starts its own. Calls a
     * test made fail answer again.
     */
    @After
    public void closeApp() {
        backend.heal();
        for (ActivityController<MainActivity> main : started) {
            if (!main.get().isDestroyed()) main.pause().stop().destroy();
        }
        started.clear();
        Glide.tearDown();
    }

    /** The view of the fragment on top of the screen (the last one added that has a view). */
    public static View top(MainActivity activity) {
        Fragment top = topFragment(activity);
        return top != null ? top.getView() : activity.getWindow().getDecorView();
    }

    /** The shown view whose text is exactly this one. */
    public static TextView withText(View root, String text) {
        TextView found = findText(root, text);
        if (found == null) fail("no view shows \"" + text + "\"");
        return found;
    }

    private static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a shown view under root has exactly this text. */
    public static boolean shows(View root, String text) {
        return findText(root, text) != null;
    }

    /** Whether the latest dialog is showing with a view whose text is exactly this one. */
    public static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    /** Sets the device's mobile network on or off, as ErrorUtils and the interceptors read it. */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The text of the view with this id. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger put down on the view at the first x, moved through the next ones and lifted at the last, stepMillis apart. */
    public static void slide(View view, float y, long stepMillis, float... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMillis * i, action, xs[i], y, 0));
        }
    }

    /** The last added fragment of this type that is resumed with its view, or null. */
    public static <T extends Fragment> T find(MainActivity main, Class<T> type) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (type.isInstance(f) && f.isResumed() && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    /** Waits until a fragment of this type is resumed with its view. */
    public static <T extends Fragment> T waitFor(MainActivity main, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> find(main, type) != null);
        return find(main, type);
    }

    /** The fragment on top of the screen (the last one added that shows). */
    public static Fragment topFragment(MainActivity main) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).getView() != null && fragments.get(i).isVisible()) return fragments.get(i);
        }
        return null;
    }

    /** Lets the clock run (animations, transitions) until the condition holds. */
    public static void animated(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idleFor(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
