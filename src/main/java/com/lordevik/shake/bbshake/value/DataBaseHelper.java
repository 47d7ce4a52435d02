/*
 * Keeps a prebuilt SQLite database, shipped in the app's assets, as the app's working database and
 * runs the game's reads and writes against it. On construction, createDataBase checks whether the
 * file exists under DB_PATH; if not, SQLiteOpenHelper creates an empty file there, which is then
 * overwritten byte by byte with the asset copy. Each query method opens the file read-write
 * through openDataBase into the shared mDataBase field, runs one query or insert, and closes the
 * database before returning, so no handle stays open between calls. Playlist JSON passes through
 * the native cryptoCode both when stored and when read back.
 */
package com.lordevik.shake.bbshake.value;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.lordevik.shake.bbshake.Application;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameValues;
import com.lordevik.shake.utils.PLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;

public class DataBaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Shared instance, set by alloc and cleared by dealloc.
	 */
	public static DataBaseHelper _DataBaseHelper;
	//The Android's default system path of your application database.
	private  String DB_PATH = Environment.getDataDirectory()+"/data/com.lordevik.shake.bbshake/databases/";

	/**
	 * Used both as the asset file name and as the file name under DB_PATH, and passed to
	 * SQLiteOpenHelper by the one-argument constructor.
	 */
	private static final String DB_NAME = "musicianshake.sqlite";
	
	private static final String TAG = "DBHELPER";

	/**
	 * Replaced by openDataBase on every query call and closed again by that query method before it
	 * returns.
	 */
	public SQLiteDatabase mDataBase; 

	private Context myContext;

	// Native library providing cryptoCode
	static {
		// Runs once, when the class is first initialised; if the library can't be found,
		// initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("dShakeEngine");
	}

	/**
	 * Constructor
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context
	 */
	public DataBaseHelper(Context context) {

		// Version 1 with empty onCreate and onUpgrade, so SQLiteOpenHelper never builds or changes
		// tables; they all come from the asset copy.
		super(context, DB_NAME, null, 1);
		this.myContext = context;
		// The asset copy runs before the constructor returns, so the file normally exists before
		// any query method is called.
		init();
	}

	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		this.myContext = context;		
		init();
	}	

	public static DataBaseHelper alloc()
	{
		// Replaces any previous instance in the static field without closing it.
		_DataBaseHelper = new DataBaseHelper(Application.context);
		
		return _DataBaseHelper;
	}
	
	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public DataBaseHelper init() {
		try {
			// An IOException from opening or copying the asset is only logged here; a
			// SQLiteException while creating the empty file is rethrown as an Error instead.
			createDataBase();	
		} catch (IOException ioe) {
			PLog.d(TAG, "ERROR IOException : "+ioe);
		}
		
		return _DataBaseHelper;
	}

	public void dealloc()
	{
		// The shared reference is cleared before closing, so static callers no longer reach this
		// instance.
		_DataBaseHelper = null;
		this.close();
	}
	
	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase() throws IOException {
		// Only file presence is checked, so whatever file is already there is kept and never
		// replaced by the asset.
		boolean dbexist = chkDB();
		
		
		if (!dbexist) {
			try {
				// getWritableDatabase makes SQLiteOpenHelper set up the databases directory and an
				// empty file; closing releases that handle before the copy writes over the file.
				this.getWritableDatabase();
				this.close();

				PLog.v(TAG, "getWritableDatabase()");

			} catch (SQLiteException sql_e) {
				throw new Error("Error Copy DataBase : " + sql_e);
			}
			//Asset의 DataBase Load후 내부 DataBase Copy
			assetDataBaseLoadAndCopyDataBase();
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean chkDB() {

		String myPath = DB_PATH + DB_NAME;
		File myDataBase = new File(myPath);
		return myDataBase.exists();
	}
	
	/**
	 * Streams the asset over the file at DB_PATH in 1 KB chunks; FileOutputStream truncates first,
	 * so the empty database's bytes are fully replaced. A 2500-byte asset, for example, is written
	 * as 1024 + 1024 + 452.
	 */
	private void assetDataBaseLoadAndCopyDataBase() throws IOException {

		//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, and the > 0 test also ends the loop on a zero-byte
		// read.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	/**
	 * Opens the file path directly rather than through getWritableDatabase, storing a fresh handle
	 * in mDataBase each call; any exception is logged and reported as false instead of thrown.
	 */
	public boolean openDataBase() {

		boolean returnVal = false;	
		try
		{
			String myPath = DB_PATH + DB_NAME;
			mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			PLog.d("DBOPEN","DB Call");
			if(mDataBase != null) returnVal = true;


		}catch(SQLException sqle){
			PLog.d(TAG, "OpenDatabase / SQLException : "+sqle);
			returnVal = false;
		}catch(Exception e)
		{
			PLog.d(TAG, "OpenDatabase / Exception : "+e);
			returnVal = false;
		}

		return returnVal;
	}
	

	@Override
	public synchronized void close() {

		if(mDataBase != null)
			mDataBase.close();	

		super.close();
	}

	/**
	 * Native byte transform; chkDataFromPlayList applies it to JSON before storing and to the
	 * stored blob after reading.
	 */
	public static native byte[] cryptoCode(byte[] str);
	
	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Returns one random help text for the device language, a place and a number, or null when the
	 * database can't be opened, no row matches, or the query throws.
	 */
	public String getDataFromHelpList(String place, int no)
	{
		Cursor c = null;
		
		// A locale string such as "en_US" splits on underscores into language and country; a
		// script or variant after them is not read. Only the language part is matched against the
		// code column.
		String localeName = Locale.getDefault().toString();
		StringTokenizer tokens = new StringTokenizer(localeName, "_");

		// Two slots; for "en" alone localeParts[1] stays null and is never read, and the k bound
		// drops any token past the second.
		String[] localeParts = new String[2];
		int k = 0;
		while(tokens.hasMoreElements() && k < localeParts.length)
		{
			localeParts[k++] = (String)tokens.nextElement();
		}
		
		// random() with limit 1 yields at most one row, so the loop below assigns at most once.
		String QUERY = "select content from helplist where code=? and place=? and random_no=? " +
				"order by random() limit 1;";
		
		String mHelpString = null;
		
		if(this.openDataBase())
		{
			try
			{
				// rawQuery binds strings only, so the number is passed as text, e.g. 3 becomes
				// "3".
				String[] args = {localeParts[0], place, no+""};
				c = mDataBase.rawQuery(QUERY, args);

				while(c.moveToNext())
				{
					mHelpString = c.getString(0);
				}

				c.close();
				mDataBase.close();

			}catch(SQLException se)
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
			}finally
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
			}
		}
		return mHelpString;
	}
	
	/**
	 * Same lookup as the three-argument form without the random_no filter, so any row for the
	 * language and place may be picked.
	 */
	public String getDataFromHelpList(String place)
	{
		Cursor c = null;
		
		String localeName = Locale.getDefault().toString();
		StringTokenizer tokens = new StringTokenizer(localeName, "_");

		String[] localeParts = new String[2];
		int k = 0;
		while(tokens.hasMoreElements() && k < localeParts.length)
		{
			localeParts[k++] = (String)tokens.nextElement();
		}
		
		String QUERY = "select content from helplist where code=? and place=? " +
				"order by random() limit 1;";
		
		String mHelpString = null;

		if(this.openDataBase())
		{
			try
			{
				String[] args = {localeParts[0], place};
				c = mDataBase.rawQuery(QUERY, args);

				while(c.moveToNext())
				{
					mHelpString = c.getString(0);
				}
				
				c.close(); 
				mDataBase.close();

			}catch(SQLException se)
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
			}finally
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
			}
		}
		return mHelpString;
	}
	
	/**
	 * Lists albums joined to track rows matching on album name, track number and mscode, in
	 * descending born order, one map of four strings per joined row; null when the database can't
	 * be opened or the query throws.
	 */
	public ArrayList<HashMap<String, Object>> getDataFromMusician()
	{
		Cursor c = null;
		ArrayList<HashMap<String, Object>> result;
		
		String QUERY = "select a.cover, a.album, a.born, a.itunes from album_db a, track_db t where a.album = t.album and a.title_no = t.track and a.mscode=t.mscode order by a.born desc";
		
		if(this.openDataBase())
		{


			try
			{
				c = mDataBase.rawQuery(QUERY, null);
				// Created before rows are read, so a query with no matches returns an empty list
				// rather than null.
				result = new ArrayList<HashMap<String, Object>>();

				while(c.moveToNext())
				{
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("cover",c.getString(0));
					res.put("album",c.getString(1));
					res.put("born",c.getString(2));
					res.put("itunes",c.getString(3));
					result.add(res);
				}

				c.close();
				mDataBase.close();

				return result;
			}catch(SQLException se)
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
				return null;
			}finally
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
			}
		}
		else
			return null;
	}
	
	/**
	 * Returns every track of the named album with the album's details repeated in each row,
	 * ordered by track number ascending; the album name is bound as the single parameter.
	 */
	public ArrayList<HashMap<String, Object>> getDataFromMusician(String album)
	{
		Cursor c = null;
		ArrayList<HashMap<String, Object>> result;
		
		String QUERY = "select a.album, a.cover, a.descript, a.genre, t.track, t.title, t.playtime, a.itunes from track_db t, album_db a" +
								" where t.album=? and a.album=t.album and a.mscode=t.mscode" +
								" order by track asc";
		
		String[] album_copy = new String[1];
		album_copy[0] = album;
		
		if(this.openDataBase())
		{
			try
			{
				c = mDataBase.rawQuery(QUERY, album_copy);
				result = new ArrayList<HashMap<String, Object>>();

				while(c.moveToNext())
				{
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("album",c.getInt(0));
					res.put("cover",c.getString(1));
					res.put("descript",c.getString(2));
					res.put("genre",c.getString(3));
					res.put("track",c.getInt(4));
					res.put("title",c.getString(5));
					res.put("playtime",c.getString(6));
					res.put("itunes",c.getString(7));
					result.add(res);
				}

				c.close();
				mDataBase.close();

				return result;
			}catch(SQLException se)
			{
				if (mDataBase != null) mDataBase.close();
				if (c != null) c.close();

				return null;
			}finally
			{
				if (mDataBase != null) mDataBase.close();
				if (c != null) c.close();
			}
		}
		else
			return null;
	}
	
	public boolean setDataFromResult(BSGameValues mGameValue, BSGameOption mGameOption) throws JSONException
	{	
		// Flags are written as 1 or 0 with a trailing bar, e.g. speed 2, hidden on, mirror off
		// gives "2|1|0|".
		String useitem = mGameOption.gameSpeed+"|"+
				((mGameOption.isHidden)? 1:0)+"|"+((mGameOption.isMirror)? 1:0)+"|";
		
		ContentValues values = new ContentValues();
		values.put("mscode", StaticInfo.staticInfo.MSCode);
		// Throws JSONException when songuid is missing, before the database is opened.
		values.put("trackuid", mGameOption.trackInfo.getString("songuid"));
		values.put("difficulty", mGameOption.difficulty+"");
		values.put("score", mGameValue.score+"");
		values.put("accomplish", mGameOption.accomplish+"");
		values.put("useitem", useitem);
		values.put("noteSelect", mGameOption.select+"");
	
		if(this.openDataBase())
		{
			try
			{
				// The method reports true once this insert call returns without a SQLException.
				mDataBase.insert("recently_play", null, values);
				mDataBase.close();
				return true;
			}catch(SQLException se)
			{
				if (mDataBase != null) mDataBase.close();

				return false;
			}finally
			{
				if (mDataBase != null) mDataBase.close();
			}
		}
		else
			return false;
	}
	
	/**
	 * Returns the highest stored score for a note selection, track uid and difficulty, taking the
	 * first row of a score-descending query limited to "1"; -1 when there is no row, the database
	 * can't be opened, or the query throws.
	 */
	public int getDataFromResult(int select, int difficulty, String item)
	{
		Cursor c = null;
		
		String [] col = new String[2];
		col[0] = "score";
		
		String sel = select+"";
		// String concatenation turns a null item into the text "null".
		String trackItem = item+"";
		String diff = difficulty+"";
		String[] selection = new String[3];
		selection[0] = sel;
		selection[1] = trackItem;
		selection[2] = diff;
		
		if(this.openDataBase())
		{
			int retVal = -1;
			
			try
			{
				c = mDataBase.query("recently_play", col, "noteSelect = ? and trackuid = ? and difficulty = ?", 
										selection, null, null, "score desc", "1");
				
				if(c.moveToNext())
					retVal = c.getInt(0);
				
				c.close();
				mDataBase.close();

				return retVal;
			}catch(SQLException se)
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
				
				return -1;
			}
			finally
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
			}
		}
		
		return -1;
	}

	/**
	 * Two modes chosen by time: 0 reads the newest playlist2 row by descending no; any other value
	 * stores value with time as lasttime and then returns null.
	 */
	public HashMap<String, Object> chkDataFromPlayList(long time, String value)
	{
		Cursor c = null;


		if(this.openDataBase())
		{
			try
			{
				HashMap<String, Object> res = null;

				// time 0 reads the latest stored playlist, otherwise a new one is stored
				if(time == 0l)
				{
					String column[] = new String[2];
					column[0] = "json";
					column[1] = "lasttime";

					c = mDataBase.query("playlist2", column, null, null, null, null, "no desc", "1");
					// Created before reading, so with no rows the caller gets an empty map, and a
					// null blob leaves only lasttime in it.
					res = new HashMap<String, Object>();

					while(c.moveToNext())
					{
						byte[] jsonstr = c.getBlob(0);
						// new String and value.getBytes both use the platform default charset, so
						// stored and read text match on the same device.
						if(jsonstr != null) res.put("json", new String(cryptoCode(jsonstr)));
						res.put("lasttime", c.getLong(1));
					}

					c.close();
					mDataBase.close();

					return res;
				}

				ContentValues values = new ContentValues();
				// value must be non-null in store mode; getBytes on null throws
				// NullPointerException, which only SQLException handling here doesn't catch.
				values.put("json", cryptoCode(value.getBytes()));
				values.put("lasttime", time);

				mDataBase.insert("playlist2", null, values);

				mDataBase.close();

			}catch(SQLException se)
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
			}
			finally
			{
				if (c != null) c.close();
				if (mDataBase != null) mDataBase.close();
			}
		}

		return null;
	}
}
