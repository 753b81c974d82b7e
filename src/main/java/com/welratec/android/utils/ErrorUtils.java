/*
 * Turns failures into user-facing handling. errorParser maps a Retrofit HttpException or a raw
 * error string to an ErrorModel, and getErrorMessage maps an operation type from Const plus a
 * backend code string to a localized message. The show methods raise AlertDialogs whose texts are
 * styled by changeFont with the font paths from Const. checkInternetConnection and
 * showErrorConnectionDialog form a retry loop: while offline, each Retry press opens a fresh
 * dialog, and once online the pending action runs. All members are static, and no state is kept
 * besides the log tag.
 */
package com.welratec.android.utils;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;

import com.google.gson.Gson;
import com.welratec.android.R;
import com.welratec.android.auth.SplashActivity;
import com.welratec.android.rest.ErrorModel;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.reactivex.functions.Action;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class ErrorUtils {

    private static final String TAG = ErrorUtils.class.getSimpleName();

    /**
     * Runs method right away when online. Otherwise it shows the retry dialog, whose callback
     * calls this method again once the network is back. Exceptions from method are printed and swallowed.
     */
    public static void checkInternetConnection(Action method, Context context) {
        if (Utils.checkNetworkConnection(context)) {
            try {
                // Action.run is declared to throw Exception, so the catch is required; a failure
                // is only printed, and the caller is not told.
                method.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showErrorConnectionDialog(context, dialog -> {
                // A fresh dialog is already shown while still offline; check again only when back.
                if (dialog == null) ErrorUtils.checkInternetConnection(method, context);
            });
        }
    }

    /**
     * Starts from the localized unknown_error text and replaces it only when typeError and
     * codeError both match a case: ERROR_LOGIN with "3" gives wrong_login_or_password, while
     * ERROR_LOGIN with "9" keeps unknown_error. For the types with an inner switch, codeError must
     * be non-null, because switching on a null String throws NullPointerException.
     */
    public static String getErrorMessage(int typeError, String codeError, Context context) {
        // This resource text, not a Const value, is what unmatched codes return.
        String s = context.getString(R.string.unknown_error);
        switch (typeError) {
            case Const.ERROR_REGISTRATION:
                switch (codeError) {
                    case "1":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "2":
                        s = context.getString(R.string.the_email_appears_incorrect);
                        break;
                    case "3":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "4":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "5":
                        s = context.getString(R.string.password_need_to_be_six_or_more_characters);
                        break;
                    case "6":
                        s = context.getString(R.string.the_email_entered_belongs_to_a_registered_account);
                        break;
                    case "7":
                        s = context.getString(R.string.verufy_email_is_invalid);
                        break;
                    case "8":
                        s = context.getString(R.string.gender_is_invalid);
                        break;
                    case "9":
                        s = context.getString(R.string.the_new_password_dont_match);
                        break;
                }
                break;
            case Const.ERROR_CHANGE_PASSWORD:
                switch (codeError) {
                    case "1":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "2":
                        s = context.getString(R.string.the_new_password_dont_match);
                        break;
                    case "3":
                        s = context.getString(R.string.error_old_pass);
                        break;
                    case "4":
                        s = context.getString(R.string.password_need_to_be_six_or_more_characters);
                        break;
                    case "5":
                        s = context.getString(R.string.the_new_password_dont_match);
                        break;
                }
                break;
            // There are no code-specific texts for this type, so any codeError, null included,
            // returns the unknown_error resource.
            case Const.ERROR_EMAIL_VERIFICATION:
                break;
            case Const.ERROR_LOGIN:
                switch (codeError) {
                    case "1":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "2":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "3":
                        s = context.getString(R.string.wrong_login_or_password);
                        break;
                }
                break;

            case Const.ERROR_RESET_PASSWORD:
                switch (codeError) {
                    case "1":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "2":
                        s = context.getString(R.string.the_email_appears_incorrect);
                        break;
                }
                break;
            case Const.ERROR_RESET_PASSWORD_SET:
                switch (codeError) {
                    case "1":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "2":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "3":
                        s = context.getString(R.string.the_email_appears_incorrect);
                        break;
                    case "4":
                        s = context.getString(R.string.please_enter_all_fields_and_try_again);
                        break;
                    case "5":
                        s = context.getString(R.string.the_pin_entered_is_incorrect);
                        break;
                    case "6":
                        s = context.getString(R.string.password_need_to_be_six_or_more_characters);
                        break;
                    case "7":
                        s = context.getString(R.string.the_pin_code_expired);
                        break;
                }
                break;
            // Returns the raw constant, not a localized resource string, so callers may compare it
            // with Const.UNKNOWN_ERROR.
            default:
                return Const.UNKNOWN_ERROR;
        }
        return s;
    }

    /**
     * Reads the status first, then the error body. A throwable that is not an HttpException fails
     * the cast and is caught below, so it is reported as SERVER_ERROR "500", the same as a 5xx.
     */
    public static ErrorModel errorParser(Throwable throwable) {
        try {
            int httpError = ((HttpException) throwable).code();
            Log.d(TAG, "errorParser: code = " + httpError);
            // Integer division groups the status: 503 / 100 = 5 returns a server error at once
            // without reading the body, while 404 / 100 = 4 goes on to body parsing.
            if (httpError / 100 == 5) {
                return new ErrorModel(Const.SERVER_ERROR, "500");
            }
            ResponseBody body = ((HttpException) throwable).response().errorBody();
            Log.d(TAG, "code = " + ((HttpException) throwable).code());
            // A missing body yields UNKNOWN_ERROR in both fields, not a server error.
            if (body != null) {
                // string() consumes the one-shot OkHttp body, so nothing after this can read it
                // again; malformed JSON throws into the catch.
                return new Gson().fromJson(body.string(), ErrorModel.class);
            } else {
                return new ErrorModel(Const.UNKNOWN_ERROR, Const.UNKNOWN_ERROR);
            }
        } catch (Exception e) {
            // Covers the failed cast, I/O errors while reading the body and Gson parse errors
            // alike.
            return new ErrorModel(Const.SERVER_ERROR, "500");
        }
    }

    /**
     * Same parse for an already-extracted error string. Null gives UNKNOWN_ERROR, and unparsable
     * JSON gives SERVER_ERROR "500".
     */
    public static ErrorModel errorParser(String error) {
        try {
            if (error != null) {
                return new Gson().fromJson(error, ErrorModel.class);
            } else {
                return new ErrorModel(Const.UNKNOWN_ERROR, Const.UNKNOWN_ERROR);
            }
        } catch (Exception e) {
            return new ErrorModel(Const.SERVER_ERROR, "500");
        }
    }

    /**
     * Builds and shows the retry dialog and returns it. On Retry it checks the network again: if
     * online, it dismisses and passes null to method; if still offline, it shows a new dialog with
     * the same callback and passes that dialog, while AlertDialog's default button handling closes
     * the old one. Callers can therefore treat null as the signal to proceed.
     */
    public static AlertDialog showErrorConnectionDialog(Context context, Consumer<AlertDialog> method) {
        SpannableStringBuilder title = changeFont(context.getString(R.string.title_network_error), context, Const.MEDIUM_FONT);
        SpannableStringBuilder message = changeFont(context.getString(R.string.error_network), context, Const.LIGHT_FONT);
        // The button text uses the medium font, unlike the bold OK buttons of the other dialogs.
        SpannableStringBuilder btnText = changeFont(context.getString(R.string.retry), context, Const.MEDIUM_FONT);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnText, (dialog, which) -> {
                    try {
                        if (Utils.checkNetworkConnection(context)) {
                            dialog.dismiss();
                            method.accept(null);
                        } else {
                            // Each failed retry adds one more dialog to the chain, all sharing the
                            // same context and callback.
                            method.accept(ErrorUtils.showErrorConnectionDialog(context, method));
                        }
                    } catch (Exception e) {
                        // A failed check also passes null, so checkInternetConnection falls back
                        // to its own network test rather than leaving the user with no dialog.
                        method.accept(null);
                        e.printStackTrace();
                    }
                })
                .show();
    }

    /**
     * Appends the text to a new builder and spans its full length with one typeface loaded from
     * the asset path; SPAN_INCLUSIVE_INCLUSIVE lets the span also cover text inserted later at
     * either end.
     */
    public static SpannableStringBuilder changeFont(String text, Context context, String font) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text);
        builder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), font)), 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * OK only dismisses; the title, message and button use the medium, light and bold fonts
     * respectively.
     */
    public static void showServerErrorDialog(Context context) {
        SpannableStringBuilder title = changeFont(context.getString(R.string.service_unavailable), context, Const.MEDIUM_FONT);
        SpannableStringBuilder message = changeFont(context.getString(R.string.service_is_currently_unavailable), context, Const.LIGHT_FONT);
        SpannableStringBuilder btnText = changeFont(context.getString(android.R.string.ok), context, Const.BOLD_FONT);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnText, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * Only the OK button starts SplashActivity from the given context before dismissing. Closing
     * the dialog by back press or an outside touch, which the default cancelable setting allows,
     * skips that restart.
     */
    public static void showUnknownErrorDialog(Context context) {
        SpannableStringBuilder title = changeFont(context.getString(R.string.error), context, Const.MEDIUM_FONT);
        SpannableStringBuilder message = changeFont(context.getString(R.string.uknown_error), context, Const.LIGHT_FONT);
        SpannableStringBuilder btnText = changeFont(context.getString(android.R.string.ok), context, Const.BOLD_FONT);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnText, (dialog, which) -> {
                    context.startActivity(new Intent(context, SplashActivity.class));
                    dialog.dismiss();
                })
                .create().show();
    }
}
