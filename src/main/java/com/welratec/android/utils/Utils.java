/*
 * Static helpers shared by screens. They check the network, handle the keyboard, build styled
 * alert dialogs and make Rx calls to the backend for device info, push token removal, version
 * lookup and video download. Each network helper subscribes on the io scheduler, delivers on the
 * main thread and adds its Disposable to the caller's CompositeDisposable, so disposing that
 * container cancels work still pending. Server errors go from checkAndRefreshAccessToken through
 * the private code tests to one of three outcomes: a session refresh, a logout that puts a login
 * fragment on screen, or an error dialog. Downloaded videos are kept under the app cache directory
 * and reused on later calls.
 */
package com.welratec.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welratec.android.App;
import com.welratec.android.R;
import com.welratec.android.auth.LoginFragment;
import com.welratec.android.bus.LogoutEvent;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.ErrorModel;
import com.welratec.android.rest.Messenger;
import com.welratec.android.rest.pojo.request.device.DeviceRequest;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Unit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns true as soon as the Wi-Fi, then the mobile, then the active network reports a
     * connection. It returns false only when all three are absent or not connected.
     */
    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Builds the dialog but does not show it, so the caller must call show(). The title, message
     * and OK label each get their font from ErrorUtils.changeFont, and OK only dismisses the
     * dialog.
     */
    public static AlertDialog showAlertDialog(String title, String content, Context context) {
        SpannableStringBuilder tittle = ErrorUtils.changeFont(title, context, Const.MEDIUM_FONT);
        SpannableStringBuilder message = ErrorUtils.changeFont(content, context, Const.LIGHT_FONT);

        return new AlertDialog.Builder(context)
                .setTitle(tittle)
                .setMessage(message)
                .setPositiveButton(
                        ErrorUtils.changeFont(context.getString(android.R.string.ok),
                        context, Const.BOLD_FONT), (dialog, which) -> {
                            // Any exception thrown while dismissing is printed and swallowed
                            // inside the click handler.
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                })
                .create();
    }

    /**
     * The window token comes from the view, so a null view does nothing, as do a null context and
     * a missing input service.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context != null) {
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Uses toggleSoftInput, so the call flips the keyboard state rather than only showing it. A
     * null context does nothing.
     */
    public static void showKeyboard(Context context) {
        if (context != null) {
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Same as the four-argument form, with no follow-up action.
     */
    public static void updateDeviceInfo(Activity activity, String fcmToken, CompositeDisposable disposables) {
        updateDeviceInfo(activity, fcmToken, disposables, null);
    }

    /**
     *  Helper method to send device info together with the given push token.
     */
    public static void updateDeviceInfo(Activity activity, String fcmToken, CompositeDisposable disposables, Runnable action) {
        // A null token is replaced by a fixed string so that the request is still sent.
        if (fcmToken == null) fcmToken = "123";

        // The request carries the token, the platform constant and Build.MODEL. The optional
        // action runs on the main thread only after a successful response; errors are only logged.
        disposables.add(Api
                .getInstance()
                .device()
                .updateDeviceInfo(new DeviceRequest(fcmToken, Const.ANDROID, Build.MODEL))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (action != null) action.run();
                            Log.d(TAG, "sendDeviceInfo: response " + response);
                        }, error -> {
                            Log.d(TAG, "sendDeviceInfo: error " + error.getMessage());
                        }
                )
        );
    }

    /**
     *  Helper method to remove the push token on the server.
     */
    public static void removeToken(Activity activity, String fcmToken, CompositeDisposable disposables) {
        // Both success and failure are only logged. Disposing the container before the call
        // completes stops delivery of either result.
        disposables.add(Api
                .getInstance()
                .auth()
                .removePushToken(fcmToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> Log.d(TAG, "removeToken: success"),
                        error -> {
                            Log.d(TAG, "sendDeviceInfo: error " + error.getMessage());
                        }
                )
        );
    }

    /**
     * Parses the throwable with ErrorUtils.errorParser and passes the result to the ErrorModel
     * overload.
     */
    public static boolean checkAndRefreshAccessToken(Activity activity, Throwable error,
                                                     CompositeDisposable subscriptions,
                                                     Action action) {
        return checkAndRefreshAccessToken(activity, ErrorUtils.errorParser(error), subscriptions, action);
    }

    /**
     * Returns true only when the error was taken over, either by handing the action to
     * App.refreshSession or by logging out. Server and unknown errors show a dialog but still
     * return false, as do all other codes and a null model.
     */
    public static boolean checkAndRefreshAccessToken(Activity activity, ErrorModel errorModel,
                                              CompositeDisposable subscriptions,
                                              Action action) {
        if (errorModel != null) {
            Log.d(TAG, "checkAndRefreshAccessToken: getCode " + errorModel.getCode());
            Log.d(TAG, "checkAndRefreshAccessToken: getInfo " + errorModel.getInfo());

            // Codes are tested in this order. Each test calls getCode().equals, so a model with a
            // null code throws here.
            if (errorIsInvalidAccessToken(errorModel)) {
                App.getInstance().refreshSession(subscriptions, action);
                return true;
            } else if (errorIsAnonymous(errorModel)) {
                // The cast requires the activity to be an AppCompatActivity; any other Activity
                // fails with a ClassCastException.
                performLogout((AppCompatActivity) activity);
                return true;
            } else if (errorIsAppError(errorModel)) {
                ErrorUtils.showServerErrorDialog(activity);
            } else if (errorIsUnknownError(errorModel)) {
                ErrorUtils.showUnknownErrorDialog(activity);
            }
        }

        return false;
    }

    private static boolean errorIsInvalidAccessToken(final ErrorModel errorModel) {
        return errorModel.getCode().equals("1005");
    }

    private static boolean errorIsUnknownError(final ErrorModel errorModel) {
        return errorModel.getCode().equals(Const.UNKNOWN_ERROR);
    }

    private static boolean errorIsAppError(final ErrorModel errorModel) {
        return errorModel.getCode().equals("500");
    }

    private static boolean errorIsAnonymous(final ErrorModel errorModel) {
        return errorModel.getCode().equals("1001");
    }

    /**
     *  Helper method to clear the session and show the login screen.
     */
    private static void performLogout(AppCompatActivity activity) {
        // The session is cleared and the Messenger released before the login fragment is shown.
        App.getInstance().setSession(null);
        Messenger.release();
        LoginFragment fragment = LoginFragment.Companion.newInstance();
        // The success listener reads getSession().getUser().getEmail(), so it needs a session to
        // be set again by the time login reports success.
        fragment.setLoginSuccessListener(() -> {
            DialogUtils.INSTANCE.infoDialog(activity,
                    activity.getString(
                            R.string.dialog_message_success_login,
                            App.getInstance().getSession().getUser().getEmail()
                    ),
                    R.string.dialog_title_success_login);
            // The listener is a Kotlin function type, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });

        // The fragment is added on top of containerTop and pushed onto the back stack, so Back
        // removes it and shows the screen underneath.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.containerTop, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Clears the session the same way as the private overload but shows no UI. Instead it posts a
     * LogoutEvent on the default EventBus and leaves the screen change to its subscribers.
     */
    public static void performLogout() {
        App.getInstance().setSession(null);
        Messenger.release();
        EventBus.getDefault().post(new LogoutEvent());
    }

    /**
     * Shows the dialog at once. OK opens the system add-account screen limited to the com.google
     * account type, and Cancel just closes the dialog.
     */
    public static void showNotAuthorizedInGoogleDialog(String tittle, String content, Context context) {
        SpannableStringBuilder title = ErrorUtils.changeFont(tittle, context, Const.MEDIUM_FONT);
        SpannableStringBuilder message = ErrorUtils.changeFont(content, context, Const.LIGHT_FONT);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ErrorUtils.changeFont(context.getString(android.R.string.ok),
                        context, Const.BOLD_FONT), (dialog, which) -> {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity.
                    Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
                    context.startActivity(intent);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Fetches the supported versions for the Android platform and only logs them: the link, the
     * list size and, when the list is not empty, the os, build and version of the first entry.
     * Nothing is returned or stored.
     */
    public static void checkSupportVersions(CompositeDisposable disposables) {
        disposables.add(Api
                .getInstance()
                .common()
                .getVersions(Const.ANDROID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        model -> {
                            Log.d(TAG, "link = " + model.getLinks().getAndroid());
                            Log.d(TAG, "versions size = " + model.getVersions().size());
                            if (model.getVersions().size() > 0) {
                                Log.d(TAG, "os = " + model.getVersions().get(0).getOs());
                                Log.d(TAG, "build = " + model.getVersions().get(0).getBuild());
                                Log.d(TAG, "version = " + model.getVersions().get(0).getVersion());
                            }
                        },
                        error -> Log.d(TAG, "error = " + error.getMessage())
                )
        );
    }

    /**
     * Adds FLAG_FULLSCREEN to the activity window.
     */
    public static void hideStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Maps screen density to a level: density up to 2.0 gives 1, below 3.0 gives 2, and 3.0 or
     * more gives 3. For example, 1.5 returns 1, 2.625 returns 2 and 3.5 returns 3.
     */
    public static int requiredImagesQuality(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        if (scale <= 2.0)
            return 1;
        if (scale < 3.0)
            return 2;
        else
            return 3;
    }

    /**
     *  Helper method to download video by given url.
     */
    public static Disposable loadVideo(Context context, String name, String url,
                                             Consumer<File> loadedVideo) {
        // Subscribes to the Single overload and calls loadedVideo on the main thread. On failure
        // the stack trace is printed and loadedVideo still runs, receiving a null file. Disposing
        // the returned Disposable stops delivery.
        Log.d(TAG, "loadVideo: path = " + name);

        return loadVideo(context, name, url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((file, error) -> {
                    if (error != null) error.printStackTrace();
                    if (loadedVideo != null) loadedVideo.accept(file);
                });
    }

    public static Single<File> loadVideo(Context context, String name, String url) {
        Log.d(TAG, "loadVideo: path = " + name);

        // The work is lazy and runs again on every subscription. A file that already exists under
        // the cache directory is returned without any network call. The name may contain
        // subdirectories, which are created as needed.
        return Single.fromCallable(() -> {
                    File file = new File(context.getCacheDir(), name);

                    // if the file is already cached - return it
                    if (file.exists()) return file;

                    // If path doesn't exist, first create directories for that
                    file.getParentFile().mkdirs();
                    file.createNewFile();

                    // downloading file; on an error status or a failed download the file is
                    // deleted, so that a later call downloads it again
                    Request request = new Request.Builder().url(url).build();
                    // A new OkHttpClient runs the request synchronously on the subscribing thread,
                    // and try-with-resources closes the response on every path.
                    try (Response response = new OkHttpClient().newCall(request).execute()) {
                        // A non-2xx status becomes an IOException, so the catch below handles it
                        // like any other download failure.
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
                        ResponseBody body = response.body();

                        final int BUFFER_SIZE = 4096;
                        byte dataBuffer[] = new byte[ BUFFER_SIZE ];
                        int dataSize;
                        try (InputStream inputStream = new BufferedInputStream(body.byteStream(), BUFFER_SIZE);
                             OutputStream outputStream = new FileOutputStream(file)) {

                            // Copies up to 4096 bytes per read until read returns -1 at the end of
                            // the stream. For example, a 10000-byte body may arrive as 4096, 4096
                            // and 1808 bytes.
                            while ((dataSize = inputStream.read(dataBuffer)) != -1) {
                                outputStream.write(dataBuffer, 0, dataSize);
                            }

                            outputStream.flush();
                        }
                    } catch (Exception e) {
                        file.delete();
                        // The caught exception is rethrown unchanged, so the subscriber receives
                        // it as the Single's error.
                        throw e;
                    }

                    return file;
                }
        );
    }

}
