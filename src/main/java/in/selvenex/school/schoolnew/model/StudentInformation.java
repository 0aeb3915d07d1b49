package in.selvenex.school.schoolnew.model;

/**
 * The signed-in student (role STUDENTPARENT), given to the chat fragments as JSON under the
 * argument "STUDENTPARENT". Same field names as SchoolStudentEntity.
 */
public class StudentInformation {
    public String AdmissionId;
    public String StudentName;
    public String ClassId;
    public String ClassName;
    public String SectionId;
    public String SectionName;
}
