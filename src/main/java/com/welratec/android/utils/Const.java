/*
 * Static constants shared across the app: string keys, payload field names, font asset paths,
 * numeric error and billing codes, paging values and time spans. ErrorUtils reads the ERROR_
 * codes, SERVER_ERROR, UNKNOWN_ERROR and the three font paths. The chat server URL is resolved
 * once, when the class is first loaded.
 */
package com.welratec.android.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Const {
    public static final String ANDROID = "android";
    public static final int MAX_YES_NO_COUNT = 3;
    public static final String LOGIN = "LOGIN";
    public static final String REGISTRATION = "REGISTRATION";
    public static final String CATEGORY_NUMBER = "CATEGORY_NUMBER";
    public static final String CATEGORY_NAME = "CATEGORY_NAME";
    /**
     * Taken from the app.chatServerUrl system property when it is set, otherwise the default URL;
     * changes to the property after class loading are not seen.
     */
    public static final String CHAT_SERVER_URL = System.getProperty("app.chatServerUrl", "https://api.sample-host.example/chat");
    public static final String FCM_TYPE = "type";
    public static final String FCM_BADGE = "badge";
    public static final String FCM_CONVERSATION = "conversation";
    public static final String FCM_MESSAGE = "message";
    public static final String FCM_SENDER = "sender";

    public static final String FCM_VIBE_DATA = "vibeData";
    public static final String PREF_SELECTED_SIGN_ID = "PREF_SELECTED_SIGN_ID";
    public static final String MESSAGE_NO_CONNECTION = "No Data Connection";
    /**
     * Asset-relative paths that ErrorUtils.changeFont loads through TypefaceUtils.load to style
     * dialog titles, messages and buttons.
     */
    public static final String LIGHT_FONT = "fonts/HelveticaNeueLight.ttf";
    public static final String BOLD_FONT = "fonts/HelveticaNeueBd.ttf";
    public static final String MEDIUM_FONT = "fonts/HelveticaNeueMedium.ttf";
    /**
     * ErrorUtils pairs this with code "500" for 5xx responses and for parse failures.
     */
    public static final String SERVER_ERROR = "SERVER_ERROR";
    /**
     * This exact literal is the default return of ErrorUtils.getErrorMessage, and it fills both
     * ErrorModel fields when there is no error body.
     */
    public static final String UNKNOWN_ERROR = "UknownError";
    public static final String AUTO_MSG_FLAG = "AUTO_MSG_FLAG";
    public static final String GO_TO_LOGIN = "GO_TO_LOGIN";
    public static final String POSITION = "POSITION";
    public static final int MAX_SAVED_ITEMS_COUNT = 100;
    public static final String JSON_USER_REGISTR = "JSON_USER_REGISTR";
    public static final String JSON_USER_LOGIN = "JSON_USER_LOGIN";
    public static final String JSON_USER = "JSON_USER";
    public static final String FREE_MSG = "FREE_MSG";
    public static final String SHOW_FLAG = "SHOW_FLAG";
    public static final String NOT_EXIST_CONVERSATION = "NOT_EXIST_CONVERSATION";
    public static final String CONV_UUID = "CONV_UUID";
    public static final String JSON = "JSON";
    public static final String GENDER_UNSPECIFIED = "unspecified";
    public static final String GENDER = "GENDER";
    public static final String EMAIL = "EMAIL";
    /**
     * Values for the typeError argument of ErrorUtils.getErrorMessage; other values make it return
     * UNKNOWN_ERROR.
     */
    public static final int ERROR_REGISTRATION = 1;
    public static final int ERROR_CHANGE_PASSWORD = 2;
    public static final int ERROR_LOGIN = 3;
    /**
     * getErrorMessage accepts this type but maps no code for it, so it always yields the generic
     * unknown_error text.
     */
    public static final int ERROR_EMAIL_VERIFICATION = 4;
    public static final int ERROR_RESET_PASSWORD = 5;
    public static final int ERROR_RESET_PASSWORD_SET = 6;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int START_OFFSET = 0;
    public static final int LIMIT = 10;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 is computed in int, which stays below Integer.MAX_VALUE,
     * and is then widened to long; the result equals DAY_DELAY.
     */
    public static final long DAY_MILLIS = (long) (24 * 60 * 60 * 1000);
    public static final long DAY_DELAY = TimeUnit.DAYS.toMillis(1);
    /**
     * The quoted 'Z' is literal text, not a zone letter, so it is written and required verbatim
     * after the three millisecond digits.
     */
    public static final SimpleDateFormat BACKEND_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
    public static final String PSYCHIC = "psychic";
    public static final String SKIP_FLAG = "SKIP_FLAG";
}
