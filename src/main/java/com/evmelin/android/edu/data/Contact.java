/*
 * Caches a user's contacts in two places. update fetches the list over HTTP on a background
 * thread, stores the raw JSON and a version string in the "EDU" app storage under keys ending in
 * the upper-cased user name, then emits "updateInfo" events. save writes a JSONArray of contacts
 * into the SQLite table "contact", and queryAll and queryContent read back each row's stored JSON.
 * Owner names are upper-cased on every write and query, so lookups ignore case.
 */
package com.evmelin.android.edu.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Helper;
import com.evmelin.android.edu.auth.Authentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
	private final String LOG_TAG = Config.APP_LOG_TAG;
	private MagicSQLite magicSQLite;
	
	public final static String SQL_DB_TABLE_CONTACTS = "contact";
	public final static String SQL_DB_NAME = "contact.db";
	public final static int SQL_DB_VERSION = 1;
	/**
	 * Table and index use IF NOT EXISTS, so running the setup again is harmless. The backup column
	 * marks old rows while save replaces them.
	 */
	public final static String SQL_DB_SETUP = 
				"CREATE TABLE IF NOT EXISTS contact " +
				"(id INTEGER primary key autoincrement, " +
				"uid VARCHAR(128), " +
				"name VARCHAR(128), " +
				"status VARCHAR(16), " +
				"backup VARCHAR(16), " +
				"mobile VARCHAR(32), " +
				"owner VARCHAR(128), " +
				"content TEXT);" +
				"CREATE INDEX IF NOT EXISTS idx_owner ON " + SQL_DB_TABLE_CONTACTS + "(owner);";
	public final static String SQL_DB_CLEANUP = "DROP TABLE IF EXISTS " + SQL_DB_TABLE_CONTACTS;
	
	/**
	 * Full keys append the upper-cased user name, e.g. "SETTINGS_CONTACT_VER_ALICE". getVer
	 * appends the name exactly as given, so it matches what update stored only when passed an
	 * upper-cased name.
	 */
	private final String SETTINGS_CONTACT_VER = "SETTINGS_CONTACT_VER_";
	private final String SETTINGS_CONTACT_DATA = "SETTINGS_CONTACT_DATA_";
	
	private Context context;
	private MagicContext magicContext;

	public Contact(Context c){
		this.context = c;
		this.magicContext = new MagicContext(c);
		this.magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
		this.magicSQLite = new MagicSQLite(c, SQL_DB_NAME, SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_CLEANUP);
	}
	
	/**
	 * Returns "" when nothing has been stored for this user; auth.getName() must not be null.
	 */
	public String get(Authentication auth) {
		return this.magicContext.appStorageGet(this.SETTINGS_CONTACT_DATA + auth.getName().toUpperCase(), "");
	}
	
	public String getVer(String name){
		return this.magicContext.appStorageGet(this.SETTINGS_CONTACT_VER + name, "");
	}
	
	/**
	 * Blocking post of a copy of auth's params, plus id set to the upper-cased name, with fresh
	 * headers from Config; returns the raw body.
	 */
	public String retrieve(Authentication auth, Config config){
		String urls = config.getMainSiteCache() + "rpc/data/address/all/";
		HashMap<String, String> params = auth.getHttpParam();
		
		params.put("id", auth.getName().toUpperCase());
		Log.d(LOG_TAG, "[Contact:retrieve]" + urls + " params:" + params.keySet());
		String sResult = MagicUtils.httpPost(urls, params, config.makeHttpHeader());
		Log.d(LOG_TAG, "[Contact:retrieve] content:" + sResult);
		return sResult;
	}
	
	/**
	 * errcode "0" stores ver and contacts; errcode "1" stores "[]" with an empty ver. Any other
	 * code, an empty content, or a reply without data stores nothing and emits no event.
	 */
	public void update(final Authentication auth, final Config config){
		new Thread(){
			public void run(){
				String sResult = retrieve(auth, config);
				if (TextUtils.isEmpty(sResult))	return;
				HashMap<String, String> result = Helper.parseBizJSON(sResult);
				if(!result.containsKey("data")) return;
				
				String ver = "";
				String content = "";
				
				if (result.get("errcode").equals("0")){
					ver = Helper.getJSONString(result.get("data"), "ver");
					content = Helper.getJSONString(result.get("data"), "contacts");
				} else if(result.get("errcode").equals("1")) {
					content = "[]";
				}
				if(!TextUtils.isEmpty(content)){
					magicContext.appStorageSet(SETTINGS_CONTACT_VER + auth.getName().toUpperCase(), ver);
					magicContext.appStorageSet(SETTINGS_CONTACT_DATA + auth.getName().toUpperCase(), content);
					
					Helper.emitAppEvent(context, "updateInfo", "contact");
					Helper.emitAppEvent(context, "updateInfo", "msg", "");
				}
			}
		}.start();
	}
	
	public ArrayList<String> queryAll(String owner){
		// The owner is upper-cased and its single quotes are doubled before it goes into the
		// literal, so "o'neil" becomes 'O''NEIL'.
		String sql = "SELECT * FROM " + Contact.SQL_DB_TABLE_CONTACTS + " WHERE owner='" + owner.toUpperCase().replace("'", "''") + "'";
		return queryContent(sql);
	}
	
	/**
	 * An empty sql selects all rows, newest id first. The cursor and database are closed after reading.
	 */
	public ArrayList<String> queryContent(String sql){
		ArrayList<String> msg = new ArrayList<String>();
		SQLiteDatabase db = magicSQLite.toGet();
		
		if(TextUtils.isEmpty(sql)){
			sql = "SELECT * FROM " + Contact.SQL_DB_TABLE_CONTACTS + " ORDER BY id DESC";
		}
		Cursor rawQuery = db.rawQuery(sql, null);
		
		// Only the content column is read, so callers get each contact's JSON text.
		while (rawQuery.moveToNext()) {
			msg.add(rawQuery.getString(rawQuery.getColumnIndex("content")));
		}
		rawQuery.close();
		db.close();
		
		return msg;
	}
	
	/**
	 * 导入联系人信息的关键在于 id,即联系人的uid
	 * 如果要重复导入联系人数据,关键是标记前不插入之前的数据
	 * 导入完成后再把之前的旧数据删除就完成了
	 * 
	 * @param owner
	 * @param array
	 */
	public void save(String owner, JSONArray array) {
		// Replaces an owner's rows in three steps: mark the existing rows backup='TRUE', insert
		// each contact with backup '', then delete the marked rows. Old and new rows both exist
		// until that final delete.
		SQLiteDatabase db = magicSQLite.toSet();
		
		try {
			db.execSQL("UPDATE " + Contact.SQL_DB_TABLE_CONTACTS + " SET backup='TRUE' WHERE owner=?",
						new Object[] {owner.toUpperCase()}); // mark exist data
			
			// getJSONObject throws for a non-object element, which jumps to the restoring catch
			// block.
			for (int i=0; i < array.length(); i++){
				JSONObject o = array.getJSONObject(i);
				
				HashMap<String, String> rows = new HashMap<String, String>();
				// Maps each JSON key to a column, so JSON "id" lands in column uid; missing keys
				// are stored as "".
				rows.put("id", "uid");
				rows.put("name", "name");
				rows.put("mobile", "mobile");

				ContentValues cv = new ContentValues();
				try{
					// make content
					Iterator<String> it = rows.keySet().iterator();
					while(it.hasNext()){
						String key = it.next();
						if (o.has(key)) {
							cv.put(rows.get(key), o.getString(key));
						} else {
							cv.put(rows.get(key), "");
						}
					}
				}catch(JSONException e){}
				
				cv.put("content", o.toString());
				cv.put("owner", owner.toUpperCase());
				cv.put("backup", "");
				
				db.insert(SQL_DB_TABLE_CONTACTS, null, cv);
			}
			
			// delete stale data
			db.execSQL("DELETE FROM " + Contact.SQL_DB_TABLE_CONTACTS + " WHERE backup='TRUE' AND owner=?",
						new Object[] {owner.toUpperCase()});
		} catch(JSONException e){
			//数据解析有问题,这时候考虑把刚才已经打标签的标签还原(理论上来说,这样就可以把原来的数据还原了)
			db.execSQL("DELETE FROM " + Contact.SQL_DB_TABLE_CONTACTS + " WHERE backup='' AND owner=?",
					new Object[] {owner.toUpperCase()});
			// Runs after the new rows (backup '') are deleted, so only the marked old rows are
			// left to unmark.
			db.execSQL("UPDATE " + Contact.SQL_DB_TABLE_CONTACTS + " SET backup=''" +
					" WHERE  backup='TRUE' AND owner=?",
					new Object[] {owner.toUpperCase()});
		}
		
		// Reached on both paths, so the database is closed and "msg" is emitted whether or not the
		// import succeeded.
		db.close();
		Helper.emitAppEvent(context, "updateInfo", "msg");
	}
	
}
