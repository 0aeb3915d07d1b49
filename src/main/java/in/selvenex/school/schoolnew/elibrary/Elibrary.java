package in.selvenex.school.schoolnew.elibrary;

/**
 * One e-library item as the server sends it in result.eLibrary; fileType is "Image", "Video" or
 * anything else (opened as a document).
 */
public class Elibrary {
    public String title;
    public String fileType;
    public String filePath;
}
