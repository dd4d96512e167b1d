/*
 * Opens the app's SQLite database through SQLiteOpenHelper and defines its eight tables. On first
 * open the helper calls onCreate, which builds every table. It takes the settings, pagetabs,
 * systype and post_data columns from the bean constants and spells the other four tables' columns
 * as literals. When the stored database has a lower version than DB_VERSION, the helper calls
 * onUpgrade, which adds six columns to attendance_station if they are absent. updateColumn is a
 * separate call that renames one column across the tables; the helper never runs it.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SettingDB extends SQLiteOpenHelper {

    /**
     * Raising this value makes the helper call onUpgrade the next time it opens any database
     * stored with a lower version. onUpgrade then receives both numbers and must cope with every
     * older version it may meet.
     */
    private final static int DB_VERSION = 2; //資料庫版本

    public final static String TB_NAME = "settings";
    public final static String TB_NAME2 = "pagetabs";
    public final static String TB_NAME3 = "systype";
    public final static String TB_NAME4 = "beacondata";
    public final static String TB_NAME5 = "planebean";
    public final static String TB_NAME6 = "attendance_station";
    public final static String TB_NAME7 = "attendance_data";
    public final static String TB_NAME8 = "post_data";


    //傳入的version不使用，一律以DB_VERSION開啟
    public SettingDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
                     int version) {
        // The name and factory are passed through unchanged. A null name gives SQLiteOpenHelper an
        // in-memory database that is lost when closed.
        super(context, name, factory, DB_VERSION);
    }


    /**
     * Runs once, when the database file has no version yet, inside a transaction opened by the
     * helper, so a failing execSQL leaves no partly built schema. IF NOT EXISTS keeps each
     * statement harmless when its table already exists. Every column except _id is varchar, which
     * gives SQLite text affinity: a major of 5 is stored as the text "5".
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //建立settings資料表
        String createSetting = "CREATE TABLE IF NOT EXISTS " + TB_NAME + "(" +
                SettingBean.ID + " integer primary key," +
                SettingBean.AppUser + " varchar," +
                SettingBean.PassWord + " varchar," +
                SettingBean.CloudIP + " varchar," +
                SettingBean.IMEI + " varchar)";
        // _id declared integer primary key becomes the row id, so an insert that omits it gets the
        // next free number.
        db.execSQL(createSetting);

        //建立pagetabs資料表
        String createPagetab = "CREATE TABLE IF NOT EXISTS " + TB_NAME2 + "(" +
                PagetabBean.ID + " integer primary key," +
                PagetabBean.ComID + " varchar," +
                PagetabBean.Comid_Name + " varchar," +
                PagetabBean.Build_ID + " varchar," +
                PagetabBean.Floor_NO + " varchar," +
                PagetabBean.UUID + " varchar," +
                PagetabBean.Device_NO + " varchar," +
                PagetabBean.Device_Name + " varchar," +
                PagetabBean.Mobile_PixelsX + " varchar," +
                PagetabBean.Mobile_PixelsY + " varchar," +
                PagetabBean.Mobile_Pixels1 + " varchar," +
                PagetabBean.Mobile_Pixels2 + " varchar," +
                PagetabBean.Mobile_Pixels3 + " varchar," +
                PagetabBean.Mobile_Pixels4 + " varchar," +
                PagetabBean.SystemType + " varchar," +
                PagetabBean.MAC_Address + " varchar," +
                PagetabBean.HaveUpload + " varchar," +
                PagetabBean.Major + " varchar," +
                PagetabBean.Minor + " varchar," +
                PagetabBean.XCoordinate + " varchar," +
                PagetabBean.YCoordinate + " varchar)";
        // The pagetabs columns follow PagetabBean's constant order. Adding a constant there has no
        // effect on the table until it is also appended here.
        db.execSQL(createPagetab);

        //建立systype資料表
        String createSystype = "CREATE TABLE IF NOT EXISTS " + TB_NAME3 + "(" +
                SystypeBean.ID + " integer primary key," +
                SystypeBean.ComID + " varchar," +
                SystypeBean.ComName + " varchar," +
                SystypeBean.SysID + " varchar," +
                SystypeBean.SysName + " varchar)";
        db.execSQL(createSystype);

        //建立beacondata資料表
        String createBeacondata = "CREATE TABLE IF NOT EXISTS " + TB_NAME4 + "(" +
                "_id integer primary key," +
                "comid varchar," +
                "iintid varchar," +
                "uuid1 varchar," +
                "rssi1 varchar," +
                "uuid2 varchar," +
                "rssi2 varchar," +
                "uuid3 varchar," +
                "rssi3 varchar," +
                "rssi100 varchar," +
                "factor varchar," +
                "pixelscm varchar," +
                "logtime varchar)";
        // beacondata and the next three tables spell their column names as literals with no bean
        // behind them, so every query on them must match these strings exactly.
        db.execSQL(createBeacondata);

        //建立planebean資料表
        String createPlanedata = "CREATE TABLE IF NOT EXISTS " + TB_NAME5 + "(" +
                "_id integer primary key," +
                "comid varchar," +
                "buildid varchar," +
                "floorno varchar," +
                "name varchar," +
                "filename varchar," +
                "path varchar)";
        db.execSQL(createPlanedata);

        //建立attendance_station資料表
        String createStation = "CREATE TABLE IF NOT EXISTS " + TB_NAME6 + "(" +
                "_id integer primary key," +
                "comid varchar," +
                "comname varchar," +
                "uuid varchar," +
                "macaddress varchar," +
                "sname varchar," +
                "keep varchar," +
                "localip varchar," +
                "titles varchar," +
                "postgroup varchar," +
                "work_date varchar," +
                "work_start varchar," +
                "work_end varchar," +
                "position_work_start varchar," +
                "position_work_end varchar," +
                "staff_type varchar)";
        // The last six columns here are the same six that onUpgrade adds. The two lists must stay
        // in step, or fresh and upgraded installs end up with different schemas.
        db.execSQL(createStation);

        //建立attendance_data資料表
        String createData = "CREATE TABLE IF NOT EXISTS " + TB_NAME7 + "(" +
                "_id integer primary key," +
                "comid varchar," +
                "comname varchar," +
                "uuid varchar," +
                "macaddress varchar," +
                "status varchar," +
                "time varchar," +
                "uptime varchar," +
                "phone varchar," +
                "proxy varchar," +
                "txpower varchar," +
                "major varchar," +
                "minor varchar," +
                "proximity varchar," +
                "rssi varchar," +
                "accuracy varchar," +
                "post varchar," +
                "wstart varchar," +
                "wend varchar)";
        db.execSQL(createData);

        //建立post_data資料表
        String createPost = "CREATE TABLE IF NOT EXISTS " + TB_NAME8 + "(" +
                PostBean.ID + " integer primary key," +
                PostBean.ComID + " varchar," +
                PostBean.First_Name + " varchar," +
                PostBean.Second_Name + " varchar," +
                PostBean.Work_Start + " varchar," +
                PostBean.Work_End + " varchar," +
                PostBean.Keep + " varchar," +
                PostBean.Flexibility + " varchar," +
                PostBean.Position_Group + " varchar)";
        db.execSQL(createPost);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The helper calls onUpgrade only when the stored version is lower than DB_VERSION, so
        // this check passes on every call the helper makes. For example, a database stored as
        // version 1 and opened as version 2 enters the block.
        if (newVersion > oldVersion) {
            Log.e("", "資料庫結構變更中...");

            // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
            // which is all getColumnIndex needs. The query throws if attendance_station does not
            // exist in the stored database.
            Cursor mCursor = db.rawQuery("SELECT * FROM " + TB_NAME6 + " LIMIT 0", null);
            // Only work_date is checked, so the six columns are treated as one group. A table that
            // already has work_date gets none of the others added.
            if (mCursor.getColumnIndex("work_date") == -1) { //如果沒有work_date這個欄位名，就新增欄位
                String work_date = "ALTER TABLE " + TB_NAME6 +
                        " ADD COLUMN work_date VARCHAR";
                String work_start = "ALTER TABLE " + TB_NAME6 +
                        " ADD COLUMN work_start VARCHAR";
                String work_end = "ALTER TABLE " + TB_NAME6 +
                        " ADD COLUMN work_end VARCHAR";
                String position_work_start = "ALTER TABLE " + TB_NAME6 +
                        " ADD COLUMN position_work_start VARCHAR";
                String position_work_end = "ALTER TABLE " + TB_NAME6 +
                        " ADD COLUMN position_work_end VARCHAR";
                String staff_type = "ALTER TABLE " + TB_NAME6 +
                        " ADD COLUMN staff_type VARCHAR";
                // Each ADD COLUMN appends at the end of the table and leaves existing rows NULL in
                // the new column. On a database built by the current onCreate, work_date is found
                // and none of these run.
                db.execSQL(work_date);
                db.execSQL(work_start);
                db.execSQL(work_end);
                db.execSQL(position_work_start);
                db.execSQL(position_work_end);
                db.execSQL(staff_type);
            }
            mCursor.close();
        }
    }

    //修改各資料表的欄位名稱、欄位型態
    public void updateColumn(SQLiteDatabase db, String oldColumn, String newColumn, String type) {
        // The same statement is tried on all eight tables in order within one try block. The first
        // table that throws stops the remaining ones, and the exception is only printed, so the
        // caller cannot tell which tables changed. Column names are placed into the SQL exactly as
        // passed. SQLite has no ALTER TABLE CHANGE: RENAME COLUMN keeps the declared type, so type
        // is not applied (every column but _id is varchar).
        try {
            // oldColumn must exist in all eight tables for the whole call to succeed. For example,
            // renaming work_date, which only attendance_station has, throws on settings first and
            // renames nothing. onCreate and the bean constants keep the old names, so a database
            // created afterwards still has them.
            String alter = "ALTER TABLE " + TB_NAME +
                    " RENAME COLUMN " + oldColumn + " TO " + newColumn;
            db.execSQL(alter);

            String alter2 = "ALTER TABLE " + TB_NAME2 +
                    " RENAME COLUMN " + oldColumn + " TO " + newColumn;
            db.execSQL(alter2);

            String alter3 = "ALTER TABLE " + TB_NAME3 +
                    " RENAME COLUMN " + oldColumn + " TO " + newColumn;
            db.execSQL(alter3);

            String alter4 = "ALTER TABLE " + TB_NAME4 +
                    " RENAME COLUMN " + oldColumn + " TO " + newColumn;
            db.execSQL(alter4);

            String alter5 = "ALTER TABLE " + TB_NAME5 +
                    " RENAME COLUMN " + oldColumn + " TO " + newColumn;
            db.execSQL(alter5);
            
            String alter6 = "ALTER TABLE " + TB_NAME6 +
                    " RENAME COLUMN " + oldColumn + " TO " + newColumn;
            db.execSQL(alter6);

            String alter7 = "ALTER TABLE " + TB_NAME7 +
                    " RENAME COLUMN " + oldColumn + " TO " + newColumn;
            db.execSQL(alter7);

            String alter8 = "ALTER TABLE " + TB_NAME8 +
                    " RENAME COLUMN " + oldColumn + " TO " + newColumn;
            db.execSQL(alter8);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
