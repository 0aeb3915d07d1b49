/*
 * Room access to named value lists. The home screen's load clears and refills the table. A lookup
 * returns one list's values sorted by MasterEntryValue, or an empty list for a name with no rows.
 */
package in.selvenex.school.schoolnew.DB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface MasterEntryDao {
    /** Runs on the caller's thread. The list Room returns is an ArrayList. */
    @Query("SELECT * FROM MasterEntryEntity WHERE MasterEntryName = :key ORDER BY MasterEntryValue")
    List<MasterEntryEntity> getMasterEntryValuesForKey(String key);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMasterEntries(List<MasterEntryEntity> entries);

    @Query("DELETE FROM MasterEntryEntity")
    void deleteMasterEntries();
}
