/*
 * Stores chat-style messages in a local SQLite table and answers the list, unread-count and paging
 * queries built on it. A single shared instance is reached through getInstance, which also creates
 * the helper that opens the database. Every read or write first calls prepareDB and then runs
 * inside a block synchronized on that instance. save either applies withdraw operations to
 * existing rows, or parses a JSON body into columns and replaces any row with the same msgid and
 * owner. Owners are stored and matched in upper case, and changes are announced through
 * Helper.emitAppEvent.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.fennono.android.utils.MagicSQLite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message{
    
    public final static String SQL_DB_NAME = "messages.db";
    public final static int SQL_DB_VERSION = 2;
    public final static String SQL_DB_TABLE_MESSAGES = "messages";
    /**
     * One string holds the table and four index statements. msgid, owner, type and sent are
     * indexed because the queries below filter on owner and msgid, group by type and order by
     * sent.
     */
    public final static String SQL_DB_SETUP = "CREATE TABLE IF NOT EXISTS " + SQL_DB_TABLE_MESSAGES +" (id INTEGER primary key autoincrement, msgid VARCHAR(64), type VARCHAR(32), status VARCHAR(32), cate VARCHAR(128), cateid VARCHAR(128), sender VARCHAR(128), owner VARCHAR(128), content TEXT, received INTEGER, sent INTEGER);"
            + "CREATE INDEX IF NOT EXISTS idx_msgid ON " + SQL_DB_TABLE_MESSAGES + "(msgid);"
            + "CREATE INDEX IF NOT EXISTS idx_owner ON " + SQL_DB_TABLE_MESSAGES + "(owner);"
            + "CREATE INDEX IF NOT EXISTS idx_type ON " + SQL_DB_TABLE_MESSAGES + "(type);"
            + "CREATE INDEX IF NOT EXISTS idx_sent ON " + SQL_DB_TABLE_MESSAGES + "(sent);";
    
    //v:1->2
    public final static String SQL_DB_CLEANUP = "ALTER TABLE " + SQL_DB_TABLE_MESSAGES + " ADD status VARCHAR(32);"
            + "CREATE INDEX IF NOT EXISTS idx_status ON " + SQL_DB_TABLE_MESSAGES + "(status);";
    
    /**
     * New messages from others start in this state. queryUnreadCountByUser counts rows in this
     * state and readUnreadByUser clears it.
     */
    public final static String STATUS_UNREAD = "UNREAD";
    /**
     * Read is the empty string, so read rows hold '' rather than NULL, and status='' selects them.
     */
    public final static String STATUS_READ = "";
    public final static String STATUS_DISCARD = "DISCARD";
    public final static String STATUS_TEMP = "TEMP";
    /**
     * Rows with this status are hidden from the list, last-content and paging queries by a
     * status<>'WITHDRAW' filter.
     */
    public final static String STATUS_WITHDRAW = "WITHDRAW";
    
    private final String LOG_TAG = Config.APP_LOG_TAG;
    private Context context;
    
    /**
     * The shared singleton and its database helper. Both are set once, from the first context
     * passed to getInstance.
     */
    private static Message instance;
    private static MagicSQLite magicSQLite;
    
    /**
     * Opened lazily by prepareDB, reopened if it has been closed, and closed in finalize.
     */
    private SQLiteDatabase database;
    
    public Message(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot both see a null instance and create two helpers. Later
     * calls ignore their context argument.
     */
    public static synchronized Message getInstance(Context context) {
        
        if (instance == null) {                 
            Log.d(Config.APP_LOG_TAG, "[Message:getInstance]To create Message...");
            instance = new Message(context);
            magicSQLite = new MagicSQLite(context, Message.SQL_DB_NAME, Message.SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_CLEANUP);
        }
        return instance;
    }

    private void prepareDB(){
        
        // Reopens through the helper when the handle is missing or closed, so each method can call
        // this before touching database.
        if(database == null || !database.isOpen()){            
            database = magicSQLite.toSet();
        }
    }
    
    // Escapes single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, O'Neil becomes O''Neil. A null value stays null and then concatenates as
        // the text null.
        return value == null ? null : value.replace("'", "''");
    }
    
    public boolean isExist(String msgId) {        
        // Matches on msgid only, across all owners; any returned row makes the result true.
        ArrayList<String> msgArray = queryContent("SELECT msgid, content FROM messages WHERE msgid='" + escapeSql(msgId) + "'");        
        return (msgArray.size() > 0) ? true : false;        
    }

    public boolean cleanMsg(String owner, String msgId) {
        boolean ret = true;
        
        prepareDB();
                
        synchronized (this) {            
            // This string is only printed. The delete below builds its own WHERE clause,
            // upper-casing owner and escaping both values to match how save stores them.
            String sqlCleanMsg = "DELETE FROM messages WHERE owner='" + owner + "' AND msgid='" + msgId + "';";
            System.out.println("sql=" + sqlCleanMsg);
            try {                
                // Removes every row for that owner and msgid. A null owner makes toUpperCase throw
                // inside the try, so the method returns false instead of propagating.
                database.delete(Message.SQL_DB_TABLE_MESSAGES, "owner='" + escapeSql(owner.toUpperCase()) + "' AND msgid='" + escapeSql(msgId) + "'", null);
            } catch (Exception e) {
                ret = false;
                Log.w(Config.APP_LOG_TAG, "[Message:cleanMsg]Got exception when cleaning message " + e.getMessage());
                e.printStackTrace();
            }
        }

        return ret;
    }
    
    public boolean cleanGroupMsg(String owner, String cateId) {

        boolean ret = true;
        
        prepareDB();
                
        synchronized (this) {            
            String sqlCleanGroupMsg = "DELETE FROM messages WHERE owner='" + owner + "' AND cateid='" + cateId + "';";
            System.out.println("sql=" + sqlCleanGroupMsg);
            try {
                database.delete(Message.SQL_DB_TABLE_MESSAGES, "owner='" + escapeSql(owner.toUpperCase()) + "' AND cateid='" + escapeSql(cateId) + "'", null);
            } catch (Exception e) {
                ret = false;
                Log.w(Config.APP_LOG_TAG, "[Message:cleanGroupMsg]Got exception when cleaning group messages " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Actually this is a cleanup message
        Helper.emitAppEvent(context, "updateInfo", "msg", "");
        
        return ret;        
    }
    
    /**
     * Owner is upper-cased to match save(), which stores owners in upper case. Each conversation
     * answers its newest row (max(sent)). Withdrawn rows are left out.
     */
    public ArrayList<HashMap<String, String>> queryLastContentByUser(String owner){        
        // Handle WITHDRAW as a special status    
        return query("SELECT *, max(sent) FROM " + SQL_DB_TABLE_MESSAGES + " WHERE owner='" + escapeSql(owner.toUpperCase()) + "' AND status<>'" + STATUS_WITHDRAW + "' GROUP BY type, cateid ORDER BY sent DESC");
    }
    
    public ArrayList<HashMap<String, String>> queryUnreadCountByUser(String owner){
        // Returns one row per type and cateid, with a count column of unread rows that query()
        // copies into each map. The other fields come from one row of the group chosen by SQLite.
        return query("SELECT *, count(*) as count FROM " + SQL_DB_TABLE_MESSAGES + " WHERE status='" + STATUS_UNREAD + "' AND owner='" + escapeSql(owner.toUpperCase()) + "' GROUP BY type, cateid ORDER BY sent DESC");
    }
    
    public void readUnreadByUser(String owner, String type, String cateid, String msgid){
        
        prepareDB();
        
        synchronized(this){
            // Filters are added only for values that are non-empty and not "*", so empty or "*"
            // acts as a wildcard. For example, type chat with cateid "*" and an empty msgid marks
            // every unread chat row of the owner as read.
            String sql = "UPDATE " + SQL_DB_TABLE_MESSAGES + " SET status='" + STATUS_READ + "' WHERE owner='" + escapeSql(owner.toUpperCase()) + "' AND status='" + STATUS_UNREAD + "' ";              
            if(!TextUtils.isEmpty(type) && !type.equals("*"))
                sql += " AND type='" + escapeSql(type) + "' ";
            
            if(!TextUtils.isEmpty(cateid) && !cateid.equals("*"))
                sql += " AND cateid='" + escapeSql(cateid) + "' ";
            
            if(!TextUtils.isEmpty(msgid) && !msgid.equals("*"))
                sql += " AND msgid='" + escapeSql(msgid) + "' ";
            
            Log.w(Config.APP_LOG_TAG, "[Message:readUnreadByUser] " + sql);
            
            // The UPDATE is run through rawQuery. The cursor is closed here, and its contents only
            // decide whether the warning is logged.
            Cursor cursor = database.rawQuery(sql, null);
            if(cursor == null || !cursor.moveToFirst())
                Log.w(Config.APP_LOG_TAG, "[Message:readUnreadByUser] query failed");
            if (cursor != null)
                cursor.close();
        }
        
        // Actually this is a read message
        Helper.emitAppEvent(context, "updateInfo", "read", type, cateid);
    }
    
    /**
     * Unlike readUnreadByUser, only empty values are skipped here, so "*" would be matched
     * literally. An empty status returns all rows that are not withdrawn, newest first by sent.
     */
    public ArrayList<HashMap<String, String>> queryByUserType(String owner, String type, String cateid, String status){

        // Handle WITHDRAW as a special status        
        String sql = "SELECT * FROM " + SQL_DB_TABLE_MESSAGES + " WHERE owner='" + escapeSql(owner.toUpperCase()) + "' AND status<>'" + STATUS_WITHDRAW + "' ";               
        if(!TextUtils.isEmpty(type))
            sql += " AND type='" + escapeSql(type) + "' ";
        
        if(!TextUtils.isEmpty(cateid))
            sql += " AND cateid='" + escapeSql(cateid) + "' ";
        
        if(!TextUtils.isEmpty(status))
            sql += " AND status='" + escapeSql(status) + "' ";
        
        sql += " ORDER BY sent DESC ";
        
        return query(sql);
    }
    
    /**
     * Pages newest first using SQLite's LIMIT offset,count: pos 20 with num 10 yields the 21st to
     * 30th rows. Each entry has the msgid|content form from queryContent.
     */
    public ArrayList<String> queryCoutentByUserType(String owner, String type, String cateid, int pos, int num){
        return queryContent("SELECT * FROM " + SQL_DB_TABLE_MESSAGES + " WHERE owner='" + escapeSql(owner.toUpperCase()) + "' AND type='" + escapeSql(type) + "' AND cateid='" + escapeSql(cateid) + "' AND status<>'" + STATUS_WITHDRAW + "' ORDER BY sent DESC limit " + pos + "," + num);
    }    
    
    public ArrayList<HashMap<String, String>> query(String sql) {
        
        ArrayList<HashMap<String, String>> msgs = new ArrayList<HashMap<String, String>>();        
        prepareDB();
        
        synchronized (this) {
            
            // An empty SQL argument falls back to every row, newest first.
            if(TextUtils.isEmpty(sql))
                sql = "SELECT * FROM " + SQL_DB_TABLE_MESSAGES + " ORDER BY sent DESC";
            
            Cursor cursor = database.rawQuery(sql, null);            
            // When moveToFirst is false there are no rows, and the list comes back empty.
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    // If any read below throws, the catch breaks out of the loop. The list then
                    // holds only the rows read before the failing one.
                    try {                        
                        HashMap<String, String> info = new HashMap<String, String>();
                        
                        info.put("msgid", cursor.getString(cursor.getColumnIndex("msgid")));
                        info.put("type", cursor.getString(cursor.getColumnIndex("type")));                        
                        info.put("cate", cursor.getString(cursor.getColumnIndex("cate")));
                        info.put("cateid", cursor.getString(cursor.getColumnIndex("cateid")));
                        info.put("sender", cursor.getString(cursor.getColumnIndex("sender")));
                        info.put("received", cursor.getString(cursor.getColumnIndex("received")));
                        info.put("sent", cursor.getString(cursor.getColumnIndex("sent")));                        
                        info.put("content", cursor.getString(cursor.getColumnIndex("content")));
                        info.put("status", cursor.getString(cursor.getColumnIndex("status")));                                                    
                        
                        // getColumnIndex gives -1 when there is no count column. With SELECT *,
                        // count(*), that column comes after all table columns, so its index is
                        // above 0 when present.
                        int count = cursor.getColumnIndex("count");
                        if(count > 0)
                            info.put("count", cursor.getString(count));                                                
                        msgs.add(info);                                              

                        cursor.moveToNext();
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            if (cursor != null)
                cursor.close();
        }        
        return msgs;
    }
    
    public ArrayList<String> queryContent(String sql) {
        
        ArrayList<String> content = new ArrayList<String>();        
        prepareDB();
        
        synchronized (this) {
                               
            if(TextUtils.isEmpty(sql))
                sql = "SELECT * FROM " + SQL_DB_TABLE_MESSAGES + " ORDER BY sent DESC";
                        
            Cursor cursor = database.rawQuery(sql, null);            
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) { 
                    try {                     
                        // Each entry joins msgid and content with a pipe, for example m1|hello.
                        // Content may itself contain pipes, so the msgid ends at the first pipe.
                        content.add(cursor.getString(cursor.getColumnIndex("msgid")) + "|" + cursor.getString(cursor.getColumnIndex("content")));
                    } catch (Exception e) {
                        Log.w(Config.APP_LOG_TAG, "[Message:queryContent]Found bad cloumn index:" + cursor.getColumnIndex("content") );
                    }
                    // Unlike query(), a failing row is logged and skipped, and this step still
                    // runs after the catch, so the loop keeps going.
                    cursor.moveToNext();
                }
            } else {
                Log.d(Config.APP_LOG_TAG, "[Message:queryContent]Found nothing");
            }
            if (cursor != null)
                cursor.close();
        }        
        return content;
    }    
    
    public void saveTemp(String owner, String msgid, String mode, String data){
                
        // A leading ~ marks a delete: ~m42 removes the row with msgid m42 for that owner.
        if(msgid.startsWith("~")){
            // To cleanup message - the msgid follows the '~'
            cleanMsg(owner, msgid.substring(1));
        } else {

            // Save as own message
            HashMap<String, String> info = new HashMap<String, String>();
            info.put("body", data);
            info.put("msgid", msgid);
            info.put("owner", owner);
            // Saved with self set to true, so the row starts as read and the event carries "self".
            // data is parsed as the JSON body.
            save(info, true );
        }
    }
        
    /**
     * Messages saved this way count as coming from others and start UNREAD.
     */
    public String save(HashMap<String, String> info) {
        return save(info, false);
    }
    
    /**
     * Maps JSON keys to columns: name goes to cate, id to cateid, type and sender stay the same,
     * and ctd goes to sent. Any missing key gets "". For example,
     * {"type":"chat","id":"g1","ctd":1234} gives type chat, cateid g1, cate "", sender "" and sent
     * "1234". On a parse error, the map holds whatever was put before the error, possibly nothing.
     */
    public HashMap<String, String> parse(String body) {
        
       HashMap<String, String> ret = new HashMap<String, String>();        
       HashMap<String, String> map = new HashMap<String, String>();
       
       map.put("type", "type");
       map.put("name", "cate");
       map.put("id", "cateid");
       map.put("sender", "sender");                    
       
       try{
            JSONObject json = new JSONObject(body);
            
            for(String k : map.keySet()){
                
                if(json.has(k))
                    ret.put(map.get(k), json.getString(k));                    
                else
                    ret.put(map.get(k), "");                    
            }
            
            // ctd is read as a long and turned back into text. A non-numeric ctd throws
            // JSONException, and sent is left out.
            ret.put("sent", json.has("ctd") ? json.getLong("ctd") + "" : "");          
       } 
       catch(JSONException e){
           Log.w(Config.APP_LOG_TAG, "[Message:parse]Got exception when parsing message " + e.getMessage()); 
        }

        return ret;
    }
    
    /**
     * Only an empty value and the exact text [] count as no operations. "[ ]" with a space still
     * returns true and is parsed in save.
     */
    public boolean isOperationMsg(String operations) {
        // For JSONArray initial check
        return !TextUtils.isEmpty(operations) && !operations.equals("[]") ? true : false ;        
    }
    
    /**
     * Returns the cateid of a newly saved message. It returns "" for an operation message or for a
     * message without a cateid.
     */
    public String save(HashMap<String, String> info, boolean self) {

        String cateid = "";
        String body = info.get("body");
        
        ContentValues values  = new ContentValues();
        values.put("content", body);            
        
        prepareDB();            
        // message data check
        String operations = info.get("operation");
            
        Log.d(Config.APP_LOG_TAG, "[Message:save] operationStr=" + operations);
        // A non-empty operation list diverts the call: no new row is written, and only withdraw
        // entries are applied.
        if (isOperationMsg(operations)) {
            
            try {

                JSONArray operArray = new JSONArray(operations);
                for(int i=0;i<operArray.length();i++){
                    JSONObject jsOper = operArray.getJSONObject(i);
                    // Entries of other types are skipped. A missing type or mid throws, and the
                    // catch then drops the remaining entries.
                    if (jsOper.getString("type").equals("withdraw")) {
                        
                        String withdrawedMsgid = jsOper.getString("mid");
                        
                        if(!TextUtils.isEmpty(withdrawedMsgid)) {
                                                  
                            synchronized(this){
                                // The matched rows get this body as content and the read status.
                                // values is reused, so later withdraw entries in the same array
                                // write the same content.
                                values.put("status", STATUS_READ);                            
                                
                                // Updates every row with that msgid, whatever its owner. The event
                                // fires even when no row matched.
                                database.updateWithOnConflict(SQL_DB_TABLE_MESSAGES, values, "msgid = ?", new String[] {withdrawedMsgid}, SQLiteDatabase.CONFLICT_IGNORE);
                                
                                Helper.emitAppEvent(context, "updateInfo", "msg", withdrawedMsgid + "|" + body, self ? "self" : "");
                            }  
                        } else {
                            Log.w(Config.APP_LOG_TAG, "[Message:withdraw] NOTHING");
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(Config.APP_LOG_TAG, "[Message:operation]Got exception when operating message " + e.getMessage());
            }
            
        } else {
            //new message save
            Long timestamp = System.currentTimeMillis();               
            // Your own messages are stored as read; messages from others are stored as unread.
            values.put("status", self ? STATUS_READ : STATUS_UNREAD);
            
            HashMap<String, String> msg = parse(body);            
            // Copies type, cate, cateid, sender and sent from the body; sent is replaced below.
            for(String k : msg.keySet())
                values.put(k, msg.get(k));            
            
            // Upper-cased so that the owner filters elsewhere, which also upper-case, will match.
            // A missing owner throws NullPointerException here, outside any try.
            values.put("owner", info.get("owner").toUpperCase());
            values.put("msgid", info.get("msgid"));                   
            values.put("received", timestamp);

            // sent falls back to the arrival time when the body has no ctd or ctd does not parse
            // as a base-10 long. Otherwise, for example, "1234" is stored as 1234.
            if(TextUtils.isEmpty(msg.get("sent"))){
                values.put("sent", timestamp);
            } else {               
                try{                
                    values.put("sent", Long.parseLong(msg.get("sent"), 10));
                }
                catch(Exception e){
                    Log.w(Config.APP_LOG_TAG, "[Message:save] parseLong 'sent' failed, " + msg.get("sent"));
                    values.put("sent", timestamp);                    
                }
            }
            
            cateid = values.getAsString("cateid");
            if(TextUtils.isEmpty(cateid))
                cateid = "";            

            synchronized(this){
                try{

                    // Delete-then-insert replaces an existing row with the same msgid and owner.
                    // count is the number of rows removed.
                    int count = database.delete(SQL_DB_TABLE_MESSAGES, "msgid='" + escapeSql(values.getAsString("msgid")) + "' AND owner='" + escapeSql(values.getAsString("owner")) + "'", null);
                    database.insert(SQL_DB_TABLE_MESSAGES, null, values);

                    Log.w(Config.APP_LOG_TAG, "[Message:save]deletedCount = " + count);
                    // Only a message not seen before is announced. Saving the same msgid again
                    // replaces the row without an event.
                    if(count == 0){ // Actually this is a new message
                        
                        Helper.emitAppEvent(context, "updateInfo", "msg", info.get("msgid") + "|" + body, self ? "self" : "");
                    }

                } 
                catch(Exception e){
                    Log.w(Config.APP_LOG_TAG, "[Message:save]Got exception when insert message " + e.getMessage());
                }
            }
        }
 
        return cateid;
    }
    
    /**
     * Closes the open handle when this object is collected. Errors while closing are only logged.
     */
    @Override
    public void finalize(){
                
        Log.d(Config.APP_LOG_TAG, "[Message:finalize] Message Instance");
        
        try {
            if(database != null && database.isOpen())
                database.close();                       
        } catch (Exception e) {
            Log.w(Config.APP_LOG_TAG, "[Message:finalize]Got exception when finalizing message " + e.getMessage());
        }
    }
}
