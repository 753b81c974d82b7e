/*
 * Sets up process-wide state when the application starts and hands it out through a static
 * instance. That state covers font injection for inflated views, UTC backend dates, a notification
 * channel, a local Room database and a background fetch of spread types. The login session is held
 * in memory and mirrored as JSON in default shared preferences, so getSession can reload it after
 * a restart and finishSession clears both copies. The vibe manager and chat fragment status are
 * created on the first call to their getters. A single no-connection dialog collects retry actions
 * from callers, runs them all when the user retries, and drops them when it is dismissed.
 */
package com.welratec.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.gson.Gson;
import com.welratec.android.db.AppDatabase;
import com.welratec.android.model.SpreadTypeModel;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.response.auth.LogInResponse;
import com.welratec.android.utils.ChatFragmentStatus;
import com.welratec.android.utils.Const;
import com.welratec.android.utils.ErrorUtils;
import com.welratec.android.vibes.VibeManager;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.TimeZone;

import net.danlew.android.joda.JodaTimeAndroid;

public class App extends MultiDexApplication {
    /**
     * Preferences key under which setSession writes the JSON session, getSession reads it and
     * finishSession removes it.
     */
    private static final String SESSION_PREF = "SESSION_PREF";

    /**
     * Assigned in onCreate, so getInstance returns null for anything that calls it before the
     * application object is created.
     */
    private static App instance;
    private static final String TAG = App.class.getSimpleName();

    private LogInResponse session;
    private AppDatabase database;
    private AlertDialog connectionDialog;
    /**
     * Actions queued by showNoConnectionDialog while its dialog is open; retry runs and then
     * clears them, while dismissal clears them without running any.
     */
    private ArrayList<Action> waitingRequests = new ArrayList<>();
    /**
     * Filled asynchronously by requestSpreadDescriptions: it is empty until the request succeeds
     * and stays empty if the request fails. getSpreadTypes returns this same live list.
     */
    private ArrayList<SpreadTypeModel> spreadTypes = new ArrayList<>();
    private int badge;
    public boolean isForeground;
    private ChatFragmentStatus chatFragmentStatus;
    private VibeManager vibeManager;
    private BehaviorSubject<Boolean> refreshStatus;

