/*
 * Holds app-wide constants and static helpers for a school app: preference and broadcast key
 * strings, server URLs, integer codes, shared date formats, and UI helpers for toasts, snackbars,
 * dialogs, the keyboard and tint colours. As an Application subclass it also keeps per-instance
 * state, a chat message counter and a list of unique group ids, which change only through its own
 * methods. getCountryCode sends a Volley request and caches the JSON reply in shared preferences.
 * Two helpers map each Volley error type to a user message, and getAppColor reads the colour saved
 * under APP_COLOR_PREF to tint the system bars.
 */
package in.selvenex.school.FCM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.DbHandler;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.FirstScreenActivity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes static members, which need no instance, with instance state (the message counter and the
 * group id list) that lives on this Application object and is reached only through its getters and
 * mutators.
 */
public class Config extends Application {

    /**
     * String keys used as broadcast actions, intent extras or preference names; the value is what
     * gets matched, so changing one breaks every reader that still uses the old text.
     */
    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String INTERNET_AVAILABLE = "internetAvailable";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String GENERAL_SETTING = "general_setting";
    public static final String DATA_LOADING = "DATA_LOADING";
    public static final String DATA_LOADING_COMPLETE = "DATA_LOADING_COMPLETE";
    public static final String ADMIN_DATA_FETCHED = "ADMIN_DATA_FETCHED";
    public static final String ProfileData = "profileData";
    public static final String NewNotification = "NewNotification";
    /**
     * Base address for the login and password-reset endpoints below; those are joined to it when
     * the class initialises, so changing it moves all of them together.
     */
    public static final String hostName = "https://testcpanel.example/";
    public static final String FETCH_COUNTRY_CODE = "http://testutilities.example/Fetchcountrycode.php";
    public static final String FETCH_COUNTRY = "http://testutilities.example/Fetchcountry.php";
    /**
     * This URL and FETCH_CITY end in "?data=", so a caller must append the query value directly
     * after it.
     */
    public static final String FETCH_STATE = "http://testutilities.example/Fetchstate.php?data=";
    public static final String FETCH_CITY = "http://testutilities.example/Fetchcity.php?data=";
    public static final String COUNTRY_CODE = "COUNTRY_CODE";
    public static final String CONTACT_SAVING_URL = "http://192.168.1.151/gps.example/login/contactList";
    public static final String GPS_DATA_URL = "http://apigps.example/V1/GpsData.php";
    public static final String OTHER_REGISTRATION_URL = "http://192.168.1.151/contacts/EnquiryApi.php";
    public static final String ZEROERP_FACEBOOK_LINK = "https://www.facebook.com/example";
    public static final String ZEROERP_YOUTUBE_LINK = "https://www.youtube.com/channel/example";
    public static final String ZEROERP_G_PLUS_LINK = "https://plus.google.com/example";
    public static final String ZEROERP_TUMBLER_LINK = "https://school-software.example/";
    public static final String ZEROERP_LINKDIN_LINK = "https://www.linkedin.com/organization/example";
    public static final String ZEROERP_Twiter_LINK = "https://twitter.com/example";
    public static final String ZEROERP_BLOGER_LINK = "https://blog.example";
    public static final String SCHOOL_STUDENT_HELP_LINK = "https://goo.gl/Lf3KcG";
    public static final String SCHOOL_BLOG_LINK = "https://goo.gl/OVLQvM";
    public static final String SCHOOL_PARENT_HELP_LINK = "https://goo.gl/K4JCHi";
    public static final String SCHOOL_STAFF_HELP_LINK = "https://goo.gl/iGTWJt";
    public static final String SCHOOL_HELP_LINK = "https://goo.gl/3yLp0S";
    public static final String SCHOOL_HELP_FAQ = "https://goo.gl/ShVa62";
    public static final String SCHOOL_PRICING_LINK = "https://goo.gl/i6QQaT";
    public static final String SWAP_UPDATE_STUDENT = "swap_update_student";
    /**
     * Integer codes for this group; every value differs from the others, so a returned result can
     * be matched to exactly one code.
     */
    public static final int ADD_PROFILE_IMAGE = 656;
    public static final int CROP_IMAGE_REQUEST_CODE = 546;
    public static final int AddSessionActive = 898;
    public static final int IMAGE_LOGO_CODE = 456;
    public static final int LOCATION = 334;
    public static final int SCHOOL_INFO_CODE = 345;
    public static final int SCHOOL_IMAGE = 4544;
    public static final int NewNotificationAddedCode = 567;
    public static final int New_Notification_Click_Code = 987;

