/*
 * Holds one beacon log row as Strings, each with a key constant: a company and iintid, three
 * uuid/rssi pairs, factor, rssi100, pixelscm and a log time. Values are stored as given and never
 * parsed.
 */
package db;

public class BeacondataBean {
private String id;
  public static final String ID = "_id";
  
  private String comid;
  public static final String ComID = "comid";
  
  private String iintid;
  /**
   * Key "iintid" is spelled as it stands; setIintid takes a parameter named intid but writes this
   * field.
   */
  public static final String Iintid="iintid";


  private String uuid1;
  public static final String UUID1="uuid1";
  
  private String rssi1;
  public static final String RSSI1="rssi1";

  private String uuid2;
  public static final String UUID2="uuid2";
  
  private String rssi2;
  public static final String RSSI2="rssi2";

  private String uuid3;
  public static final String UUID3="uuid3";
  
  private String rssi3;
  public static final String RSSI3="rssi3";

  private String factor;
  public static final String Factor="factor";
  
  private String rssi100;
  public static final String RSSI100="rssi100";

  private String pixelscm;
  public static final String Pixels_Cm="pixelscm";

  private String logtime;
  public static final String Logtime="logtime";
  
  /**
   * Leaves every field null.
   */
  public BeacondataBean(){
	  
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
  
  public String getIintid() {
	    return iintid;
  }
  
  public void setIintid(String intid) {
	    this.iintid = intid;
  }
  
  public String getUUID1() {
	    return uuid1;
  }
  
  public void setUUID1(String uuid1) {
	    this.uuid1 = uuid1;
  }
  
  public String getRSSI1() {
	    return rssi1;
  }
  
  /**
   * The setter for rssi1 is named setRSSI while the getter is getRSSI1, so code filling the first
   * pair must call setRSSI.
   */
  public void setRSSI(String rssi1) {
	    this.rssi1 = rssi1;
  }
  
  public String getUUID2() {
	    return uuid2;
  }
  
  public void setUUID2(String uuid2) {
	    this.uuid2 = uuid2;
  }
  
  public String getRSSI2() {
	    return rssi2;
  }
  
  public void setRSSI2(String rssi2) {
	    this.rssi2 = rssi2;
  }
  
  public String getUUID3() {
	    return uuid3;
  }
  
  public void setUUID3(String uuid3) {
	    this.uuid3 = uuid3;
  }
  
  public String getRSSI3() {
	    return rssi3;
  }
  
  public void setRSSI3(String rssi3) {
	    this.rssi3 = rssi3;
  }
  

  public String getRSSI100() {
	    return rssi100;
  }
  
  public void setRSSI100(String rssi100) {
	    this.rssi100 = rssi100;
  }
  
  public String getFactor() {
	    return factor;
  }
  
  public void setFactor(String factor) {
	    this.factor = factor;
  }
  
  /**
   * Accessors use Pixels_Cm while the key value is "pixelscm".
   */
  public String getPixels_Cm() {
	    return pixelscm;
  }
  
  public void setPixels_Cm(String pixelscm) {
	    this.pixelscm = pixelscm;
  }
  
  
  public String getLogtime() {
	    return logtime;
  }
  
  public void setLogtime(String logtime) {
	    this.logtime = logtime;
  }
  
}
