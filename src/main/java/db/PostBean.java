/*
 * Holds one row of the post_data table as strings and names that table's columns.
 * SettingDB.onCreate builds post_data from these constants in a different order, with Work_Start
 * and Work_End before Keep. That order does not matter, because SQL addresses columns by name.
 */
package db;

import android.provider.BaseColumns;

public class PostBean {


    public final static String ID = BaseColumns._ID;
    private String id;
    public final static String ComID = "comid";
    private String comid;
    public final static String First_Name = "firstname";
    private String firstname;
    public final static String Second_Name = "secondname";
    private String secondname;
    public final static String Keep = "keep";
    private String keep;
    public final static String Work_Start = "workstart";
    private String workstart;
    public final static String Work_End = "workend";
    private String workend;
    /**
     * Column names here differ from the field names: Flexibility maps to column "flexi" and
     * Position_Group to "postgroup". Queries must use the constants, not the Java field names.
     */
    public final static String Flexibility =  "flexi";
    private String flexibility;
    public final static String Position_Group =  "postgroup";
    private  String postgroup;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getComID() {
        return comid;
    }

    public void setComID(String comid) {
        this.comid = comid;
    }

    /**
     * Getters return null for any value never set, and nothing is trimmed or checked on the way in
     * or out.
     */
    public String getFirstName() {
        return firstname;
    }

    public void setFirstName(String firstname) {
        this.firstname = firstname;
    }

    public String getSecondName() {
        return secondname;
    }

    public void setSecondName(String secondname) {
        this.secondname = secondname;
    }

    public String getKeep() {
        return keep;
    }

    public void setKeep(String keep) {
        this.keep = keep;
    }

    public String getWorkStart() {
        return workstart;
    }

    public void setWorkStart(String workstart) {
        this.workstart = workstart;
    }

    public String getWorkEnd() {
        return workend;
    }

    public void setWorkEnd(String workend) {
        this.workend = workend;
    }

    public String getFlexibility() {
        return flexibility;
    }

    public void setFlexibility(String flexibility) {
        this.flexibility = flexibility;
    }

    public String getPostGroup() {
        return postgroup;
    }

    public void setPostGroup(String postgroup) {
        this.postgroup = postgroup;
    }


}
