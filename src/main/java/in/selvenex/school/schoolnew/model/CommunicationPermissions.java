package in.selvenex.school.schoolnew.model;

/** A user type that users of type UserTypeValue may message (CommunicationPermissionsDao). */
public class CommunicationPermissions {
    public String UserTypeValue;
    public String ToUserType;
}