    @Override
    public void onCreate() {
        super.onCreate();
        // ViewPump is initialised before anything else so that every inflated view passes through
        // the interceptor, which applies the font named by the fontPath attribute.
        ViewPump.Builder builder = ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setFontAttrId(R.attr.fontPath)
                                .build()));

        ViewPump.init(builder.build());

        instance = this;
        JodaTimeAndroid.init(this);
        // Dates parsed or formatted with the shared backend format are read as UTC, whatever the
        // device time zone is.
        Const.BACKEND_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        initFCMChannel();
        // If the schema version changes and no migration is defined, Room drops and recreates the
        // tables, which loses the stored data instead of failing.
        database = Room.databaseBuilder(this,
                AppDatabase.class, "database")
                .fallbackToDestructiveMigration()
                .build();
        // The returned Disposable is not kept, so the request stays alive for the life of the
        // process and is never cancelled.
        requestSpreadDescriptions();
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    public static App getInstance() {
        return instance;
    }

    public VibeManager getVibeManager() {
        if (vibeManager == null) {
            vibeManager = new VibeManager(this);
        }
        return vibeManager;
    }

    /**
     * On the first call after a restart the session is parsed from preferences and cached. It
     * returns null when nothing is stored, and later calls return the cached object without
     * reading preferences again.
     */
    public LogInResponse getSession() {
        if (session == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String sessionString = prefs.getString(SESSION_PREF, null);
            if (sessionString != null) {
                Gson gson = new Gson();
                session = gson.fromJson(sessionString, LogInResponse.class);
            }
        }
        return session;
    }

    /**
     * Updates the cached copy and the stored JSON together, so the next getSession call, even
     * after a restart, returns this value; apply writes to disk asynchronously.
     */
    public void setSession(LogInResponse session) {
        this.session = session;
        Gson gson = new Gson();
        String sessionString = gson.toJson(session, LogInResponse.class);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SESSION_PREF, sessionString).apply();
    }

    public AppDatabase getDatabase() {
        return database;
    }

    private void initRefreshTokenStatus() {
        refreshStatus = BehaviorSubject.create();
        refreshStatus.onNext(true);
    }

    public void refreshSession(CompositeDisposable disposable, Action action) {
    }

    /**
     * Clears both the cached and the stored copy, so getSession returns null until setSession is
     * called again.
     */
    public void finishSession() {
        session = null;
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(SESSION_PREF).apply();
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public ChatFragmentStatus getChatFragmentStatus() {
        if (chatFragmentStatus == null) {
            chatFragmentStatus = new ChatFragmentStatus();
        }
        return chatFragmentStatus;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initFCMChannel() {
        Log.d(TAG, "initFCMChannel: ");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On versions before O nothing happens. From O on, the channel is created only when none
        // with this id exists yet, so later starts leave an existing channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("MPS");
            if (notificationChannel == null) {
                initNotificationChannel(notificationManager);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initNotificationChannel(NotificationManager notificationManager) {
        String CHANNEL_ONE_NAME = "My Psychic";
        // The id "MPS" must match the id that initFCMChannel looks up.
        NotificationChannel notificationChannel = createNotificationChannel("MPS", CHANNEL_ONE_NAME, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(String id, CharSequence name, Uri sound) {
        Log.d(TAG, "createNotificationChannel: ");
        // High importance allows these notifications to make a sound and appear as heads-up
        // alerts.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        notificationChannel.setShowBadge(true);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // The pattern waits 0 ms and then vibrates for 500 ms.
        notificationChannel.setVibrationPattern(new long[]{0, 500});
        notificationChannel.setSound(sound,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());

        return notificationChannel;
    }

    /**
     * The request runs on the io scheduler and the result is delivered on the main thread, so
     * addAll always runs there. Failures are only logged and the list stays as it was.
     */
    private Disposable requestSpreadDescriptions() {
        return Api.getInstance().tarot().spreadType()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(spreadTypeModels -> {
                    Log.d(TAG, "requestSpreadDescriptions: success");
                    spreadTypes.addAll(spreadTypeModels);
                }, throwable -> Log.d(TAG, "requestSpreadDescriptions: error + " + throwable.getMessage()));
    }

    public ArrayList<SpreadTypeModel> getSpreadTypes() {
        return spreadTypes;
    }

    private void disableCrashlytics() {
    }

    /**
     * Same as the three-argument form, but with no action to run when the dialog is dismissed.
     */
    public void showNoConnectionDialog(Action action, Context context) {
        showNoConnectionDialog(action, null, context);
    }

    /**
     * Every call queues its action, even when a dialog is already showing, but only the first call
     * while no dialog is tracked opens one. That call's context and dismissAction are the ones
     * used. For example, if three requests fail while offline, one dialog opens and three actions
     * wait, and a retry runs all three in the order they were added. The synchronized modifier
     * keeps two simultaneous callers from both seeing null and opening two dialogs.
     */
    public synchronized void showNoConnectionDialog(Action action, @Nullable Action dismissAction, Context context) {
        Log.d(TAG, "showNoConnectionDialog: 1");
        waitingRequests.add(action);
        if (connectionDialog == null) {
            Log.d(TAG, "showNoConnectionDialog: 2");
            // A null dialog runs the queued requests; otherwise the new dialog is tracked instead
            connectionDialog = ErrorUtils.showErrorConnectionDialog(context, dialog -> {
                Log.d(TAG, "showNoConnectionDialog: retry");
                if (dialog == null ) {
                    // Each action runs in its own try block, so an exception from one is printed
                    // and the remaining actions still run.
                    for (Action act : waitingRequests) {
                        try {
                            act.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    waitingRequests.clear();
                    // Resetting the field lets the next failed request open a fresh dialog.
                    connectionDialog = null;
                } else {
                    // A non-null argument is a replacement dialog. It becomes the tracked one and
                    // gets the same dismiss handling; the old one closes without dropping the queue.
                    connectionDialog.setOnDismissListener(null);
                    connectionDialog = dialog;
                    connectionDialog.setOnDismissListener(di -> {
                        Log.d(TAG, "showNoConnectionDialog: setOnDismissListener");
                        waitingRequests.clear();
                        connectionDialog = null;
                        if (dismissAction != null) {
                            try {
                                dismissAction.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            // Dismissing the dialog throws away the queued actions without running them, resets
            // the tracked dialog, and then runs the caller's dismissAction if one was given.
            connectionDialog.setOnDismissListener(dialog -> {
                Log.d(TAG, "showNoConnectionDialog: setOnDismissListener");
                waitingRequests.clear();
                connectionDialog = null;
                if (dismissAction != null) {
                    try {
                        dismissAction.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
