package in.selvenex.school.schoolnew.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import in.selvenex.school.Prefs;

import java.util.HashMap;
import java.util.Map;

/**
 * Session preferences (the same file as Prefs) and the device id.
 */
public class Gc {
    /** Preference key of the organisation's plan type. */
    public static final String ERPPLANTYPE = "ERPPLANTYPE";
    /**
     * Plan types that show no ads. Lower case, because callers compare the lower-cased plan type.
     */
    public static final String[] STRING_ARRAY = {"premium", "gold"};

    /** The stored value, or "" when unset. */
    public static String getSharedPreference(String key, Context context) {
        String value = Prefs.with(context).getSharedPreferences().getString(key, "");
        return value == null ? "" : value;
    }

    public static void setSharedPreference(HashMap<String, String> map, Context context) {
        SharedPreferences.Editor editor = Prefs.with(context).getSharedPreferences().edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /** The device's ANDROID_ID, "" when there is none. */
    public static String id(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
