package in.selvenex.school.schoolnew.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One student of the school. Status is "Studying" or "Terminated". Session is the session the
 * student is registered in (the APPSESSION preference).
 */
@Entity
public class SchoolStudentEntity {
    @PrimaryKey
    @NonNull
    public String AdmissionId = "";
    public String RegistrationId;
    public String AdmissionNo;
    public String StudentName;
    public String ClassId;
    public String ClassName;
    public String SectionId;
    public String SectionName;
    public String Session;
    public String Status;
    public String studentProfileImage;
}
