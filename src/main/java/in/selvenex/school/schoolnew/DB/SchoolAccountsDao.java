/*
 * Room access to finance accounts. The home screen's load deletes every row and inserts the
 * server's list. Observers get the accounts sorted by AccountName, refreshed whenever the table
 * changes.
 */
package in.selvenex.school.schoolnew.DB;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SchoolAccountsDao {
    @Query("SELECT * FROM SchoolAccountsEntity ORDER BY AccountName")
    LiveData<List<SchoolAccountsEntity>> getSchoolAccounts();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSchoolAccount(List<SchoolAccountsEntity> accounts);

    @Query("DELETE FROM SchoolAccountsEntity")
    void deleteSchoolAccounts();
}
