package in.selvenex.school;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's one preferences file; Gc reads and writes the same file. */
public class Prefs {

    public static final String PREFS_NAME = "school_prefs";
    private final SharedPreferences sharedPreferences;

    private Prefs(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
