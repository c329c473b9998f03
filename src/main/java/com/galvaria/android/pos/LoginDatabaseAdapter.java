/*
 * Keeps printer records (name, address, location, type) in a SQLite PRINTERS table and printer
 * settings in the "RapidMyPreferences" SharedPreferences file. db and dbHelper are static, so
 * every instance shares the helper built last and the handle opened last. deleteAllTable,
 * deleteEntry, updateEntry and close use db as it stands, so open() or an insert or query must
 * have run first. The insert and query methods fetch their own handle from the helper. NAME is the
 * lookup key throughout.
 */
package com.galvaria.android.pos;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDatabaseAdapter 
{
	/**
	 * NAME has no unique constraint, so deleting or updating by NAME affects every row with that
	 * name, and getSinlgeEntry reads only the first match.
	 */
	static final String DATABASE_CREATE = "create table "+"PRINTERS"+
            "( " +"ID"+" integer primary key autoincrement,"+ "NAME"+"  text,"+ "ADDR"+"  text,"+"LOCATION"+" text,"+
            "TYPE"+" text); ";
    static final String DATABASE_NAME = "database.db";
    static final int DATABASE_VERSION = 1;
	/**
	 * 1 is NAME's position in the schema's column order, after ID at 0.
	 */
	public static final int NAME_COLUMN = 1;  
	public static final String PREFS_NAME = "RapidMyPreferences";
	
	// Variable to hold the database instance
	public static SQLiteDatabase db;
	// Context of the application using the database.
	private final Context context;
	// Database open/upgrade helper
	
	private static DataBaseHelper dbHelper;
	/**
	 * Static and overwritten by each successful getSinlgeEntry, so it holds the type of the
	 * printer looked up last.
	 */
	public static String printerType = "";
	/**
	 * Both insert methods return this whether or not the insert worked; db.insert's row id, or -1
	 * on failure, is only printed.
	 */
	String ok = "OK";
	public LoginDatabaseAdapter(Context _context) 
	{
		context = _context;
		// Each construction replaces the shared static helper, so all instances use the one
		// created last.
		dbHelper = new DataBaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public LoginDatabaseAdapter open() throws SQLException 
	{
		db = dbHelper.getWritableDatabase();
		return this;
	}
	public void close() 
	{
		db.close();
	}

	public SQLiteDatabase getDatabaseInstance()
	{
		return db;
	}


	/**
	 * Inserts the same row as insertPrinter, but also shows a toast; any exception is printed and
	 * swallowed.
	 */
	public String insertEntry(String name,String addr,String location,String type ){
		try{

                   	ContentValues newValues = new ContentValues();
                    newValues.put("NAME", name);
                    newValues.put("ADDR", addr);
                    newValues.put("LOCATION", location);
                    newValues.put("TYPE", type);
                    // Reassigning the shared db here also supplies the handle that deleteEntry and
                    // updateEntry use later.
                    db = dbHelper.getWritableDatabase();
                    long result = db.insert("PRINTERS", null, newValues);
                    System.out.print(result);
                    Toast.makeText(context, "User Info Saved", Toast.LENGTH_SHORT).show();
		} catch(Exception ex) {
			System.out.println("Exceptions "+ex);
			Log.e("Note", "One row entered");
		}
		return ok;
	}

    public String insertPrinter(String name,String addr,String location,String type){
        try{

            ContentValues newValues = new ContentValues();
            newValues.put("NAME", name);
            newValues.put("ADDR", addr);
            newValues.put("LOCATION", location);
            newValues.put("TYPE", type);
            db = dbHelper.getWritableDatabase();
            long result = db.insert("PRINTERS", null, newValues);
            System.out.print(result);
        } catch(Exception ex) {
            System.out.println("Exceptions "+ex);
            Log.e("Note", "One row entered");
        }
        return ok;
    }

    /**
     * Writes under any key, but getPrinterConfig reads only "PARAM"; apply() saves asynchronously.
     */
    public void insertPrinterConfig(String key, String value){
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getPrinterConfig(){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Returns "" when "PARAM" was never saved.
        return settings.getString("PARAM", "");
    }

	public void deleteAllTable(){
		String q = "delete from PRINTERS";
		db.execSQL(q);
	}

	/**
	 * The toast reports the matched row count, including 0 when no printer has that name.
	 */
	public int deleteEntry(String name){
		String where="NAME=?";
		int numberOFEntriesDeleted= db.delete("PRINTERS", where, new String[]{name});
		Toast.makeText(context, "Number fo Entry Deleted Successfully : "+numberOFEntriesDeleted, Toast.LENGTH_LONG).show();
		return numberOFEntriesDeleted;
	}


	public String getSinlgeEntry(String name)
	{
		// Returns the sentinel "NOT EXIST" when no row matches; otherwise it returns the first
		// match's TYPE and caches it in printerType.
		db = dbHelper.getReadableDatabase();
		Cursor c =db.query("PRINTERS", null, "NAME=?", new String[]{name}, null, null, null);
		if(c.getCount()<1) // UserName Not Exist
		{
			return "NOT EXIST";
		}
		c.moveToFirst();
		printerType = c.getString(c.getColumnIndex("TYPE"));
		return printerType;
		}
    /**
     * Builds one {NAME, ADDR} object per row, in query order. Returns an empty array when the
     * table is empty, and skips any row whose put throws.
     */
    public JSONArray getAllEntry(String userName)
    {
        int i = 0;
        JSONArray ja = new JSONArray();
        db = dbHelper.getReadableDatabase();
        String q = "select * from PRINTERS";

        Cursor cursor = db.rawQuery(q, null);
        if(cursor.getCount()<1) // No printers stored
        {
                System.out.println("QUERY NOT EXIST::::");
        }
        else {
            cursor.moveToFirst();
            // A do-while suits this branch because the count check guarantees moveToFirst found a
            // row.
            do {
                JSONObject jo = new JSONObject();
                String  name = cursor.getString(cursor.getColumnIndex("NAME"));
                String addr = cursor.getString(cursor.getColumnIndex("ADDR"));
                System.out.println("Get All Printer::::"+cursor.getColumnIndex("ADDR"));
                try {
                    jo.put("NAME",name);
                    jo.put("ADDR",addr);
                    ja.put(jo);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                i++;
            } while (cursor.moveToNext());

            cursor.close();
        }
         return ja;
    }
	public void updateEntry(String name,String  addr)
	{
		// Define the updated row content.
		ContentValues updatedValues = new ContentValues();
		// Assign values for each row.
		updatedValues.put("NAME", name);
		updatedValues.put("ADDR", addr);
		
		// NAME is written back to the value it matched on, so only ADDR actually changes, on every
		// row with that name.
		String where="NAME = ?";
		db.update("PRINTERS",updatedValues, where, new String[]{name});		
	}
}