    /**
     * Permission keys are plain strings whose values equal their constant names, so they can be
     * stored or compared as text.
     */
    public static final String GRADE_MARK_SETUP_PERMISSION = "GRADE_MARK_SETUP_PERMISSION";
    public static final String CLASS_FEE_PERMISSION = "CLASS_FEE_PERMISSION";
    public static final String CREATE_FEE_ACCOUNT_PERMISSION = "CREATE_FEE_ACCOUNT_PERMISSION";
    public static final String CREATE_FEE_TYPE_PERMISSION = "CREATE_FEE_TYPE_PERMISSION";
    public static final String FEE_PAYMENT_PERMISSION = "FEE_PAYMENT_PERMISSION";
    public static final String CREATE_CLASS_SECTION_PERMISSION = "CREATE_CLASS_SECTION_PERMISSION";
    public static final String CREATE_SUBJECT_PERMISSION = "CREATE_SUBJECT_PERMISSION";
    public static final String CREATE_STUDENT_PERMISSION = "CREATE_STUDENT_PERMISSION";
    public static final String CREATE_STAFF_PERMISSION = "CREATE_STAFF_PERMISSION";
    public static final String CREATE_GRADES_PERMISSION= "CREATE_GRADES_PERMISSION";
    public static final String CREATE_EXAM_TYPE_PERMISSION = "CREATE_EXAM_TYPE_PERMISSION";
    public static final String TRANSPORT_FEE_PERMISSION     = "TRANSPORT_FEE_PERMISSION";
    /**
     * Instance counter of chat messages; it starts at zero for each Config object and changes only
     * through the set, increase and decrease methods below.
     */
    private int numberOfMessageCounter = 0;
    public static final String applicationVersionName = "applicationVersionName";
    /**
     * Version path segment ending in a slash, so it can be joined straight onto a base URL.
     */
    public static final String applicationVersionNameValue = "V4/";
    public static final String NOTIFICATION_SOUND = "NOTIFICATION_SOUND";
    public static final String CHAT_NOTIFICATION_SOUND = "CHAT_NOTIFICATION_SOUND";
    public static final String New_Message = "newMessage";
    public static final String updateNotification = "updateNotification";
    public static final String STUDENT_COUNT = "STUDENT_COUNT";
    public static final String CHECK_CLASS_NAME = "CHECK_CLASS_NAME";
    public static final String CHECK_SUBJECT_NAME = "CHECK_SUBJECT_NAME";
    public static final String CHECK_SECTION_NAME = "CHECK_SECTION_NAME";
    public static final String CHECKMAILID = "checkMailId";
    public static final String SCHOOL_IMAGE_UPDATED = "SCHOOL_IMAGE_UPDATED";
    public static final String LOGO_UPDATED = "LOGO_UPDATED";
    public static final String PERMISSION_FETCHED = "PERMISSION_FETCHED";
    public static final String ADDED_NEW_NOTIFICATION = "ADDED_NEW_NOTIFICATION";
    public static final String SESSION_SUBSCRIPTION_TYPE = "sessionSubscriptionType";
    public static final String SESSION = "session";
    public static final String SESSION_DATA = "Session_Data";

