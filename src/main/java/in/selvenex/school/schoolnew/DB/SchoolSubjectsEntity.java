/*
 * A subject of one session, keyed by SubjectId alone, so one id holds a single row across all
 * sessions.
 */
package in.selvenex.school.schoolnew.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class SchoolSubjectsEntity {
    @PrimaryKey
    @NonNull
    public String SubjectId = "";
    public String SubjectName;
    public String SubjectAbb;
    public String SubjectStatus;
    public String Session;
}
