/*
 * One Room database file, named by DATABASE_NAME, with one DAO per table. getDatabase hands out a
 * single shared instance for the application context. Queries may run on the main thread. A schema
 * version change drops and rebuilds the tables rather than migrating them, so their contents are
 * lost until the data is loaded again.
 */
package in.selvenex.school.schoolnew.DB;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The school's data kept on the device. The home screen's data load fills it; screens observe it.
 */
@Database(entities = {SchoolStudentEntity.class, SchoolSubjectsEntity.class,
        SchoolSubjectsClassEntity.class, SchoolClassSectionEntity.class, SchoolAccountsEntity.class,
        MasterEntryEntity.class, SchoolStaffEntity.class, SignedInStaffInformationEntity.class,
        CommunicationPermissionsEntity.class}, version = 1, exportSchema = false)
public abstract class MainDatabase extends RoomDatabase {
    public static final String DATABASE_NAME = "school_main.db";

    private static MainDatabase INSTANCE;
    private static Context builtWith;

    public abstract SchoolStudentDao schoolStudentModel();

    public abstract SchoolSubjectsDao schoolSubjectsModel();

    public abstract SchoolSubjectsClassDao schoolSubjectsClassModel();

    public abstract SchoolClassSectionDao schoolClassSectionModel();

    public abstract SchoolAccountsDao schoolAccountsModel();

    public abstract MasterEntryDao masterEntryModel();

    public abstract SchoolStaffDao schoolStaffModel();

    public abstract SignedInStaffInformationDao signedInStaffInformationModel();

    public abstract CommunicationPermissionsDao communicationPermissionsModel();

    /**
     * The one instance for the application. It is built again when the application context
     * changes (a new Application in each test).
     */
    public static synchronized MainDatabase getDatabase(Context context) {
        // Keeps the application context when there is one, so the instance does not hold on to an
        // activity; without one, the given context is used.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Compares by identity: when the application context differs from the one the instance was
        // built with, the old instance is closed before a new one is built, so the old handle is
        // not left open on the same file.
        if (INSTANCE == null || builtWith != appContext) {
            if (INSTANCE != null) {
                INSTANCE.close();
            }
            INSTANCE = Room.databaseBuilder(appContext, MainDatabase.class, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build();
            builtWith = appContext;
        }
        return INSTANCE;
    }

    // Closes and forgets the instance and its context, so the next getDatabase call builds a fresh
    // one.
    public static synchronized void destroyInstance() {
        if (INSTANCE != null) {
            INSTANCE.close();
        }
        INSTANCE = null;
        builtWith = null;
    }
}
