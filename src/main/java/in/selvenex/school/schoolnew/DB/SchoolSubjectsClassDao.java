package in.selvenex.school.schoolnew.DB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SchoolSubjectsClassDao {
    /** Section ids the subject is taught in. The returned list is mutable. */
    @Query("SELECT SectionId FROM SchoolSubjectsClassEntity WHERE SubjectId = :subjectId")
    List<String> getClassForSubject(String subjectId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSubJectClassMapping(List<SchoolSubjectsClassEntity> mapping);

    /** Deletes the mapping of one subject. */
    @Query("DELETE FROM SchoolSubjectsClassEntity WHERE SubjectId = :subjectId")
    void deleteAll(String subjectId);

    @Query("DELETE FROM SchoolSubjectsClassEntity")
    void deleteSubjectClassMapping();
}