    public final static String STUDENT_OF_THE_MONTH_MESSAGE = "STUDENT_OF_THE_MONTH_MESSAGE";
    public final static String STUDENT_OF_THE_MONTH_IMAGE_URL = "STUDENT_OF_THE_MONTH_IMAGE_URL";
    public final static String STUDENT_OF_THE_MONTH_PATH = "STUDENT_OF_THE_MONTH_PATH";
    public final static String PROFILE_URL = "PROFILE_URL";
    public final static String SMS_ORGANIZATION_NAME = "SMS_ORGANIZATION_NAME";
    public final static String LAST_USED_CLASS_ID = "LAST_USED_CLASS_ID";
    public final static String LAST_USED_SECTION_ID = "LAST_USED_SECTION_ID";
    public final static String LAST_USED_SUBJECT_ID = "LAST_USED_SUBJECT_ID";
    public final static String MY_NOTIFICATION = "MY_NOTIFICATION";
    public final static String NEW_MY_NOTIFICATION = "NEW_MY_NOTIFICATION";

    public final static String CREATE_STUDENT_SEND_SMS = "CREATE_STUDENT_SEND_SMS";
    public final static String CREATE_STUDENT_SEND_SMS_NEVER_ASK_AGAIN = "CREATE_STUDENT_SEND_SMS_NEVER_ASK_AGAIN";
    public final static String CREATE_USER_SEND_SMS = "CREATE_USER_SEND_SMS";
    public final static String CREATE_USER_SEND_SMS_NEVER_ASK_AGAIN = "CREATE_USER_SEND_SMS_NEVER_ASK_AGAIN";
    public static final String GET_HOST_NAME = "http://testapicpanel.example/HostApi.php?";
    public static final String LOGO_URL = "LogoURL";
    public static final String SCHOOL_KEY = "SCHOOL_KEY";
    public static final String APP_COLOR = "APP_COLOR";
    public static final String APP_COLOR_PREF = "APP_COLOR_PREF";
   /**
    * Characters removed by filter below; the field is public and not final, so changing it changes
    * the filtering for every field that uses filter.
    */
   public static String blockCharacterSet = " ";
    /**
     * Shared InputFilter that strips each character found in blockCharacterSet from typed or
     * pasted text.
     */
    public static InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Each character of blockCharacterSet is taken out of the typed or pasted text.
            StringBuilder kept = new StringBuilder();
            // Scans only the new text between start and end; the null check also stops the loop
            // when there is no source.
            for (int i = start; source != null && i < end; i++) {
                // indexOf gives -1 for a character not in the blocked set, so only allowed
                // characters are kept.
                if (blockCharacterSet.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
            }
            // Returning null tells Android to accept the source unchanged, and returning kept
            // replaces it; e.g. typing "a b" (start 0, end 3) keeps "ab", length 2 < 3, so "ab" is
            // inserted, while "ab" keeps 2 of 2 and returns null; a deletion (start == end) also
            // returns null.
            return source != null && kept.length() < end - start ? kept : null;
        }
    };
    public final static String SESSION_START_DATE = "SESSION_START_DATE";
    public final static String isSessionSelected = "session_selected";
    public final static String EVALUATION_HINT_COUNTER = "EVALUATION_HINT_COUNTER";
    public final static String SCHOOL_PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=";
    public static final String mobile_number = "mobile_number";
    /**
     * Built from hostName by concatenation, e.g. hostName followed by "Login/verifyEmailOTP".
     */
    public static final String verifyOtp = hostName + "Login/verifyEmailOTP";
    public static final String sendEmail = hostName + "Login/sendOTP";
    public static final String resetPasswordSendOtp = hostName + "ResetPasswordPanel/resetPassword";
    public static final String resetPasswordVerifyOtp = hostName + "ResetPasswordPanel/updatePassword";
    public static final String SESSION_LIST = "session_list";
    /**
     * Base address of the organisation lookup service, different from hostName.
     */
    public static final String ORGANIZATION_ID_CHECK = "http://testapicpanel.example/";
    public static final String REMEMBER_ME = "REMEMBER_ME";
    public static final String DECODED_ORGANIZATION_KEY = "DECODED_ORGANIZATION_KEY";
    /**
     * Another integer code, distinct from the earlier codes and from
     * PERMISSION_IMEI_LOCATION_CODE.
     */
    public static final int DEMO_SCHOOL_REQUEST_CODE = 177;
    public final static String chatMessage = "chat";
    public final static String chatListObj = "chatListObj";
    public final static String chatDataObj = "chatDataObj";
    public final static String responseChatOrNot = "responseChat";
    public final static String isFromNotification = "isFromNotification";
    public static final SimpleDateFormat simple = new SimpleDateFormat(
            "MMMM dd yyyy hh:mm a",Locale.ENGLISH);
    public static final SimpleDateFormat feedbackDateFormate = new SimpleDateFormat(
            "MMM dd yyyy hh:mm a", Locale.ENGLISH);
    /**
     * Same as feedbackDateFormate but with the month number appended after the AM/PM marker.
     */
    public static final SimpleDateFormat msgDateFormat = new SimpleDateFormat(
            "MMM dd yyyy hh:mm a M", Locale.ENGLISH);
    public static final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss",
            Locale.ENGLISH);
    /**
     * Day and year are padded but the month is not, so a single-digit month prints as one digit.
     */
    public static final SimpleDateFormat currentDate = new SimpleDateFormat(
            "dd-M-yyyy",Locale.ENGLISH);
    /**
     * Despite its name, this pattern prints only the full month name; monthYear_with_dash adds "-"
     * and the four-digit year.
     */
    public static final SimpleDateFormat monthYear = new SimpleDateFormat(
            "MMMM", Locale.ENGLISH);
    public static final SimpleDateFormat monthYear_with_dash = new SimpleDateFormat(
            "MMMM-yyyy", Locale.ENGLISH);
    /**
     * Index 0 is Sun, so Calendar.DAY_OF_WEEK (SUNDAY = 1) minus one indexes into it.
     */
    public static final String[] weekDayEng = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    public static final String FOLDER_NAME = "MySchool";
    public final static String SCHOOL_IMAGE_FOLDER_NAME = "MySchool Images";
    public static final int PERMISSION_IMEI_LOCATION_CODE = 9984;
    public static final String STATUSOFMSG = "status";

    /**
     * Returns the saved app colour and, when isChangeOtherColor is true, also paints the
     * activity's status and navigation bars with it.
     */
    public static  int getAppColor(Activity activity, boolean isChangeOtherColor){
        int appColor;

        SharedPreferences colorPref = activity.getSharedPreferences(APP_COLOR_PREF, Context.MODE_PRIVATE);
        // Falls back to rgb(230, 74, 25) when no colour has been saved under APP_COLOR in the
        // APP_COLOR_PREF file.
        appColor = colorPref.getInt(Config.APP_COLOR, Color.rgb(230, 74, 25));

        if (isChangeOtherColor) {
            // Bar colours can only be set from API 21 up; on older devices the colour is still
            // returned but the bars are left as they are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                // The window must draw the system bar backgrounds itself, otherwise the bar
                // colours set next have no effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(appColor);
                window.setStatusBarColor(appColor);
            }
        }
        return appColor;
    }

    public void removeAllChatList(){

    }
    /**
     * Group ids kept without duplicates by addGroupIdChatList; getGroupIdsList hands out this same
     * list object, so changes a caller makes show up here too.
     */
    private ArrayList<Integer> numberOfGroupIdsList = new ArrayList<>();

    public int getNumberOfMessageCounter() {
        return numberOfMessageCounter;
    }
    /**
     * Replaces the counter outright; both values logged are the same number once assigned.
     */
    public void setNumberOfMessageCounter(int numberOfMessageCounter) {
        this.numberOfMessageCounter = numberOfMessageCounter;
        Log.e("SetNumber",this.numberOfMessageCounter+" "+numberOfMessageCounter);
    }

    public void increaseNumberOfMessageCounter() {
        this.numberOfMessageCounter++;
        Log.e("Increment",this.numberOfMessageCounter+" ");
    }

    /**
     * Subtracts the given amount from the counter, e.g. 5 minus 2 leaves 3.
     */
    public void decreaseNumberOfMessageCounter(int numberOfMessageCounter) {
        this.numberOfMessageCounter = this.numberOfMessageCounter - numberOfMessageCounter;
        Log.e("Decrement",this.numberOfMessageCounter+" "+numberOfMessageCounter);
    }
    public ArrayList<Integer> getGroupIdsList(){
        return numberOfGroupIdsList;
    }

    /**
     * The contains check keeps each id at most once, so adding the same id twice leaves one entry.
     */
    public void addGroupIdChatList(int groupId){
        if(!numberOfGroupIdsList.contains(groupId)){
            this.numberOfGroupIdsList.add(groupId);
        }
    }

    public void removeGroupIdChatList(int groupId){
        if(numberOfGroupIdsList.contains(groupId)) {
            // indexOf is passed to remove so the int overload removes by position; passing groupId
            // itself would remove the element at that index, not the matching value.
            this.numberOfGroupIdsList.remove(this.numberOfGroupIdsList.indexOf(groupId));
            Log.e("grouID",groupId+" Removed" );
        } else {
            Log.e("grouID",groupId+" Not Removed" );
        }
    }

    /**
     * This overload takes no argument and empties the group id list; the message counter is left
     * unchanged.
     */
    public void decreaseNumberOfMessageCounter() {
        this.numberOfGroupIdsList.clear();
    }


    /**
     * Reports true when the mobile or wifi interface is connected or still connecting; any other
     * state, including both interfaces missing, gives false.
     */
    public static boolean checkInternet(Context context) {
        ConnectivityManager connec = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A device without a mobile or wifi interface has no NetworkInfo for it: that interface
        // counts as disconnected.
        NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Other network types, such as ethernet, are not checked, so they alone never make this
        // return true.
        NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.DISCONNECTED : mobileInfo.getState();
        NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.DISCONNECTED : wifiInfo.getState();
        if (mobile == NetworkInfo.State.CONNECTED
                || mobile == NetworkInfo.State.CONNECTING
                || wifi == NetworkInfo.State.CONNECTING
                || wifi == NetworkInfo.State.CONNECTED) {

            return true;
        } else if (mobile == NetworkInfo.State.DISCONNECTED
                || wifi == NetworkInfo.State.DISCONNECTED) {

            return false;
        }
        return false;
    }


    /**
     * Returns <code>true</code> if the supplied context can access the permissions list or if build version is <23
     *
     * @param context     a context.
     * @param permissions a list of permissions to check.
     * @return true or false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23 permissions are granted at install, so the method returns true; it also
        // returns true for a null context, null permissions or an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                // Stops at the first permission not granted; e.g. with camera granted and location
                // denied, the result is false.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Hides the soft keyboard for the view that currently has focus; does nothing if no view is
     * focused.
     */
    public static void hideKeyboard(Context context) {
        try {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Assumes the context is an Activity; any other context makes the cast fail, and the
            // catch below prints the error instead of crashing.
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a long toast with a custom layout, an icon picked from imageName and the message,
     * placed by gravity with zero x and y offsets.
     */
    public static void myToast(Context context, String imageName, String message, int gravity) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.my_custom_toast, null);

        TextView tv = layout.findViewById(R.id.tv_of_toast);
        ImageView ivToast = layout.findViewById(R.id.iv_of_toast);
        ivToast.setImageDrawable(context.getDrawable(R.mipmap.ic_launcher));

        // Names are compared ignoring case; "ic_attendance", "homework" and "result" each select
        // their own drawable, and any other name shows the launcher icon.
        if (imageName.equalsIgnoreCase("ic_attendance")) ivToast.setImageResource(R.drawable.ic_attendance);
        else if (imageName.equalsIgnoreCase("homework")) ivToast.setImageResource(R.drawable.assignment);
        else if (imageName.equalsIgnoreCase("result")) ivToast.setImageResource(R.drawable.ic_homework);
        else ivToast.setImageResource(R.mipmap.ic_launcher);

        // set the text in the view
        tv.setText(message);


        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Returns the current time as 24-hour HH:mm:ss using the shared time formatter, e.g. 14:05:09
     * for five past two in the afternoon.
     */
    public static String getTime() {
        Calendar mCal = Calendar.getInstance();
        Log.i("TIME", "Utility Time");
        return time.format(mCal.getTime());
    }

    /**
     * Plain short toast; the context is used as given.
     */
    public static void showToast(final Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Fetches the country code list with a GET request; callers get no result back, and readers
     * take the cached reply from preferences.
     */
    public static void getCountryCode(final Context context) {
        Log.e(Config.COUNTRY_CODE, FETCH_COUNTRY_CODE);

        StringRequest strRequest = new StringRequest(Request.Method.GET, FETCH_COUNTRY_CODE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        DbHandler.longInfo(response);
                        Log.e(Config.COUNTRY_CODE, response + "");

                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String RESPONSE_STATUS = jsonObj.optString("Code");
                            // optString turns the "Code" value into text, so a numeric 200 and the
                            // string "200" both pass.
                            if (RESPONSE_STATUS.equalsIgnoreCase("200")) {
                                // Saves the whole raw response under COUNTRY_CODE and sets a flag
                                // keyed by the fetch URL to false; commit writes synchronously
                                // before the listener returns.
                                context.getApplicationContext().getSharedPreferences(Config.COUNTRY_CODE,
                                        Context.MODE_PRIVATE).edit()
                                        .putString(Config.COUNTRY_CODE, response)
                                        .putBoolean(FETCH_COUNTRY_CODE, false)
                                        .commit();
                            }

                        } catch (JSONException e) {
                            // A reply that is not valid JSON lands here and nothing is stored.
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors are only logged; no branch below takes any action and nothing is cached.
                Log.e("getClassData", error.toString());
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new LinkedHashMap<>();
                headerParams.put("Content-Type", "application/x-www-form-urlencoded");
                return super.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // A GET request sends no body, so the empty map has no effect here.
                Map<String, String> params = new LinkedHashMap<>();
                return params;
            }
        };
        // Initial timeout of 0 ms, with Volley's default retry count and backoff multiplier.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app's shared request queue; the listeners above run when the reply or
        // error arrives.
        AppRequestQueueController.getInstance(context).addToRequestQueue(strRequest);
    }


    /**
     * Shows a non-cancelable dialog with the message plus a contact line; its only button logs the
     * user out of the local session.
     */
    public static void responseVolleyHandlerAlert(final Activity activity, final String code, String message) {


        AlertDialog.Builder alertDialogBuilderNot = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setPositiveButton(activity.getString(R.string.ok), null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_TRADITIONAL);
        builder.setIcon(activity.getResources().getDrawable(R.drawable.ic_alert));
        builder.setTitle(activity.getString(R.string.information));
        builder.setMessage(message + "\n" + activity.getString(R.string.contact_message_to_junction_tech));
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Local data is dropped before the first screen starts, so that screen opens
                // without the old session.
                AdminNavigationDrawerNew.dropLocalData(activity);


                Intent intent = new Intent(activity, FirstScreenActivity.class);
                // CLEAR_TOP removes any activities above an existing FirstScreenActivity in the
                // task, and finish closes this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
                // Must follow startActivity and finish so the enter animation applies to this
                // switch.
                activity.overridePendingTransition(R.anim.enter, R.anim.nothing);

            }
        });

        // With cancel disabled, back and outside taps cannot dismiss the dialog, so the button is
        // the only way out.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Maps a Volley error to a message and shows it in a long Snackbar attached to view.
     */
    public static void responseVolleyErrorHandler(final Activity activity, VolleyError error, View view) {
        Log.e("VolleyError", error.toString());
        String msg;
        if (error instanceof TimeoutError) {
            msg = activity.getString(R.string.error_network_timeout);
        } else if (error instanceof NoConnectionError) {
            msg = activity.getString(R.string.internet_not_available_please_check_your_internet_connectivity);
        } else if (error instanceof AuthFailureError) {
            msg = "AuthFailureError!";
        } else if (error instanceof ServerError) {
            // A server error with status 302 is reported as a connection problem; any other status
            // gives "ServerError!".
            int status = error.networkResponse.statusCode;
            if (status == 302) {
                msg = "Something wrong with internet connection";
            }else
                msg = "ServerError!";
        } else if (error instanceof NetworkError) {
            msg = "NetworkError!";
        } else if (error instanceof ParseError) {
            msg = "ParseError!";
        } else {
            msg = "Error !";
        }
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Same error-to-message mapping as responseVolleyErrorHandler, but shown as a long toast
     * instead of a Snackbar.
     */
    public static void responseVolleyErrorToast(final Activity activity, VolleyError error) {
        Log.e("VolleyError", error.toString());
        String msg;
        if (error instanceof TimeoutError) {
            msg = activity.getString(R.string.error_network_timeout);
        } else if (error instanceof NoConnectionError) {
            msg = activity.getString(R.string.internet_not_available_please_check_your_internet_connectivity);
        } else if (error instanceof AuthFailureError) {
            msg = "AuthFailureError!";
        } else if (error instanceof ServerError) {
            int status = error.networkResponse.statusCode;
            if (status == 302) {
                msg = "Something wrong with internet connection";
            }else
            msg = "ServerError!";
        } else if (error instanceof NetworkError) {
            msg = "NetworkError!";
        } else if (error instanceof ParseError) {
            msg = "ParseError!";
        } else {
            msg = "Error !";
        }
        // The application context lets the toast be built from the app rather than from the
        // activity instance.
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Long Snackbar showing title with a retry action that has no click handler.
     */
    public static void responseSnackBarHandler(String title, View view) {

        Snackbar.make(view, title, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, null).show();
    }

    /**
     * Short Snackbar whose background is painted with the given colour integer.
     */
    public static void responseSnackBarHandler(String errorTitle, View view, int color) {
        Snackbar snackbar = Snackbar.make(view, errorTitle, Snackbar.LENGTH_SHORT)
                .setAction("", null);
        // Changing the background color
        snackbar.getView().setBackgroundColor(color);
        snackbar.show();
    }

    /**
     * Only logs that ads are disabled; none of the parameters is read.
     */
    public static void adsInitialize(String adUnitId, Context context, View mainView) {


        Log.i("Ads", "Disabled");
    }

    /**
     * State sets for tint lists: the negated attribute matches an unchecked view and the plain one
     * a checked view, and colour arrays built on it must list unchecked first and checked second.
     */
    public static final int[][] stateOffOn = new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked},

    };
    /**
     * Track colours in stateOffOn order: gray when unchecked, light gray when checked.
     */
    public static final int[] trackColors = new int[]{Color.GRAY, Color.LTGRAY};

    /**
     * Tints the switch thumb light gray when off and checkedColor when on, and the track with
     * trackColors; wrapping the drawables lets the tint lists apply to them.
     */
    public static void setSwitchCompactColor(SwitchCompat switchView, int checkedColor) {
        int[] thumbColors = new int[]{Color.LTGRAY, checkedColor};
        DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getThumbDrawable()), new ColorStateList(stateOffOn, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getTrackDrawable()), new ColorStateList(stateOffOn, trackColors));
    }


    /**
     * Builds a tint list for a check box: light gray when unchecked, checkedColor when checked, in
     * the same state order as stateOffOn.
     */
    public static ColorStateList getCheckBoxColor(int checkedColor) {
        return new ColorStateList(stateOffOn, new int[]{Color.LTGRAY, checkedColor});
    }
}
