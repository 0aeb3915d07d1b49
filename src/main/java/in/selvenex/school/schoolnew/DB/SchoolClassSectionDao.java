/*
 * Room access to class sections per session; the home screen's load clears the table and refills
 * it.
 */
package in.selvenex.school.schoolnew.DB;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import in.selvenex.school.schoolnew.model.ClassNameSectionName;

import java.util.List;

@Dao
public interface SchoolClassSectionDao {
    /**
     * ClassId is text, so it is cast to sort as a number: classes "2" and "10" come out 2 then 10,
     * where text order would put "10" first. Ties fall back to class name, then section name.
     */
    @Query("SELECT ClassId, ClassName, SectionId, SectionName FROM SchoolClassSectionEntity"
            + " WHERE Session = :session"
            + " ORDER BY CAST(ClassId AS INTEGER), ClassName, SectionName")
    LiveData<List<ClassNameSectionName>> getClassNameSectionList(String session);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertClassSections(List<SchoolClassSectionEntity> sections);

    @Query("DELETE FROM SchoolClassSectionEntity")
    void deleteClassSections();
}
