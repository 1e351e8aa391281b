/*
 * Singleton store of an owner's discussion groups in the SQLite table "groups". update fetches the
 * list over HTTP on a background thread and hands it to save(owner, JSONArray). That save first
 * detaches the owner's rows with clean, then saves each group through toHashMap, which renames
 * JSON keys to columns. Reads go through query, which turns each row into a map whose "id" holds
 * the uid column; get, getJSON and getStatus build on it. One SQLiteDatabase field, opened lazily
 * by prepareDB, is shared by every method until finalize closes it.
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

/* We need to singleton class */
public class Group {
	private final String LOG_TAG = Config.APP_LOG_TAG;
	private Context context;
	private MagicContext magicContext;
	
	// All group info in SQLite
	public final static String SQL_DB_TABLE_GROUP = "groups";
	public final static String SQL_DB_NAME = "groups.db";
	public final static int SQL_DB_VERSION = 1;
	/**
	 * The text primary key id is built by save as "<uid>-<owner>", so the same group can be stored
	 * once per owner.
	 */
	public final static String SQL_DB_SETUP = 
				"CREATE TABLE IF NOT EXISTS " + SQL_DB_TABLE_GROUP + " " +
				"(id VARCHAR(256) primary key, " +
				"uid VARCHAR(64), " +
				"name VARCHAR(128), " +
				"status VARCHAR(16), " +
				"creator VARCHAR(128), " + // 讨论组创建者
				"created VARCHAR(32), " +
				"owner VARCHAR(128), " +   // 讨论组拥有者
				"members TEXT);" +
				"CREATE INDEX IF NOT EXISTS idx_owner ON " + SQL_DB_TABLE_GROUP + "(owner);";
	public final static String SQL_DB_UPGRADE = "DROP TABLE IF EXISTS " + SQL_DB_TABLE_GROUP;
	
	private static MagicSQLite magicSQLite;
	private static Group instance = null;
	private SQLiteDatabase database;

	/**
	 * Only the first call builds the instance and the shared MagicSQLite; later calls ignore their
	 * context.
	 */
	public synchronized static Group getInstance(Context context) {
		if (null == instance) {
			instance = new Group(context);
			
			magicSQLite = new MagicSQLite(context, Group.SQL_DB_NAME, Group.SQL_DB_VERSION, 
					Group.SQL_DB_SETUP, Group.SQL_DB_UPGRADE);
		}
		return instance;
	}
	
	/**
	 * prepareDB needs magicSQLite, which only getInstance creates, so getInstance must run before
	 * any database method. The connection is reopened when null or closed.
	 */
	private void prepareDB() {
		if (database == null || !database.isOpen()) {
			database = magicSQLite.toSet();
		}
	}
	
	/**
	 * Blocking post of a copy of auth's params plus the name (not upper-cased) and token; returns
	 * the raw body.
	 */
	public String retrieve(Authentication auth, Config config) {
		String urls = config.getMainSiteCache() + "rpc/data/group/all/";
		HashMap<String, String> params = auth.getHttpParam();
		
		params.put("name", auth.getName());
		params.put("token", auth.getToken());
		Log.v(LOG_TAG, "Get Groups from " + urls + " params:" + params.keySet());
		String sResult = MagicUtils.httpPost(urls, params, config.makeHttpHeader());
		return sResult;
		
	}
	
	/**
	 * Saves only when errcode is "0" and data parses as a JSONArray; a parse failure is logged and
	 * the stored groups stay as they were.
	 */
	public void update(final Authentication auth, final Config config) {
		new Thread() {
			public void run() {
				String sResult = retrieve(auth, config);
				
				// 如果返回的数据正确则进行处理
				if (!TextUtils.isEmpty(sResult)) {
					HashMap<String, String> result = Helper.parseBizJSON(sResult);
					
					if (result.get("errcode").equals("0") && result.containsKey("data")) {
						try {
							JSONArray array = new JSONArray(result.get("data"));
							save(auth.getName(), array);
						} catch (JSONException e) {
							Log.w(Config.APP_LOG_TAG, "[Group:update]Got exception when updating groups " + e.getMessage());
						}
					}
				}
			}
		}.start();
	}
	
	// 如果查到了相应信息则返回
	public HashMap<String, String> get(String owner, String id) {
		// Matches the uid column, not the composite id, and returns the first matching row or
		// null.
		String sql = "SELECT * FROM " + Group.SQL_DB_TABLE_GROUP + " WHERE owner='" + owner.toUpperCase().replace("'", "''") + "' AND uid='" + id.replace("'", "''") + "'";
		ArrayList<HashMap<String, String>> liset = query(sql);
		if (liset.size() > 0) return liset.get(0);
		return null;
	}
	
