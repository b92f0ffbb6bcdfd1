package obvetor.ejbtools.SessionBeanWizard;

/**
	A POJO (plain old java object) class given in vector to represent data for a field for a session bean
*/

public class FieldData {
    public String id;
    public String type;
    /**
     * When true, a setter is generated alongside the always-generated getter.
     */
    public boolean includeSetter;
}
