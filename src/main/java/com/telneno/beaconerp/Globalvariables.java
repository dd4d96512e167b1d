/*
 * Holds package-visible static strings shared across the app's screens: beacon readings such as
 * UUID, major, minor, transmit power, RSSI, accuracy and proximity, the current and selected
 * building and floor, device, company, post and staff details, working hours, and MAC and local IP
 * addresses.
 */
package com.telneno.beaconerp;

import android.app.Application;

public class Globalvariables  extends Application{
	
	static String app_System = "";
	
	static String app_global_Plane_XY = "nothing";
	
	static String app_Save_dir = "";

	static String app_UUID = "";
	static String app_Major = "";
	static String app_Minor = "";
	static String app_Build_ID = "";
	static String app_Floor_NO = "";
	
	static String app_Build_ID_sel = "";
	static String app_Floor_NO_sel = "";
	
	static String app_Device_NO = "";
	static String app_Device_Name = "";

	static String app_TxPower = "";
	static String app_RSSI = "";
	static String app_Accuracy = "";
	static String app_Proximity= "";
	
	static String app_ComID = "";
	static String app_Comid_Name = "";
	static String app_Post_Name = "";
	static String app_Staff_Name = "";
	
	static String app_UUID_Service = "";	
	
	static String app_Post_WorkStart = "";
	static String app_Post_WorkEnd = "";
	static String app_MAC_Address = "";
	
	static String app_MAC_Address_Service = "";
	static String app_Local_IP= "";

	
}