	public ArrayList<HashMap<String, String>> get(String owner){
		String sql = "SELECT * FROM " + Group.SQL_DB_TABLE_GROUP + " WHERE owner='" + owner.toUpperCase().replace("'", "''") + "' ORDER BY name ASC";
		return query(sql);
	}
	
	/**
	 * Each row map becomes a JSONObject and rows that fail are skipped; no rows gives "[]".
	 */
	public String getJSON(String owner) {
		JSONArray ja = new JSONArray();
		ArrayList<HashMap<String, String>> gr = get(owner);
		for (int i=0; i < gr.size(); i++) {
			try {
				ja.put(new JSONObject(gr.get(i)));
			} catch (Exception e) {}
		}
		
		return ja.toString();
	}
	
	/**
	 * An empty sql falls back to all rows, newest id first. Each map's "id" is the uid column and
	 * its owner is upper-cased. The cursor is closed, but the shared database stays open for the
	 * next call.
	 */
	public ArrayList<HashMap<String, String>> query(String sql){
		ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
		prepareDB();
		
		if(TextUtils.isEmpty(sql)) sql = "SELECT * FROM " + Group.SQL_DB_TABLE_GROUP + " ORDER BY id DESC";
		
		Cursor rawQuery = this.database.rawQuery(sql, null);
		
		if (null != rawQuery && rawQuery.moveToFirst()){
			while(!rawQuery.isAfterLast()){
				HashMap<String, String> group = new HashMap<String, String>();
				group.put("id", rawQuery.getString(rawQuery.getColumnIndex("uid")));
				group.put("name", rawQuery.getString(rawQuery.getColumnIndex("name")));
				group.put("owner", rawQuery.getString(rawQuery.getColumnIndex("owner")).toUpperCase());
				
				group.put("creator", rawQuery.getString(rawQuery.getColumnIndex("creator")));
				group.put("status", rawQuery.getString(rawQuery.getColumnIndex("status")));
				group.put("created", rawQuery.getString(rawQuery.getColumnIndex("created")));
				group.put("members", rawQuery.getString(rawQuery.getColumnIndex("members")));
				
				messages.add(group);
				rawQuery.moveToNext();
			}
		}
		if (null != rawQuery) rawQuery.close();
		return messages;
	}

	/**
	 * Sets owner to "" on this owner's rows. The rows stay in the table but no longer match the
	 * owner's queries until save writes them again.
	 */
	public void clean(String owner){
		prepareDB();
		
		try {
			ContentValues data = new ContentValues();
			
			data.put("owner", "");
			this.database.updateWithOnConflict(Group.SQL_DB_TABLE_GROUP, data, "owner = ?", new String[] {owner.toUpperCase()}, SQLiteDatabase.CONFLICT_IGNORE); 
		
		} catch (Exception e) {
			Log.w(Config.APP_LOG_TAG, "[Group:setStatus]Got exception when cleaning group " + e.getMessage());
		}
	}
	
	/**
	 * The owner is upper-cased to match stored rows. Events are emitted even when no row matched.
	 */
	public void setStatus(String owner, String id, String status){
		prepareDB();
		
		try {
			ContentValues data = new ContentValues();
			
			data.put("status", status);
			this.database.updateWithOnConflict(Group.SQL_DB_TABLE_GROUP, data, "owner = ? and uid = ?", new String[] {owner.toUpperCase(), id}, SQLiteDatabase.CONFLICT_IGNORE); 
		
			Log.d(LOG_TAG, "[Group:setStatus] " + id + "=" + status);
			emitUpdateInfo();
		} catch (Exception e) {
			Log.w(Config.APP_LOG_TAG, "[Group:setStatus]Got exception when configing group " + e.getMessage());
		}
	}
	
	/**
	 * The owner is upper-cased, as save stores it. Returns "" when nothing matches.
	 */
	public String getStatus(String owner, String id){
		String sql = "SELECT * FROM " + Group.SQL_DB_TABLE_GROUP + " WHERE owner='" + owner.toUpperCase().replace("'", "''") + "' and uid='" + id.replace("'", "''") + "'";
		ArrayList<HashMap<String, String>> liset = query(sql);
		return liset.size() > 0 ? liset.get(0).get("status") : "";
	}
	
