/*
 * Room access to subjects. Observers get one session's subjects sorted by name. The home screen's
 * load deletes the subjects of every session and inserts the server's list.
 */
package in.selvenex.school.schoolnew.DB;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SchoolSubjectsDao {
    @Query("SELECT * FROM SchoolSubjectsEntity WHERE Session = :session ORDER BY SubjectName")
    LiveData<List<SchoolSubjectsEntity>> getSchoolSubjects(String session);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSubject(List<SchoolSubjectsEntity> subjects);

    @Query("DELETE FROM SchoolSubjectsEntity")
    void deleteSubjects();
}
