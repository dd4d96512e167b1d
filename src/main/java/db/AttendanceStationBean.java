/*
 * Holds one station or staff record as String fields, each paired with a public constant for its
 * key: company, uuid, macaddress, keep, staff name, titles and group, work date and hours,
 * position hours, staff type and a local IP. Accessors follow two styles: the work, position and
 * staff_type ones repeat the field name after get/set, the rest use camel case.
 */
package db;

/**
 * No constructor is declared, so the default one leaves every field null.
 */
public class AttendanceStationBean {

	private String id;
	public static final String ID = "_id";

	private String comid;
	public static final String ComID = "comid";

	private String comname;
	public static final String ComName = "comname";

	private String uuid;
	public static final String UUID = "uuid";

	private String macaddress;
	public static final String MAC_Address = "macaddress";

	private String keep;
	public static final String Keep = "keep";

	private String sname;
	/**
	 * The key is "sname", the constant is Staff_Name, and the accessors are getStaffName and
	 * setStaffName.
	 */
	public static final String Staff_Name = "sname";

	private String titles;
	/**
	 * Key "titles" backs getStaffTitles and setStaffTitles.
	 */
	public static final String Staff_Titles = "titles";

	private String postgroup;
	public static final String Position_Group = "postgroup";

	private String work_date;
	/**
	 * Stored as text with no format check; work_start and work_end below are likewise kept as
	 * given.
	 */
	public static final String Work_date = "work_date";
	
	private String work_start;
	public static final String Work_start = "work_start";

	private String work_end;
	public static final String Work_end = "work_end";

	private String localip;
	public static final String Local_IP = "localip";
	
	private String staff_type;
	public static final String  Staff_type= "staff_type";
	
	private String position_work_start;
	/**
	 * position_work_start and position_work_end are separate from work_start and work_end and have
	 * their own accessors.
	 */
	public static final String Position_work_start = "position_work_start";

	private String position_work_end;
	public static final String Position_work_end = "position_work_end";
	
	/**
	 * Underscore-style accessor: callers must use getwork_date and setwork_date, there is no
	 * camel-case form.
	 */
	public String getwork_date() {
		return work_date;
	}
	public void setwork_date(String work_date) {
		this.work_date = work_date;
	}
	public String getwork_start() {
		return work_start;
	}
	public void setwork_start(String work_start) {
		this.work_start = work_start;
	}

	public String getwork_end() {
		return work_end;
	}
	public void setwork_end(String work_end) {
		this.work_end = work_end;
	}

	public String getposition_work_start() {
		return position_work_start;
	}
	public void setposition_work_start(String position_work_start) {
		this.position_work_start = position_work_start;
	}
	public String getposition_work_end() {
		return position_work_end;
	}
	public void setposition_work_end(String position_work_end) {
		this.position_work_end = position_work_end;
	}
	
	public String getstaff_type() {
		return staff_type;
	}
	public void setstaff_type(String staff_type) {
		this.staff_type = staff_type;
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

	public String getMACAddress() {
		return macaddress;
	}

	public void setMACAddress(String macaddress) {
		this.macaddress = macaddress;
	}

	public String getStaffName() {
		return sname;
	}

	public void setStaffName(String sname) {
		this.sname = sname;
	}

	public String getKeep() {
		return keep;
	}

	public void setKeep(String keep) {
		this.keep = keep;
	}

	public String getLocalIP() {
		return localip;
	}

	public void setLocalIP(String localip) {
		this.localip = localip;
	}

	public String getStaffTitles() {
		return titles;
	}

	public void setStaffTitles(String titles) {
		this.titles = titles;
	}

	public String getPostGroup() {
		return postgroup;
	}

	public void setPostGroup(String postgroup) {
		this.postgroup = postgroup;
	}
}
