package in.selvenex.school.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A student of the session, and also the Gson wrapper of the StudentRegistrationApi.php
 * action=studentParentGet answer: {"code":200,"result":[{"AdmissionId":..,...},...]}. The
 * "StudentData" preference of a parent or student holds such an answer, with their student
 * first. Passed to FeeConfirmationActivity as the "registerStudentObj" extra.
 */
public class RegisteredStudent implements Serializable {

    private ArrayList<RegisteredStudent> result;

    // Row keys: the server's PascalCase, as the V5 student rows use them.
    private String AdmissionId;
    private String AdmissionNo;
    private String StudentName;
    private String SectionId;

    public ArrayList<RegisteredStudent> getResult() {
        return result;
    }

    public String getAdmissionId() {
        return AdmissionId;
    }

    public void setAdmissionId(String admissionId) {
        AdmissionId = admissionId;
    }

    public String getAdmissionNo() {
        return AdmissionNo;
    }

    public String getStudentName() {
        return StudentName;
    }

    public String getSectionId() {
        return SectionId;
    }
}
