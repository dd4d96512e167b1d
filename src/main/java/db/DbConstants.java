/*
 * Names the message table and its columns and the two TYPE values, so that DBHelper and
 * DbControll, which implement this interface, can use them unqualified; _ID comes from
 * BaseColumns.
 */
package db;

import android.provider.BaseColumns;

public interface DbConstants extends BaseColumns {
	
	public static final String TABLE_NAME="gcm";
	public static final String RECEIVE_ID="rid"; //接收/発送人賬號
	public static final String RECEIVE_NAME="name"; //接收/発送人姓名 
	public static final String TYPE="tp"; //1: 送信，2：受信
	/**
	 * TEXT_SEND and TEXT_RECEIVE are the integers stored in the TYPE column.
	 */
	public static final int TEXT_SEND=1;
	public static final int TEXT_RECEIVE=2;
	public static final String TITLE="title"; //消息標題
	public static final String CONTENT="content"; //消息内容	
	public static final String READ="readed"; //是否新信息(0:新 1:既読 2:返信)
	public static final String DATE="cdate"; //発送/受信時間
	
}
