/*
 * Reads and writes the message table through DBHelper: saveGCM inserts a row stamped with the
 * current time and READ 0, getGCM lists rows as string maps ordered by date, and the other methods
 * count, update READ states or delete rows. Each method fetches a database from the helper into
 * the shared db field; saveGCM, countNoRead, the delete methods and a successful getGCM close it
 * afterwards, while the update methods leave it open.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DbControll implements DbConstants {
  
  private DBHelper dbhelper;
  private SQLiteDatabase db;
  /**
   * Seven labels indexed by Date.getDay(), 0 for Sunday through 6 for Saturday; getGCM appends one
   * to the date when a rid is given.
   */
  final static String[] weeks={"\u65e5","\u4e00","\u4e8c","\u4e09","\u56db","\u4e94","\u516d"};

  public DbControll(Context context) { 
    dbhelper = new DBHelper(context);
  } 

  /**
   * Expects at least four arguments in order: receive id, name, type as a decimal integer string,
   * and content; fewer throws ArrayIndexOutOfBoundsException and a non-numeric type throws
   * NumberFormatException before anything is written.
   */
  public void saveGCM(String... arg){
	
    db = dbhelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    // 非 PK fields
    
    values.put(RECEIVE_ID, arg[0]);
    values.put(RECEIVE_NAME, arg[1]);
    values.put(TYPE, Integer.parseInt(arg[2]));
    values.put(CONTENT, arg[3]);
    values.put(READ, 0); // readed=0
    values.put(DATE, getDate());
    // 執行新增
    db.insert(TABLE_NAME, null, values);
    db.close();
  }
  
  public int countNoRead(){
	db = dbhelper.getReadableDatabase();
	// Counts received rows (TYPE 2) whose READ is still 0 by loading them and taking the cursor
	// count.
	Cursor c=db.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE "+TYPE+"="+TEXT_RECEIVE+" AND "+READ+"=0",null);
	int nCount = c.getCount();
	c.close();
	db.close();
	return nCount;
  }

  
  /** 取得訊息資料
  @param rid 若指定，則只回傳該 rid 的訊息;否則，回傳所有訊息*/
  @SuppressWarnings("static-access")
  public ArrayList<HashMap<String, String> > getGCM(String rid) {
	
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	Cursor c=null;
	try {
		db = dbhelper.getReadableDatabase();
		// Sorting the text cdate gives time order because getDate always writes the fixed-width
		// yyyy-MM-dd HH:mm:ss form.
		String cmd="SELECT * FROM "+TABLE_NAME+" ORDER BY "+DATE+" ASC";
		String[] cmdArgs=null;
		if (rid!=null) {
			cmd="SELECT * FROM "+TABLE_NAME+" WHERE "+RECEIVE_ID+" = ? ORDER BY "+DATE+" ASC";
			cmdArgs=new String[]{rid};
		}
		c=db.rawQuery(cmd,cmdArgs);
		int nCount = c.getCount();
		// On an empty cursor this is harmless, since the loop then runs zero times.
		c.moveToFirst();
		for (int i = 0; i < nCount; i++) {
			String sid = c.getString(c.getColumnIndex(RECEIVE_ID));
			String name = c.getString(c.getColumnIndex(RECEIVE_NAME));
			String content=c.getString(c.getColumnIndex(CONTENT));
			String date=c.getString(c.getColumnIndex(DATE));
			String id="" + c.getInt(c.getColumnIndex("_id"));
			String type="" + c.getInt(c.getColumnIndex(TYPE));
			String read="" + c.getInt(c.getColumnIndex(READ));
			
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("id", id);
			row.put("sid", sid);
			row.put("name", name);
			row.put("content", content);
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Needs cdate in getDate's format; any other text throws ParseException, and the catch
			// then returns only the rows built so far.
			Date date2=sdf.parse(date);
			// getMonth is zero-based, hence the +1; the two ints are added before the first string
			// joins, so month 2 yields "3/" and not "21/".
			if (rid==null) row.put("date", date2.getMonth()+1+"/"+date2.getDate());
			else {
				row.put("date", date2.getMonth()+1+"/"+date2.getDate()+" (\u9031"+weeks[date2.getDay()]+")");
				// Characters 11 to 15 of the stored text are HH:mm.
				row.put("time", date.substring(11,16));
			}
			row.put("type", type);
			row.put("read", read);
			mylist.add(row);
			c.moveToNext();
		}
		c.close();
		db.close();
	} catch(Exception e)
	{e.printStackTrace(); if (c!=null) c.close(); dbhelper.close();}
    return mylist;
  }
  
  /**
   * Marks everything received from rid as read (1). A null rid changes nothing and returns 0.
   */
  public int readGCM(String rid){
	db = dbhelper.getWritableDatabase();
	int nCount=0; 
	if (rid!=null) {
		ContentValues values = new ContentValues();
	    values.put(READ, 1);
	    String where = RECEIVE_ID+"=? AND "+TYPE+"="+TEXT_RECEIVE;
	    // Only received rows (TYPE 2) from this rid change; the return is the number of rows
	    // updated.
	    nCount= db.update(TABLE_NAME, values, where, new String[]{rid});
	}
    return nCount;
  }
  
  /**
   * Sets all sent messages to rid to 2 whatever their current state. Only rid selects the rows.
   */
  public int readGCM2(String rid, String id){
	db = dbhelper.getWritableDatabase();
	int nCount=0; 
	if (rid!=null) {
		ContentValues values = new ContentValues();
	    values.put(READ, 2);
	    String where = RECEIVE_ID+"=? AND "+TYPE+"="+TEXT_SEND+" ";
	    nCount= db.update(TABLE_NAME, values, where, new String[]{rid});
	}
    return nCount;
  }
  
  /**
   * Moves sent messages to rid from 0 to 1 only, leaving rows already at 2 untouched.
   */
  public int sendGCM(String rid){
	db = dbhelper.getWritableDatabase();
	int nCount=0; 
	if (rid!=null) {
		ContentValues values = new ContentValues();
	    values.put(READ, 1);
	    // The READ=0 condition is what keeps rows at 2 out of the update.
	    String where = RECEIVE_ID+"=? AND "+TYPE+"="+TEXT_SEND+" AND "+READ+"=0";
	    nCount= db.update(TABLE_NAME, values, where, new String[]{rid});
	}
    return nCount;
  }
  
  /**
   * A null rid deletes every row in the table.
   */
  public boolean deleteGCM(String rid){
	db = dbhelper.getWritableDatabase();
	boolean deleted=false; 
	if (rid!=null) {
	    String where = RECEIVE_ID+"=?";
	    deleted= db.delete(TABLE_NAME, where, new String[]{rid})>0;
	}
	else deleted= db.delete(TABLE_NAME, null, null)>0;
	db.close();
    return deleted;
  }
  
  public boolean deleteSingleGCM(String _id){
	db = dbhelper.getWritableDatabase();
	boolean deleted=false; 
	// A null _id falls through to deleting every row, as deleteGCM does for a null rid.
	if (_id!=null) {
	    String where = "_id=?";
	    deleted= db.delete(TABLE_NAME, where, new String[]{_id})>0;
	}
	else deleted= db.delete(TABLE_NAME, null, null)>0;
	db.close();
    return deleted;
  }
  
 
  /**
   * Current local time as yyyy-MM-dd HH:mm:ss; getGCM parses back exactly this format.
   */
  public String getDate()
	{
		Date date=new Date();
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
   	}

  /**
   * Closes the helper and the database it opened.
   */
  public void close() {
    dbhelper.close();
  }
}
