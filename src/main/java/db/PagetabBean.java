/*
 * Holds one row of the pagetabs table as plain strings and publishes that table's column names as
 * constants. SettingDB.onCreate builds the pagetabs CREATE TABLE from these constants in
 * declaration order. Renaming or adding a constant therefore changes only newly created databases;
 * existing ones keep their columns unless an upgrade step alters them. The object itself does no
 * database work, so code that reads a Cursor or fills ContentValues must pair each constant with
 * the matching getter or setter.
 */
package db;

import android.provider.BaseColumns;

/**
 * Each column is a constant name paired with a private String field. Every column, including
 * numeric-looking ones such as major, minor and the coordinates, is declared varchar in the table
 * and kept as text here.
 */
public class PagetabBean {

    /**
     * BaseColumns._ID is "_id", the column the table declares as integer primary key, so SQLite
     * fills it with the row id when an insert leaves it out. It is still held as a String here.
     */
    public final static String ID = BaseColumns._ID;
    private String id;
    public final static String ComID = "comid";
    private String comid;
    public final static String Comid_Name = "comid_name";
    private String comid_name;
    public final static String Build_ID = "build_id";
    private String build_id;
    public final static String Floor_NO = "floor_no";
    private String floor_no;
    public final static String UUID = "uuid";
    private String uuid;
    public final static String Device_NO = "device_no";
    private String device_no;
    public final static String Device_Name = "device_name";
    private String device_name;
    public final static String Mobile_PixelsX = "mobile_pixelsx";
    private String mobile_pixelsx; //圖片改變後的解析度 (寬)
    public final static String Mobile_PixelsY = "mobile_pixelsy";
    private String mobile_pixelsy; //圖片改變後的解析度 (高)
    /**
     * Four more pixel columns, stored and returned unchanged and not tied in this class to the X
     * and Y values above.
     */
    public final static String Mobile_Pixels1 = "mobile_pixels1";
    private String mobile_pixels1;
    public final static String Mobile_Pixels2 = "mobile_pixels2";
    private String mobile_pixels2;
    public final static String Mobile_Pixels3 = "mobile_pixels3";
    private String mobile_pixels3;
    public final static String Mobile_Pixels4 = "mobile_pixels4";
    private String mobile_pixels4;
    public final static String SystemType = "system_type";
    private String system_type;
    public final static String MAC_Address = "mac_address";
    private String mac_address;
    /**
     * haveupload is text, so any flag written here is compared as a string, not as a boolean.
     */
    public final static String HaveUpload = "haveupload";
    private String haveupload;
    public final static String Major = "major";
    private String major;
    public final static String Minor = "minor";
    private String minor;
    /**
     * Coordinates are strings, so callers must parse them before arithmetic, for example
     * Float.parseFloat("12.5"). A null value makes that parse throw NullPointerException, and an
     * empty one NumberFormatException.
     */
    public final static String XCoordinate = "xcoordinate";
    private String xcoordinate;
    public final static String YCoordinate = "ycoordinate";
    private String ycoordinate;

    /**
     * No accessor validates or converts: each getter returns null until its setter is called, and
     * each setter stores the reference as given.
     */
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

    public String getComid_Name() {
        return comid_name;
    }

    public void setComid_Name(String comid_name) {
        this.comid_name = comid_name;
    }

    public String getBuild_ID() {
        return build_id;
    }

    public void setBuild_ID(String build_id) {
        this.build_id = build_id;
    }

    public String getFloor_NO() {
        return floor_no;
    }

    public void setFloor_NO(String floor_no) {
        this.floor_no = floor_no;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getDevice_NO() {
        return device_no;
    }

    public void setDevice_NO(String device_no) {
        this.device_no = device_no;
    }

    public String getDevice_Name() {
        return device_name;
    }

    public void setDevice_Name(String device_name) {
        this.device_name = device_name;
    }

    public String getMobile_PixelsX() {
        return mobile_pixelsx;
    }

    public void setMobile_PixelsX(String mobile_pixelsx) {
        this.mobile_pixelsx = mobile_pixelsx;
    }

    public String getMobile_PixelsY() {
        return mobile_pixelsy;
    }

    public void setMobile_PixelsY(String mobile_pixelsy) {
        this.mobile_pixelsy = mobile_pixelsy;
    }

    public String getMobile_Pixels1() {
        return mobile_pixels1;
    }

    public void setMobile_Pixels1(String mobile_pixels1) {
        this.mobile_pixels1 = mobile_pixels1;
    }

    public String getMobile_Pixels2() {
        return mobile_pixels2;
    }

    public void setMobile_Pixels2(String mobile_pixels2) {
        this.mobile_pixels2 = mobile_pixels2;
    }

    public String getMobile_Pixels3() {
        return mobile_pixels3;
    }

    public void setMobile_Pixels3(String mobile_pixels3) {
        this.mobile_pixels3 = mobile_pixels3;
    }

    public String getMobile_Pixels4() {
        return mobile_pixels4;
    }

    public void setMobile_Pixels4(String mobile_pixels4) {
        this.mobile_pixels4 = mobile_pixels4;
    }

    public String getHaveUpload() {
        return haveupload;
    }

    public void setHaveUpload(String haveupload) {
        this.haveupload = haveupload;
    }

    public String getSystemType() {
        return system_type;
    }

    public void setSystemType(String system_type) {
        this.system_type = system_type;
    }

    public String getMACAddress() {
        return mac_address;
    }

    public void setMACAddress(String mac_address) {
        this.mac_address = mac_address;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getXCoordinate() {
        return xcoordinate;
    }

    public void setXCoordinate(String xcoordinate) {
        this.xcoordinate = xcoordinate;
    }

    public String getYCoordinate() {
        return ycoordinate;
    }

    public void setYCoordinate(String ycoordinate) {
        this.ycoordinate = ycoordinate;
    }

}
