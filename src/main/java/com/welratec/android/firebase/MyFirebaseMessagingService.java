/*
 * Receives Firebase push messages and turns them into app events and system notifications. A
 * message is dropped when the app has no session. A data payload with a vibeData entry is parsed
 * and posted on the EventBus. Any other data payload becomes an FcmBody, which is posted, sets the
 * app badge and, unless its chat is open, shows a notification that opens MainActivity. From API
 * 26 on, notifications use one high-importance channel that is created when missing.
 */
package com.welratec.android.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.welratec.android.App;
import com.welratec.android.R;
import com.welratec.android.bus.FcmEvent;
import com.welratec.android.bus.VibePushEvent;
import com.welratec.android.main.MainActivity;
import com.welratec.android.rest.pojo.response.vibe.VibePushModel;
import com.welratec.android.rest.pojo.response.vibe.VibeResponseModel;
import com.welratec.android.utils.ChatFragmentStatus;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private static final String CHANNEL_ID = "MPS";
    /**
     * Every chat notification reuses this id, so a new message replaces the one already shown
     * instead of stacking.
     */
    private static final int MAIN_NOTIFICATION_ID = 0;
    /**
     * Separate id for the short-lived drop-down notification, so cancelling it leaves the chat
     * notification in place.
     */
    private static final int SECOND_NOTIFICATION_ID = 1;
    private static final CharSequence CHANNEL_NAME = "My Psychic";
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26, so older versions skip this; on newer ones
        // the channel is built only when the system has none with this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getManager().getNotificationChannel(CHANNEL_ID) == null) {
            initNotificationChannel(getManager());
        }
    }

    private void showDropdownNotification(Intent intent) {
        // Acts only while the app is in the background; in the foreground the method does nothing.
        if (!App.getInstance().isForeground) {
            Log.d(TAG, "showDropdownNotification: " + intent.getStringExtra("conversation") + " " + intent.getStringExtra("sender"));
            PendingIntent pendingIntent = createPendingIntent(intent.getStringExtra("conversation"), intent.getStringExtra("sender"));
            NotificationCompat.Builder builder = getNotificationBuilder(CHANNEL_ID)
                    .setContentTitle(intent.getStringExtra("gcm.notification.title"))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setVibrate(new long[0]);
            }

            getManager().notify(SECOND_NOTIFICATION_ID, builder.build());
            // Hide the notification again after five seconds
            try {
                // Posted on the main looper; exceptions from posting or from cancelling are
                // ignored.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        getManager().cancel(SECOND_NOTIFICATION_ID);
                    } catch (Exception e) {
                    }
                }, 5000);
            } catch (Exception ignored) {
            }
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: ");
        // Without a session every message is ignored: no notification, no event and no badge
        // update.
        if (App.getInstance().getSession() == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getManager().getNotificationChannel(CHANNEL_ID) == null) {
            initNotificationChannel(getManager());
        }
        ChatFragmentStatus chatFragmentStatus = App.getInstance().getChatFragmentStatus();
        Map<String, String> data = remoteMessage.getData();
        // A message with an empty data map does nothing here, even if it carries a notification
        // part.
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);
            if (data.containsKey("vibeData")) {
                Log.d(TAG, "Message vibe data : " + data.get("vibeData"));
                // Gson maps the vibeData JSON string onto VibePushModel, and subscribers of
                // VibePushEvent on the default EventBus receive it; this branch shows no
                // notification.
                VibePushModel pushModel = new Gson().fromJson(data.get("vibeData"), VibePushModel.class);
                EventBus.getDefault().post(new VibePushEvent(pushModel));

            } else {
                // Integer.parseInt throws NumberFormatException when the badge entry is missing or
                // not a number, which ends handling of this message before anything is posted.
                FcmBody fcmBody = new FcmBody(data.get("sender"), data.get("message"), data.get("type"), data.get("conversation"), Integer.parseInt(data.get("badge")));
                // The notification is skipped only when the chat screen is active and shows this
                // exact conversation; an open chat with another conversation still gets one.
                if (!chatFragmentStatus.isActive || !chatFragmentStatus.conversationUUID.equals(fcmBody.getConversation())) {
                    showMessageNotification(remoteMessage.getNotification().getTitle(), fcmBody);
                }
                // The event and badge update happen whether or not a notification was shown, so an
                // open chat still receives the message.
                EventBus.getDefault().post(new FcmEvent(fcmBody));
                App.getInstance().setBadge(fcmBody.badge);
            }
        }
    }

    private void showVibeNotification(VibeResponseModel vibe) {
    }


    private void showMessageNotification(String title, FcmBody fcmBody) {
        Log.d(TAG, "fcmBody type = : " + fcmBody.getType());
        PendingIntent intent = createPendingIntent(fcmBody.getConversation(), fcmBody.getSender());
        NotificationCompat.Builder builder = getNotificationBuilder(CHANNEL_ID)
                .setContentTitle(title)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setVibrate(new long[0]);
        }

        getManager().notify(MAIN_NOTIFICATION_ID, builder.build());
    }

    private PendingIntent createPendingIntent(String conversationUUID, String sender) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("conversation", conversationUUID);
        intent.putExtra("sender", sender);

        // Request code and intent class are the same on every call, so FLAG_UPDATE_CURRENT reuses
        // one PendingIntent and overwrites its extras; with one shared notification id, the
        // visible notification opens the latest conversation.
        return PendingIntent.getActivity(this, MAIN_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Base builder shared by both notification kinds: channel, small icon and auto-cancel; callers
     * add title, intent and priority.
     */
    private NotificationCompat.Builder getNotificationBuilder(String channelId) {
        Log.d(TAG, "getNotificationBuilder: !!!");
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true);
    }

    /**
     * Fetches the system NotificationManager on first use and caches it in the field; every method
     * reaches the manager through here.
     */
    private NotificationManager getManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private void initNotificationChannel(NotificationManager manager) {
        NotificationChannel channel = createNotificationChannel(CHANNEL_ID, CHANNEL_NAME, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        manager.createNotificationChannel(channel);
    }

    private NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, Uri soundUri) {
        // Once a channel with this id exists, the system keeps its importance, sound and
        // vibration, so edits here reach only installs that have not created it yet.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        // The first value is the delay before vibrating, the second how long it vibrates.
        channel.setVibrationPattern(new long[]{0, 500});
        channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        return channel;
    }
}
