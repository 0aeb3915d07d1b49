package in.selvenex.school.schoolnew.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One section of a class in a session. */
@Entity
public class SchoolClassSectionEntity {
    @PrimaryKey
    @NonNull
    public String SectionId = "";
    public String SectionName;
    public String ClassId;
    public String ClassName;
    public String Session;
}
