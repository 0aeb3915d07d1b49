package in.selvenex.school.schoolnew.chatdb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The recent-chat list kept on the device. */
@Database(entities = {ChatListEntity.class}, version = 1, exportSchema = false)
public abstract class ChatDatabase extends RoomDatabase {
    public static final String DATABASE_NAME = "school_chat.db";

    private static ChatDatabase INSTANCE;
    private static Context builtWith;

    public abstract ChatListDao chatListModel();

    /**
     * The one instance for the application. It is built again when the application context
     * changes (a new Application in each test).
     */
    public static synchronized ChatDatabase getDatabase(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (INSTANCE == null || builtWith != appContext) {
            if (INSTANCE != null) {
                INSTANCE.close();
            }
            INSTANCE = Room.databaseBuilder(appContext, ChatDatabase.class, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build();
            builtWith = appContext;
        }
        return INSTANCE;
    }

    public static synchronized void destroyInstance() {
        if (INSTANCE != null) {
            INSTANCE.close();
        }
        INSTANCE = null;
        builtWith = null;
    }
}
