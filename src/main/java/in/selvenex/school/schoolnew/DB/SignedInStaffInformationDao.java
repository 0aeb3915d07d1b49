/*
 * Room access to the signed-in staff row: read on the calling thread, and rewritten by the home
 * screen's data load.
 */
package in.selvenex.school.schoolnew.DB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

@Dao
public abstract class SignedInStaffInformationDao {
    /** The signed-in staff member, or null. */
    @Query("SELECT * FROM SignedInStaffInformationEntity LIMIT 1")
    public abstract SignedInStaffInformationEntity getSignedInStaffInformation();

    /** Replaces the stored row, so the table keeps one row. */
    @Transaction
    public void insertSignedInStaffInformation(SignedInStaffInformationEntity staff) {
        // Deleting first keeps at most one row even when the new StaffId differs from the stored
        // one; REPLACE alone would only overwrite a row with the same id.
        deleteSignedInStaffInformation();
        insert(staff);
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insert(SignedInStaffInformationEntity staff);

    @Query("DELETE FROM SignedInStaffInformationEntity")
    public abstract void deleteSignedInStaffInformation();
}
