/*
 * Room access to staff. The home screen's load deletes every row and inserts the server's list.
 * Observers get all staff sorted by name, refreshed on each change.
 */
package in.selvenex.school.schoolnew.DB;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SchoolStaffDao {
    @Query("SELECT * FROM SchoolStaffEntity ORDER BY StaffName")
    LiveData<List<SchoolStaffEntity>> getAllStaff();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertStaff(List<SchoolStaffEntity> staff);

    @Query("DELETE FROM SchoolStaffEntity")
    void deleteStaff();
}
