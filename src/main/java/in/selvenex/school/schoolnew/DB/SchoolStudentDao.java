package in.selvenex.school.schoolnew.DB;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SchoolStudentDao {
    /** Current students of the session: every status except Terminated. */
    @Query("SELECT * FROM SchoolStudentEntity WHERE Session = :session"
            + " AND IFNULL(Status, '') NOT LIKE 'Terminated' ORDER BY StudentName")
    LiveData<List<SchoolStudentEntity>> getAllStudentsSession(String session);

    /** All students of the session, terminated ones included. */
    @Query("SELECT * FROM SchoolStudentEntity WHERE Session = :session ORDER BY StudentName")
    LiveData<List<SchoolStudentEntity>> getAllSessionStudents(String session);

    /** Every student who is not terminated (chat lists). */
    @Query("SELECT * FROM SchoolStudentEntity WHERE IFNULL(Status, '') NOT LIKE 'Terminated'"
            + " ORDER BY StudentName")
    LiveData<List<SchoolStudentEntity>> getAllStudents();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertStudents(List<SchoolStudentEntity> students);

    @Query("DELETE FROM SchoolStudentEntity")
    void deleteStudents();
}
