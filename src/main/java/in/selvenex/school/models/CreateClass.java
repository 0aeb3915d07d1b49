package in.selvenex.school.models;

import java.util.ArrayList;

/**
 * A class with its sections, and also the Gson wrapper of the ClassApi.php action=join answer:
 * {"code":200,"result":[{"ClassId":..,"ClassName":..,"sectionList":[{"SectionId":..,
 * "SectionName":..},...]},...]}. A section is a CreateClass too.
 */
public class CreateClass {

    // Response wrapper and nested list keys, named after the callers' getters.
    private ArrayList<CreateClass> result;
    private ArrayList<CreateClass> sectionList;

    // Row keys: the server's PascalCase, as the V5 class and section rows use them.
    private String ClassId;
    private String ClassName;
    private String SectionId;
    private String SectionName;

    public ArrayList<CreateClass> getResult() {
        return result;
    }

    public ArrayList<CreateClass> getSectionList() {
        return sectionList;
    }

    public String getClassId() {
        return ClassId;
    }

    public String getClassName() {
        return ClassName;
    }

    public String getSectionId() {
        return SectionId;
    }

    public String getSectionName() {
        return SectionName;
    }
}