	/**
	 * For owner "alice" and {"_id":"g1","groupname":"Math"}, the row gets uid "g1", name "Math",
	 * empty created, creator and members, owner "ALICE" and id "g1-alice". The id uses the owner
	 * as given while the owner column is upper-cased.
	 */
	public void save(String owner, String jsString){
		prepareDB();
		ContentValues cv = null;
		HashMap<String, String> group = toHashMap(jsString);
		
		try {
			cv = new ContentValues();
			Iterator<String> it = group.keySet().iterator();
			
			while(it.hasNext()){
				String key = it.next();
				cv.put(key, group.get(key));
			}
			
			cv.put("owner", owner.toUpperCase());
			cv.put("id", cv.getAsString("uid") + "-" + owner);
			
			// An insert whose id already exists is skipped rather than raising an error.
			this.database.insertWithOnConflict(SQL_DB_TABLE_GROUP, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			this.database.updateWithOnConflict(SQL_DB_TABLE_GROUP, cv, null, null, SQLiteDatabase.CONFLICT_IGNORE); 
		} catch (Exception e) {
			Log.w(Config.APP_LOG_TAG, "[Group:save]Got exception when saving group " + e.getMessage());
		}
	}
	
	/**
	 * Builds a message-shaped JSON with type "group", the map's name and id, empty sender and
	 * content, and ctd 0; returns null if building fails.
	 */
	public String toMessage(HashMap<String, String> group) {
		JSONObject o = null;
		String json = null;
		
		try {
			o = new JSONObject();
			
			o.put("type", "group");
			o.put("name", group.get("name"));
			o.put("id", group.get("id"));
			o.put("sender", "");
			o.put("content", "");
			o.put("ctd", 0);
			
			json = o.toString();
		} catch (Exception e) {
			Log.w(Config.APP_LOG_TAG, "[Group:toMessage]Got exception when converting message " + e.getMessage());
		}
		
		return json;
	}
	
	// 把JSON字符转换成 HashMap, 便于后面的转化
	public HashMap<String, String> toHashMap(String jsString) {
		HashMap<String, String> vals = new HashMap<String, String>();
		HashMap<String, String> keys = new HashMap<String, String>();
		
		// Maps JSON field to column, e.g. "_id" to uid and "ctd" to created. Missing fields become
		// "", and a parse failure leaves the map empty.
		keys.put("_id", "uid");
		keys.put("ctd", "created");
		keys.put("creator", "creator");
		keys.put("members", "members");
		keys.put("groupname", "name");
		
		JSONObject o;
		try {
			o = new JSONObject(jsString);
			Iterator<String> it = keys.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				
				if (o.has(key)) {
					// getString turns a non-string value such as a members array into its JSON
					// text.
					vals.put(keys.get(key), o.getString(key));
				} else {
					vals.put(keys.get(key), "");
				}
			}
		} catch(JSONException e){}
		
		return vals;
	}
	
	/**
	 * clean first detaches the owner's old rows, so groups missing from the new list stop matching
	 * the owner's queries. An exception stops the loop, but the events are still emitted.
	 */
	public void save(String owner, JSONArray jsArray){
		try {
			clean(owner);
			
			for (int i=0; i < jsArray.length(); i++){
				save(owner, jsArray.getString(i));
			}
		} catch (Exception e) {
			Log.w(Config.APP_LOG_TAG, "[Group:save]Got exception when saving groups " + e.getMessage());
		}
		
		emitUpdateInfo();
	}
	
	/**
	 * Emits only the "group" event; emitUpdateInfo also emits "msg" with an extra "" argument.
	 */
	public void emitUpdateGroup() {
		Helper.emitAppEvent(context, "updateInfo", "group");
	}
	
	public void emitUpdateInfo() {
		Helper.emitAppEvent(context, "updateInfo", "group");
		Helper.emitAppEvent(context, "updateInfo", "msg", "");
	}
	
	/**
	 * Sets neither magicSQLite nor the database, which getInstance and prepareDB supply.
	 */
	public Group(Context c) {
		this.context = c;
		this.magicContext = new MagicContext(c);
	}
	
	@Override
	public void finalize(){
		try {
			if(this.database != null && this.database.isOpen()){
				this.database.close();
			}
		} catch(Exception e){
			Log.w(Config.APP_LOG_TAG, "[Group:finalize]Got exception when finalizing groups " + e.getMessage());
		}
	}
}
