/*
 * Holds one row of the settings table as strings and names its five columns. SettingDB.onCreate
 * builds that table from these constants in the order declared here.
 */
package db;

import android.provider.BaseColumns;

public class SettingBean {

    public final static String ID = BaseColumns._ID;
    private String id;
    public final static String AppUser = "appuser";
    private String appuser;
    /**
     * The password column is a plain varchar, and this class stores and returns the value exactly
     * as set, with no hashing or encoding.
     */
    public final static String PassWord = "password";
    private String password;
    public final static String CloudIP = "cloudip";
    private String cloudip;
    public final static String IMEI = "imei";
    private String imei;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppUser() {
        return appuser;
    }

    public void setAppUser(String appuser) {
        this.appuser = appuser;
    }

    public String getPassWord() {
        return password;
    }

    public void setPassWord(String password) {
        this.password = password;
    }

    public String getCloudIP() {
        return cloudip;
    }

    public void setCloudIP(String cloudip) {
        this.cloudip = cloudip;
    }

    public String getIMEI() {
        return imei;
    }

    public void setIMEI(String imei) {
        this.imei = imei;
    }

}
