/*
 * Holds one row of the systype table as strings and names its columns. SettingDB.onCreate builds
 * that table from these five constants, with ID as the integer primary key "_id" and the rest as
 * varchar.
 */
package db;

import android.provider.BaseColumns;

public class SystypeBean {

    public final static String ID = BaseColumns._ID;
    private String id;
    public final static String ComID = "comid";
    private String comid;
    public final static String ComName = "comname";
    private String comname;
    public final static String SysID = "sysid";
    private String sysid;
    public final static String SysName = "sysname";
    private String sysname;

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

    public String getComName() {
        return comname;
    }

    public void setComName(String comname) {
        this.comname = comname;
    }

    /**
     * sysid is kept as text even when it holds a number, so ids compare by their characters: "01"
     * and "1" are not equal.
     */
    public String getSysID() {
        return sysid;
    }

    public void setSysID(String sysid) {
        this.sysid = sysid;
    }

    public String getSysName() {
        return sysname;
    }

    public void setSysName(String sysname) {
        this.sysname = sysname;
    }


}
