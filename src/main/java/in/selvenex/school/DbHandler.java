package in.selvenex.school;

import android.content.Context;
import android.util.Log;

import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.chatdb.ChatDatabase;

/** Local database housekeeping: long log lines and dropping the local databases at sign-out. */
public class DbHandler {

    private final Context context;

    private DbHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DbHandler getInstance(Context context) {
        return new DbHandler(context);
    }

    /** Logs a long text in pieces, as logcat cuts a line at about 4000 characters. */
    public static void longInfo(String str) {
        if (str == null) return;
        for (int i = 0; i < str.length(); i += 4000) {
            Log.i("longInfo", str.substring(i, Math.min(str.length(), i + 4000)));
        }
    }

    /** Drops the local databases, so that the next sign-in starts clean. */
    public void deleteDatabase() {
        MainDatabase.destroyInstance();
        ChatDatabase.destroyInstance();
        context.deleteDatabase(MainDatabase.DATABASE_NAME);
        context.deleteDatabase(ChatDatabase.DATABASE_NAME);
    }
}
