package in.selvenex.school.schoolnew.model;

/** A class section as listed by SchoolClassSectionDao.getClassNameSectionList. */
public class ClassNameSectionName {
    public String ClassId;
    public String ClassName;
    public String SectionId;
    public String SectionName;
}
