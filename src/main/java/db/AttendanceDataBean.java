/*
 * Holds one attendance record as String fields with plain getters and setters, and pairs each
 * field with a public constant naming its key. No value is validated or converted, so readings
 * such as rssi, txpower, major, minor and accuracy stay text, and any parsing is left to the
 * caller.
 */
package db;

public class AttendanceDataBean {
  private String id;
  /**
   * The key is "_id", the same name as the BaseColumns primary key, while the field itself is
   * called id.
   */
  public static final String ID = "_id";
  
  private String comid;
  public static final String ComID = "comid";
  
  private String comname;
  public static final String ComName="comname";
  
  
  private String uuid;
  public static final String UUID="uuid";
  
  private String macaddress;
  public static final String MAC_Address="macaddress";

  private String status;
  public static final String Status="status";

  private String time;
  public static final String Time="time";

  
  private String uptime;
  public static final String Uptime="uptime";
  
  private String phone;
  public static final String Phone="phone";

  private String proxy;
  public static final String Proxy="proxy";

  private String post;
  public static final String Post="post";
  
  private String txpower;
  public static final String TxPower="txpower";

  private String major;
  public static final String Major="major";
  
  private String minor;
  public static final String Minor="minor";

  private String proximity;
  public static final String Proximity="proximity";
  
  private String rssi;
  public static final String RSSI="rssi";

  private String accuracy;
  public static final String Accuracy="accuracy";

  private String workstart;
  /**
   * The key is "wstart", not the field name workstart, so code mapping keys to fields must go
   * through this constant rather than the field name.
   */
  public static final String WorkStart="wstart";
  
  private String workend;
  /**
   * Likewise stored under "wend" rather than workend.
   */
  public static final String WorkEnd="wend";
  
  /**
   * Leaves every field null until a setter runs.
   */
  public AttendanceDataBean(){
	  
  }
  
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
  
  public String getUUID() {
	    return uuid;
  }
  
  public void setUUID(String uuid) {
	    this.uuid = uuid;
  }
  
  /**
   * Accessors use MACAddress while the key constant is MAC_Address with the value "macaddress".
   */
  public String getMACAddress() {
	    return macaddress;
  }
  
  public void setMACAddress(String macaddress) {
	    this.macaddress = macaddress;
  }
  
  public String getStatus() {
	    return status;
  }
  
  public void setStatus(String status) {
	    this.status = status;
  }
  
  public String getTime() {
	    return time;
  }
  
  public void setTime(String time) {
	    this.time = time;
  }
  
  public String getUptime() {
	    return uptime;
  }
  
  public void setUptime(String uptime) {
	    this.uptime = uptime;
  }
  
  public String getPhone() {
	    return phone;
  }
  
  public void setPhone(String phone) {
	    this.phone = phone;
  }
  
  public String getProxy() {
	    return proxy;
  }
  
  public void setProxy(String proxy) {
	    this.proxy = proxy;
  }
  
  public String getTxPower() {
	    return txpower;
  }
  
  public void setTxPower(String txpower) {
	    this.txpower = txpower;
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
  
  public String getProximity() {
	    return proximity;
  }
  
  public void setProximity(String proximity) {
	    this.proximity = proximity;
  }
  
  /**
   * Returned as stored text; a caller needing a number must parse it and handle null when setRSSI
   * was never called.
   */
  public String getRSSI() {
	    return rssi;
  }
  
  public void setRSSI(String rssi) {
	    this.rssi = rssi;
  }
  
  public String getAccuracy() {
	    return accuracy;
  }
  
  public void setAccuracy(String accuracy) {
	    this.accuracy = accuracy;
  }
  
  /**
   * post has accessors like the other fields, placed after Accuracy rather than in field order.
   */
  public String getPost() {
	    return post;
  }
  
  public void setPost(String post) {
	    this.post = post;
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
}
