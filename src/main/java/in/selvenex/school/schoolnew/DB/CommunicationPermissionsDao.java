/*
 * Room queries for which user types a given user type may message. The home screen's data load
 * deletes every row and then inserts the server's list, and observers get each change through
 * LiveData. The type match ignores ASCII case.
 */
package in.selvenex.school.schoolnew.DB;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import in.selvenex.school.schoolnew.model.CommunicationPermissions;

import java.util.List;

@Dao
public interface CommunicationPermissionsDao {
    /** The user types a user of the given type may message (the "userTypeValue" preference). */
    @Query("SELECT UserTypeValue, ToUserType FROM CommunicationPermissionsEntity"
            + " WHERE UserTypeValue = :userTypeValue COLLATE NOCASE")
    LiveData<List<CommunicationPermissions>> getCommunicationPermissionsForUserType(String userTypeValue);

    /**
     * A repeated pair replaces the earlier row instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCommunicationPermissions(List<CommunicationPermissionsEntity> permissions);

    @Query("DELETE FROM CommunicationPermissionsEntity")
    void deleteCommunicationPermissions();
}
