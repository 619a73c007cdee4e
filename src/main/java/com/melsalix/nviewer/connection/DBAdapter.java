/*
 * Stores connection entries in a local SQLite database with two tables: connecting_info for the
 * connection list and user_info for Sequrinet user records. Callers get an adapter from
 * getInstance, call open() to obtain the database handle that every query, insert, update and
 * delete uses, and call close() when done. User ids and passwords pass through ITX.GseedEncrypte
 * and are stored as the text form of the resulting array. The nested DatabaseHelper creates both
 * tables and, on a version change, saves connecting_info to a JSON file, recreates the table and
 * reloads the rows from that file.
 */
package com.melsalix.nviewer.connection;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorvero.bigbrother.common.ITX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class DBAdapter extends Activity {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_DVR_SERVER_NAME = "dvr_server_name"; //data 이름 
	public static final String KEY_URL = "url";
	public static final String KEY_HTTP_PORT = "http_port";
	public static final String KEY_RTSP_PORT = "rtsp_port";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_PW = "user_pw";
	public static final String KEY_AUTO_LOGIN = "auto_login";
	
	public static final String KEY_MACADDRESS = "mac";
	public static final String KEY_SEQURINETID = "sequrinet_id";
	public static final String KEY_IDX = "idx"; 

	private static final String DATABASE_NAME = "itxsec";
	private static final String DATABASE_TABLE = "connecting_info";
	private static final String DATABASE_TABLE_FOR_SECURI = "user_info";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older database is
	 * opened, which rebuilds connecting_info.
	 */
	private static final int DATABASE_VERSION = 5;

	private DatabaseHelper mDbHelper;
	/**
	 * Set only by open(); every data method dereferences it, so calling any of them before open()
	 * throws NullPointerException.
	 */
	private SQLiteDatabase mDb;
	private final Context mCtx;
	private static DBAdapter me;

	/**
	 * Returns the held instance when one is set, otherwise a new adapter bound to the given
	 * context, which still needs open() before use.
	 */
	public static DBAdapter getInstance(Context context)
	{	return me != null ? me : new DBAdapter(context);	}
	
	
	private DBAdapter(final Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Creates a fresh helper on each call and asks for a writable handle first; if that throws
	 * SQLiteException it falls back to a readable handle, on which later inserts, updates and
	 * deletes will fail.
	 */
	public DBAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		
		try { mDb = mDbHelper.getWritableDatabase();}
		catch (SQLiteException e) {	mDb = mDbHelper.getReadableDatabase();	}
		
		return this;
	}

	/**
	 * Closing the helper closes the handle open() obtained; any exception, including one from a
	 * null helper when open() was never called, is printed and swallowed.
	 */
	public void close() {
		try { mDbHelper.close(); } catch (Exception e) { e.printStackTrace();}
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the insert. id and pw are stored as the
	 * Arrays.toString text of the encrypted bytes, a form such as "[12, -3, 40]"; a null id or pw
	 * throws NullPointerException.
	 */
	public long addConnection(final String servername, final String ip, final int httpport, final int rtspport, final String id, final String pw, final int autologin, final String mac,final String sequrinetId, final int index) 
	{
		final ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DVR_SERVER_NAME, servername);
		initialValues.put(KEY_URL, ip);
		initialValues.put(KEY_HTTP_PORT, httpport);
		initialValues.put(KEY_RTSP_PORT, rtspport);
		initialValues.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(id.getBytes(), id.length())));
		initialValues.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(pw.getBytes(), pw.length())));
		initialValues.put(KEY_AUTO_LOGIN, autologin);
		initialValues.put(KEY_MACADDRESS, mac);
		initialValues.put(KEY_SEQURINETID, sequrinetId);
		initialValues.put(KEY_IDX, index);
		return  mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Writes to user_info rather than connecting_info; that table requires mac and
	 * dvr_server_name, so a null in either makes the insert return -1.
	 */
	public long addConnection_for_sequri(final String mac,final String id, final String pw, final int autologin, final int index,final String servername,final String sequrid) 
	{
		final ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MACADDRESS, mac);
		initialValues.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(id.getBytes(), id.length())));
		initialValues.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(pw.getBytes(), pw.length())));
		initialValues.put(KEY_AUTO_LOGIN, autologin);
		initialValues.put(KEY_IDX, index);
		initialValues.put(KEY_DVR_SERVER_NAME, servername);
		initialValues.put(KEY_SEQURINETID, sequrid);
		return  mDb.insert(DATABASE_TABLE_FOR_SECURI, null, initialValues);
	}

	/**
	 * The row id is concatenated into the WHERE clause; the result is true when at least one row
	 * was removed.
	 */
	public boolean deleteConnection(final long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	/**
	 * Removes every connecting_info row carrying this idx, so several rows that share an idx all
	 * go at once.
	 */
	public boolean deleteConnection_SequrinetIdx(final int idx) {
		return mDb.delete(DATABASE_TABLE, KEY_IDX + "=" + idx, null) > 0;
	}
	/**
	 * A null WHERE clause removes every row; the result is false when the table was already empty.
	 */
	public boolean deleteAllConnection()
	{
		return mDb.delete(DATABASE_TABLE, null, null)>0;
	}

	/**
	 * Returns all eleven columns of every connection row with the cursor before the first row, so
	 * the caller must move it before reading.
	 */
	public Cursor fetchAllConnectionInfo() {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT , KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN, KEY_MACADDRESS,KEY_SEQURINETID,KEY_IDX},
				null, null, null, null, null);
	}

	/**
	 * The cursor is moved to its first row so a caller can read columns at once; with no match
	 * moveToFirst returns false and reading a column throws, so check getCount() first.
	 */
	public Cursor fetchConnection(final long rowId) throws SQLException {
		final Cursor mCursor = mDb.query(true, DATABASE_TABLE,
				new String[] { KEY_ROWID, KEY_DVR_SERVER_NAME, KEY_URL,KEY_HTTP_PORT  , KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN, KEY_MACADDRESS, KEY_SEQURINETID, KEY_IDX}, KEY_ROWID + "=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) { mCursor.moveToFirst(); }
		return mCursor;
	}

	public Cursor fetchAllConnectionInfo_for_sequri() {
		return mDb.query(DATABASE_TABLE_FOR_SECURI, new String[] { KEY_ROWID,
				KEY_MACADDRESS,KEY_USER_ID, KEY_USER_PW,  KEY_AUTO_LOGIN,KEY_IDX,KEY_SEQURINETID},
				null, null, null, null, null);
	}
	
	/**
	 * Selects user_info rows by idx alone and places the cursor on the first match.
	 */
	public Cursor fetchConnection_for_Sequri(final long rowId,final int INDEX) throws SQLException {
		final Cursor mCursor = mDb.query(DATABASE_TABLE_FOR_SECURI, 
				new String[] { KEY_ROWID, KEY_MACADDRESS,KEY_USER_ID, KEY_USER_PW,  KEY_AUTO_LOGIN,KEY_IDX,KEY_DVR_SERVER_NAME,KEY_SEQURINETID}, KEY_IDX + "=" + INDEX, 
					null,null, null, null);
		if (mCursor != null) { mCursor.moveToFirst(); }
		return mCursor;
	}
	
	/**
	 * Matches the url column through a bound argument and returns only the first eight columns, so
	 * mac, sequrinet_id and idx are absent from this cursor.
	 */
	public Cursor fetchConnection_addr(final String addr) throws SQLException {
		final Cursor mCursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_ROWID, KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT  , KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN}, KEY_URL + "= ? ", 
											new String[]{String.valueOf(addr)}, null, null, null, null);
		
		if (mCursor != null) { mCursor.moveToFirst();}
		
		return mCursor;
	}

	public Cursor fetchConnection(final String ObjectServername) throws SQLException {
		final String temp = ObjectServername.replaceAll("'", "'");
		// The stored name is lower-cased before the comparison, so a lower-case argument such as
		// "front" matches rows named "Front" or "FRONT"; like fetchConnection_addr it returns only
		// eight columns.
		final Cursor mCursor = mDb.query(true, DATABASE_TABLE, 
				new String[] { KEY_ROWID, KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT  , KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN}, "lower("+KEY_DVR_SERVER_NAME + ")= ? " , 
											new String[]{temp},null, null, null, null);
		
		if (mCursor != null) { mCursor.moveToFirst();}
		
		return mCursor;
	}
	
	/**
	 * Same columns as fetchConnection(long) but keyed by idx; when several rows share the idx, the
	 * cursor sits on whichever one SQLite returns first.
	 */
	public Cursor fetchConnection_sequrinetIdx(final int idx) throws SQLException {
		final Cursor mCursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_ROWID, KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT  , KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN, KEY_MACADDRESS,KEY_SEQURINETID,KEY_IDX}, KEY_IDX + "=" + idx, 
											null, null, null, null, null);
		
		if (mCursor != null) { mCursor.moveToFirst();}
		
		return mCursor;
	}

	/**
	 * Rewrites every column of the row with this id, encrypting id and pw again; true when a row
	 * was changed.
	 */
	public boolean updateConnection(final long rowId,final String servername,final String ip, final int httpport, final int rtspport, final String id, final String pw, final int autologin,
			final String mac,final String sequrinetId, final int idx_num) 
	{
		final ContentValues args = new ContentValues();
		
		args.put(KEY_DVR_SERVER_NAME, servername);
		args.put(KEY_URL, ip);
		args.put(KEY_HTTP_PORT, httpport);
		args.put(KEY_RTSP_PORT, rtspport);
		args.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(id.getBytes(), id.length())));
		args.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(pw.getBytes(), pw.length())));
		args.put(KEY_AUTO_LOGIN, autologin);
		args.put(KEY_MACADDRESS, mac);
		args.put(KEY_SEQURINETID, sequrinetId);
		args.put(KEY_IDX, idx_num);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId,
				null) > 0;
	}
	
	/**
	 * Keyed by idx instead of row id, so it updates every row with that idx and leaves idx itself
	 * unchanged.
	 */
	public boolean updateConnection_SequrinetIdx(final String servername,final String ip, final int httpport, final int rtspport, final String id, final String pw, final int autologin,
			final String mac, final String sequrinetId, final int indexOfObject ) 
	{
		final ContentValues args = new ContentValues();
		
		args.put(KEY_DVR_SERVER_NAME, servername);
		args.put(KEY_URL, ip);
		args.put(KEY_HTTP_PORT, httpport);
		args.put(KEY_RTSP_PORT, rtspport);
		args.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(id.getBytes(), id.length())));
		args.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(pw.getBytes(), pw.length())));
		args.put(KEY_AUTO_LOGIN, autologin);
		args.put(KEY_MACADDRESS, mac);
		args.put(KEY_SEQURINETID, sequrinetId);
		return mDb.update(DATABASE_TABLE, args, KEY_IDX + "=" + indexOfObject,
				null) > 0;
	}
	
	/**
	 * Changes only the encrypted id, the encrypted password and auto-login of the user_info rows
	 * with this idx.
	 */
	public boolean updateConnection_for_sequri(final String mac,final String id, final String pw, final int autologin, final int indexOfObject) {
		final ContentValues args = new ContentValues();
		
		args.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(id.getBytes(), id.length())));
		args.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(pw.getBytes(), pw.length())));
		args.put(KEY_AUTO_LOGIN, autologin);
		return mDb.update(DATABASE_TABLE_FOR_SECURI, args, KEY_IDX + "=" + indexOfObject,
				null) > 0;
	}

	/**
	 * The count is aliased as ct so it can be fetched by column name; count(*) yields exactly one
	 * row, so moveToFirst lands on a row even for an empty table.
	 */
	public int CountRecord() {
		final Cursor cCursor = mDb.rawQuery("select count(*) ct from connecting_info", null);
		cCursor.moveToFirst();
		return cCursor.getInt(cCursor.getColumnIndexOrThrow("ct"));
	}
	
	/**
	 * Empties connecting_info, then inserts 30 rows: names IPX0 to IPX29, HTTP ports 8080 to 8109,
	 * RTSP ports 5554 to 5583, identical credentials, auto-login 1, null mac and Sequrinet id, and
	 * idx -1.
	 */
	public void insertTestData() {
		mDb.delete(DATABASE_TABLE, null, null);
		for (int i = 0; i < 30; i++) 
		{			
			addConnection("IPX"+i, "192.168.120.204", 8080 + i, 5554 +i, "ADMIN", "1234", 1,null,null,-1);
		}
	}
		
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * dvr_server_name, url and http_port are declared not null, so inserts that leave any of
		 * them out return -1.
		 */
		private static final String DATABASE_CREATE = "create table connecting_info (_id integer primary key autoincrement, "
				+ "dvr_server_name TEXT not null, "
				+ "url TEXT not null, http_port INTEGER not null, "
				+ "rtsp_port INTEGER, "
				+ "user_id TEXT, user_pw TEXT, auto_login INTEGER,"
				+ "mac TEXT," 
				+ "sequrinet_id TEXT," 
				+ "idx INTEGER);";
										
				
		
		/**
		 * idx has no declared type, so SQLite keeps each value in whatever storage class it
		 * arrives with.
		 */
		private static final String DATABASE_CREATE_FOR_SECURI = "create table user_info (_id integer primary key autoincrement, "
		+ "mac TEXT not null, "
		+ "user_id TEXT, user_pw TEXT, auto_login INTEGER, idx not null,dvr_server_name TEXT not null,sequrinet_id TEXT);";
		
		/**
		 * Needed in onUpgrade to find the app's private files directory for the backup file.
		 */
		private final Context mContext;

		public DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE_FOR_SECURI);
		}

		/**
		 * Rebuilds connecting_info through a JSON file: rows are written out, the table is dropped
		 * and recreated, then the file is read back and inserted row by row.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, int oldVersion,
				final int newVersion) 
		{
			/* 기존 목록을 JSON 형식의 backup 파일로 저장 */
			try
			{
				// The file is overwritten on each upgrade, and the JSON array is assembled by
				// hand, one object per row.
				FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), "backuplist.txt"));
				out.write("[".getBytes());					
				// Only seven columns are saved, so mac, sequrinet_id and idx do not survive an
				// upgrade.
				final Cursor cursor = 
						db.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_DVR_SERVER_NAME, KEY_URL,KEY_HTTP_PORT  , KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW}, 
												null, null, null,null, null);
				// flag turns true after the first row so that a comma precedes every later object;
				// three rows give [{...},{...},{...}].
				boolean flag = false;
				
				while (cursor.moveToNext()) 
				{
					if(flag == true) { out.write(",".getBytes()); }
					if (cursor != null && (cursor.getCount() > 0))
					{
						final String servername = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DVR_SERVER_NAME));
						final String ip = cursor.getString(cursor.getColumnIndexOrThrow(KEY_URL));
						final int port1 = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_HTTP_PORT));
						final int port2 = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_RTSP_PORT));
						// Credentials are decrypted here because the restore step encrypts them
						// again with ITX.GseedEncrypte.
						final String id = ITX.DecryptBynaryToString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_ID)));
						final String pass = ITX.DecryptBynaryToString(cursor.getString( cursor.getColumnIndexOrThrow(KEY_USER_PW)));						
						Log.e("",servername+ip+port1+port2+id);
						// Every value is written as a JSON string, ports included, and autoLogin
						// is always "1"; the restore turns the numbers back into ints with
						// Integer.parseInt.
						out.write(("{\"servername\":\""+servername+"\",\"url\":\""+ip+"\",\"httpport\":\""+port1+"\",\"rtspport\":\""+port2+"\",\"user\":\""+id+"\",\"pw\":\""+pass+"\",\"autoLogin\":\"1\"}").getBytes());
					}
					flag = true;
						
					
					
				}
				out.write("]".getBytes());
				out.close();									
			}
			catch (FileNotFoundException e) { e.printStackTrace(); } 
			catch (IOException e) { e.printStackTrace(); }
			
			// Backup errors are only printed, so the table is dropped even when the file was not
			// fully written.
			db.execSQL("DROP TABLE IF EXISTS connecting_info");
			onCreate(db);
		
			try
			{
				/* backup 파일에서 url 및 서버명 목록 복원 */
				 File serviceFile = new File(mContext.getFilesDir(), "backuplist.txt");
			     // Loads the backup file written above into a buffer sized to its length, then
			     // parses the text as a JSON array.
			     int size = (int)serviceFile.length();
			     FileInputStream in = new FileInputStream(serviceFile);
			     byte[] servicedata = new byte[size];
			     in.read(servicedata);  
			     in.close();
			     String data = new String(servicedata); 				
			     JSONArray backupData = new JSONArray(data);
				// Each backup object becomes a new row with a fresh autoincrement _id; the old row
				// ids are not kept.
				for(int i=0;i<backupData.length();i++)
				{
					ContentValues initialValues = new ContentValues();
					initialValues.put(KEY_DVR_SERVER_NAME,backupData.getJSONObject(i).getString("servername"));
					initialValues.put(KEY_URL,backupData.getJSONObject(i).getString("url"));
					initialValues.put(KEY_HTTP_PORT,Integer.parseInt(backupData.getJSONObject(i).getString("httpport")));
					initialValues.put(KEY_RTSP_PORT,Integer.parseInt(backupData.getJSONObject(i).getString("rtspport")));
					// Encrypts the plain user name and password from the file into the same
					// Arrays.toString text form that addConnection produces.
					initialValues.put(KEY_USER_ID,Arrays.toString(ITX.GseedEncrypte(backupData.getJSONObject(i).getString("user").getBytes(), backupData.getJSONObject(i).getString("user").length())));
					initialValues.put(KEY_USER_PW,Arrays.toString(ITX.GseedEncrypte(backupData.getJSONObject(i).getString("pw").getBytes(), backupData.getJSONObject(i).getString("pw").length())));
					// A missing key makes getString throw JSONException, which is caught below and
					// ends the restore at that object, leaving the rows already inserted in place.
					initialValues.put(KEY_AUTO_LOGIN,Integer.parseInt(backupData.getJSONObject(i).getString("autoLogin")));
					db.insert(DATABASE_TABLE, null,initialValues);
					
					System.out.println(backupData.getJSONObject(i).get("servername"));
					System.out.println(backupData.getJSONObject(i).get("url"));
					System.out.println(backupData.getJSONObject(i).get("httpport"));
					System.out.println(backupData.getJSONObject(i).get("rtspport"));
					System.out.println(backupData.getJSONObject(i).get("user"));
				}
				
			} catch (FileNotFoundException e) {e.printStackTrace();} 
			 catch (IOException e) { e.printStackTrace(); }
			catch (JSONException e) { e.printStackTrace(); }
					
			
		}
	}
}
