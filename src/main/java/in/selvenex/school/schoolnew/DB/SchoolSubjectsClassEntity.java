package in.selvenex.school.schoolnew.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/** One subject taught in one class section (server key "subjectSectionMapping"). */
@Entity(primaryKeys = {"SubjectId", "SectionId"})
public class SchoolSubjectsClassEntity {
    @NonNull
    public String SubjectId = "";
    @NonNull
    public String SectionId = "";
}
