package in.selvenex.school.schoolnew.onlineexam.db;

import java.util.ArrayList;

/**
 * An online exam assigned to a student, parsed by Gson from the "exam" extra; field names are the
 * JSON keys. Numbers arrive as strings because the screen shows them with setText.
 */
public class OnlineExamModel {
    public String onlineExamAssignToStudentId;
    public String onlineExamName;
    public String examDuration;
    public String examMaxMarks;
    public String numberOfQuestions;
    /** "minutes:seconds" left, or "" to count down from examDuration minutes. */
    public String examTimer = "";
    public ArrayList<ExamSectionDetails> examSectionDetails;

    public static class ExamSectionDetails {
        public String sectionName;
        public String SubjectName;
        public String numberOfQuestions;
        public String maxMarks;
        public ArrayList<SectionQuestion> sectionQuestions;

        public static class SectionQuestion {
            public String stu_To_Qust_Id;
            public String qustion;
            public String imageUrl;
            /** "MultipleChoice" or any other value for a text answer. */
            public String questionType;
            public ArrayList<option> qus_option;
            /** "Attempted" or "NotAttempted". */
            public String status;
            /** Multiple choice: zero-based option indices joined by commas; text: the answer. */
            public String studentAnswer;

            public static class option {
                public String Options;
                public String OptionImageURL;
            }
        }
    }
}
