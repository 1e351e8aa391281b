package com.evmelin.android.edu.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Notifier;

import java.util.HashMap;
import java.util.Hashtable;

import net.fennono.android.utils.MagicContext;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Background push service
 * 1. Register the push engines
 * 2. Wait for register (add/del accounts)
 * 3. Wait and receive messages in the receiver, forward with broadcast
 * 4. Notify to activities to display user-facing notice content
 */
public class PushService extends Service{
	/**
	 * The lock is static, so every PushService instance shares one duplicate check.
	 */
	private final String LOG_TAG = Config.APP_LOG_TAG;

	private PushReceiver pushReceiver = null;			// Receiver to register from notifyService
	private EduPush push = null;						// Main push control instance
	private MagicContext magicContext = null;			// Android context wrapper
	private Notifier notifier = null;					// Notifier handler
	
	private boolean isEngineLoaded = false;
	/**
	 * Message ids already seen are kept as keys; the values are always empty strings.
	 */
	private Hashtable<String, String> pushUIDTable = new Hashtable<String, String>();
	private static final Object saveMsgLock = new Object(); // for thread safe

	// the size of max entry of message table
	private static final int RULE_MAX_TABLE_SIZE = 256;
	
	// Return value check if the messageId is duplicated
	private boolean isDuplicatedMessage(String messageId, boolean saveToMemory){
		// Check in memory and in the message store
		synchronized (saveMsgLock) {
			// The memory check and the insert share one lock. Two worker threads with the same id
			// cannot both pass, even before saveMessage has stored the first one.
			if (this.pushUIDTable.containsKey(messageId)){
				Log.v(LOG_TAG, "Duplicated message id in mem!");
				return true;
			} else {
				boolean rval = push.existMessage(messageId);
				if (rval){
					Log.v(LOG_TAG, "Duplicated message id in db!");
					return true;
				}
				else if(saveToMemory){
					Log.v(LOG_TAG, "Unique message id:" + messageId);
					// At 256 entries the whole table is cleared before the new id goes in, so it
					// holds 1 to 256 ids.
					if (pushUIDTable.size() >= RULE_MAX_TABLE_SIZE)
						pushUIDTable.clear();
					pushUIDTable.put(messageId, "");
				}
			}
			return false;
		}
	}
	
	// Broadcast push event, and determine by action whether it's dummy or not
	//   true.action==null: it's a dummy push. to be notified in notification bar
	//   false.action!=null: it's system push or someone to notify. send intent out
	private void broadcast(String action, int msgIndex, String messageId, String content, String targetApp, String entity){
		// A non-null action becomes an intent with the four extras, broadcast app-wide. A null
		// action raises a local notification instead.
		if (action != null){
			Intent intent = new Intent(action);
	
			Bundle data = new Bundle();
			data.putString(Push.BUNDLE_FROM_NOTIFI_MSG_KEY, content);
			data.putString(Push.BUNDLE_FROM_NOTIFI_PKG_KEY, targetApp);
			data.putString(Push.BUNDLE_FROM_NOTIFI_ENT_KEY, entity);
			data.putString(Push.BUNDLE_FROM_NOTIFI_MID_KEY, messageId);
			intent.putExtras(data);
			Log.d(LOG_TAG, "To broadcast " + action);
			getApplicationContext().sendBroadcast(intent);
		}else{
			String edu_app_id = Config.PILOT_TAGNAME.toLowerCase();
			// Nothing is shown while this app's main activity is on top.
			if (magicContext.isActivityTop("com.evmelin.android.edu." + edu_app_id)) {	
				Log.d(Config.APP_LOG_TAG, "Main Activity is running, silence please.");
			} else{
				// The notice counts as real only if neither the service nor this content is a
				// dummy.
				boolean isRealMessage = !push.isDummyService();
				if (isRealMessage)
					isRealMessage = !push.isDummyMessage(content);
				notifier.notifyMessage(msgIndex, messageId, content, targetApp, entity, isRealMessage, isRealMessage, true);
			}
		}
	}
	
	// Entry Point of service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {    
		// The null check registers the receiver once, however many start commands arrive.
		if (pushReceiver == null){
			pushReceiver = new PushReceiver();
	        IntentFilter iFilter = new IntentFilter();
	        iFilter.addAction(Push.APP_PUSH_RECEIVER);
	        // The receiver is registered with a permission, so only senders holding
	        // Push.APP_PUSH_PERMISSION reach it. The priority only affects ordered broadcasts.
	        iFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);				// set the highest level
	        Log.d(LOG_TAG, "Push Receiver is registered");
	        registerReceiver(pushReceiver, iFilter, Push.APP_PUSH_PERMISSION, null);
		}
		
		// Notify fore service if supported
		if (push.isForeService()){
			notifier.notifyFore("");
		}
		
		// Re register for engine if needed
		if (!isEngineLoaded){
			push.registerEngine(this.getApplicationContext());
			isEngineLoaded = true;				// Protect multi-start
		}
		
		super.onStartCommand(intent, flags, startId);	// Must call super
		
		// sticky: always on, view as start state 
	    return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		// onStartCommand and the receiver use these fields, so they must be set here, before any
		// start command.
		Context ctx = getApplicationContext();
	    
	    // Instance push
	    this.push 	= new EduPush(ctx);
	    this.magicContext = new MagicContext(ctx);
	    // Multi-process mode lets other processes of the app read the same preferences.
	    this.magicContext.appStorage(Push.APP_PREFERENCES, Context.MODE_MULTI_PROCESS);
	    this.notifier = new Notifier(ctx, this);
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel all fore notifications 
		notifier.clearUp();
		this.unregisterReceiver(pushReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// This is a started-only service, and binding is not supported.
		return null;
	}
	
	// Inner class Receiver
	//  Works include register, change alias/ID, arrive msg, target
	public class PushReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// This runs on the main thread, so engine calls that may block are moved onto new
			// threads.
			final String name = push.getCurrentUser();
			
			// Update the fore progress if logged in
			Log.d(LOG_TAG, "current name:" + name + ", fore=" + push.isForeService()); 
			if (push.isForeService()){
				if(TextUtils.isEmpty(name)){
					notifier.notifyFore("");						// Active but no users
				} else {
					String realName = push.getCurrentNickname();    // Allow set U/P instead of real name
					notifier.notifyFore(TextUtils.isEmpty(realName) ? name : realName);	
				}
			}
			
			// Parse the content of bundle
			final Bundle bundle = intent.getExtras();
			final String pushEngine = bundle.getString(Push.BUNDLE_FROM_PUSH_ENG_KEY);
			
			// NOTE: always overwrite the previous token
			//       do initiative when we received the engine token
			if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_UID_KEY)){
				Log.d(LOG_TAG, "[PushReceiver:UID]Bind response receiver");
				// The stored token is the engine name followed by the UID. For example, engine "E"
				// and UID "123" give "E123".
				final String pushToken = pushEngine + bundle.getString(Push.BUNDLE_FROM_PUSH_UID_KEY);
				new Thread(){
					public void run(){
						push.bindEngine(pushEngine, pushToken);
						push.registerPush(pushEngine, pushToken);
					}
				}.start();
			}			
			
			// Check any alias name comming
			else if(bundle.containsKey(Push.BUNDLE_FROM_PUSH_ALIAS_KEY)){
				Log.d(LOG_TAG, "[PushReceiver:ALIAS]Change alias");
				push.changeAlias(bundle.getString(Push.BUNDLE_FROM_PUSH_ALIAS_KEY, ""));
			}
			
			// Check the engines and start them up again
			else if(bundle.containsKey(Push.BUNDLE_FROM_PUSH_CHECK_KEY)){
				Log.d(LOG_TAG, "[PushReceiver:CHECK]Check engines receiver");
				push.registerEngine(getApplicationContext());
			}
			
			// Check any register comming
			//  Re-register all bound engines into the server
			else if(bundle.containsKey(Push.BUNDLE_FROM_PUSH_REG_KEY)){
				String uname = bundle.getString(Push.BUNDLE_FROM_PUSH_REG_KEY, "");
				Log.d(LOG_TAG, "[PushReceiver:REG]Re-register receiver for " + uname);

				// Add for re register into server
				if (!TextUtils.isEmpty(uname)) {
					HashMap<String, String> engineMap = push.getEngineMap();
					for (String engine : engineMap.keySet()){
						final String pushToken = engineMap.get(engine);
						// The loop variable is copied into a final local so the anonymous thread
						// can capture it.
						final String regEngine = engine;
						new Thread(){
							public void run(){
								push.registerPush(regEngine, pushToken);
							}
						}.start();
					}
				}
			}

			// Check any delete comming
			else if(bundle.containsKey(Push.BUNDLE_FROM_PUSH_DEL_KEY)){
				String uname = bundle.getString(Push.BUNDLE_FROM_PUSH_DEL_KEY);
				if (uname != null){
					Log.d(LOG_TAG, "[PushReceiver:DEL]Remove account receiver");
					push.unregisterPush(uname);
		
					// Free fore service
					if (push.isForeService())
						notifier.notifyFore(null);
				}
			}
			
			// Turning on/off Fore service is dynamic, also force it
			else if(bundle.containsKey(Push.BUNDLE_FROM_PUSH_FORE_KEY)){
				// A missing value counts as "ON". Any other value, including lowercase "on", turns
				// the fore service off.
				String onoff = bundle.getString(Push.BUNDLE_FROM_PUSH_FORE_KEY, "ON");
				notifier.enfore(onoff.equals("ON") ? true : false);
				Log.d(LOG_TAG, "[PushReceiver:FORE]change fore status : " + onoff);				
			}
			
			// Clean up all notifications
			else if(bundle.containsKey(Push.BUNDLE_FROM_PUSH_CLEAN_KEY)){
				new Thread(){
					public void run(){
						notifier.clear();						
					}
				}.start();
			}
			
			// Makeup message action
			else if(bundle.containsKey(Push.BUNDLE_FROM_PUSH_MAKEUP_KEY)){
				// Makeup runs only while a user is logged in.
				if(!TextUtils.isEmpty(name))
					new Thread(){
						public void run(){
							push.makeup();
						}
					}.start();
			}
			
			// Check any notify messages
			//  Msg STRING_MSG = MessageId:To/Node@App
			//        STRING_ENGINE = the engine name
			//        STRING_PAYLOAD = the content (optional)
			else if(bundle.containsKey(Push.BUNDLE_FROM_PUSH_MSG_KEY)){
				Log.d(LOG_TAG, "[PushReceiver:MSG]Message receiver");
				String msgContent = bundle.getString(Push.BUNDLE_FROM_PUSH_MSG_KEY);
		
				// Check current user logged in, msg = MessageId:To/Node@App
				if (TextUtils.isEmpty(name)){
					Log.d(LOG_TAG, "[PushReceiver:MSG]Current user not logged in, IGNORE!");
					return;
				}
				
				final int msgSerial;
				final String msgId, toApp;
				final boolean isCurrentApp;
				if ( msgContent.indexOf(Push.APP_PUSH_MSGID_TARGET_SPLITER) != -1 ){
					// A limit of -1 keeps trailing empty fields, so index 1 exists once the
					// separator is present. Fields after index 1 are ignored.
					String[] msgPack = msgContent.split(Push.APP_PUSH_MSGID_TARGET_SPLITER, -1);
					msgId = msgPack[0];
					
					// Parse the serial from msgId
					int minStartIndex = 4;						// the minimum start index of the serial
					// The serial is the last 8 characters, but never starting before index 4. A
					// 20-character id parses chars 12 to 19; a 10-character id parses chars 4 to
					// 9.
					int endIndex = Math.max(minStartIndex, msgId.length() - 8);
					int rval;
					try{
					    String sDigi = msgId.substring(endIndex);			// take the last 8 digi
					    rval = Integer.parseInt(sDigi, 10);
					}catch(Exception e){
						// A non-numeric tail, or an id shorter than 4 characters (substring
						// throws), gives serial 0.
						rval = 0;
					}
					msgSerial = rval;

					// filter app prefix if specified, else use "*" to pass by
					toApp = msgPack[1];
					// "*" accepts the message for any app. Otherwise the target package must be
					// installed.
					isCurrentApp = toApp.equals("*") ? true : magicContext.isAppInstalled(toApp);
				}
				else{
					Log.d(LOG_TAG, "[PushReceiver:MSG]Illegal message format! " + msgContent);
					return;	
				}
				
				// Determine to drop the non-target message
				if (!isCurrentApp){ 
						Log.d(LOG_TAG, "[PushReceiver:MSG]Not found toApp");
						Log.d(LOG_TAG, "[PushReceiver:MSG]the message is passed by");
						return;	
				}
				
				// Process the message in a worker thread,
				//   duplicated messages are filtered there
				new Thread(){
					public void run(){
						// Retrieve message content (pull)
						//    Get content if specified, and if the content is empty
						//    pull the content from push engine retrieve
						String payload = null;
						if (bundle.containsKey(Push.BUNDLE_FROM_PUSH_PAYLOAD_KEY)){
							payload = bundle.getString(Push.BUNDLE_FROM_PUSH_PAYLOAD_KEY);
						}
						// If no payload came with the intent, it is pulled from the engine. That
						// may block, which is one reason for the worker thread.
						if (TextUtils.isEmpty(payload)){
							payload = push.retrievePush(pushEngine, msgId);
						}
						
						// Build unpacking
						boolean outNotifyMessage = false;
						HashMap<String, String> msgParams = new HashMap<String, String>();
						if (TextUtils.isEmpty(payload)){
							Log.d(LOG_TAG, "[PushReceiver:MSG]content is empty");
						} else{		// Parse the JSON content
							try {
								JSONObject jsonData = new JSONObject(payload);
								// Every key is pre-seeded, so the get() and equals("") calls below
								// never see null for these names. JSON fields outside this set are
								// ignored.
								msgParams.put("owner", 		name);
								msgParams.put("msgid", 		msgId);
								msgParams.put("target", 	"");
								msgParams.put("title", 		"");
								msgParams.put("body", 		"");
								msgParams.put("receiver", 	"");
								msgParams.put("launcher", 	"");
								msgParams.put("sender", 	"");
								msgParams.put("ctd", 		"");
								msgParams.put("operation", 	"");
								
								// fill params from the json data
								for (String key : msgParams.keySet()){
									if (!jsonData.isNull(key)){
										msgParams.put(key, jsonData.getString(key));
									}
								}
								
								// Check specified user, ignore the message if it is another one
								if (jsonData.has("usr") && (!jsonData.getString("usr").equalsIgnoreCase(name) )){
									Log.d(LOG_TAG, "[PushReceiver:MSG]message is NOT to me");
									return;
								}
								
								// If title && body not found, the message is invalid, return
								if (!( jsonData.has("body") && jsonData.has("title") )){
									return;
								}
								
								// Force save, and check if the msg is duplicated
								if (!isDuplicatedMessage(msgId, true)){
									outNotifyMessage = !push.isSilentMessage(msgParams);

									// Record and save only in unique msgid
							    	push.saveMessage(msgParams);
								} else {		// Duplicated message
									// Protect the silent but not stored
									if (push.isSilentMessage(msgParams)){
										push.saveMessage(msgParams);
									}
									outNotifyMessage = false;
								}
							} catch (JSONException e) {
								Log.d(LOG_TAG, "[PushReceiver:MSG]parse message to json failed");
								e.printStackTrace();
							}
						}
						
						// Check the sender
				    	if (outNotifyMessage){
					    	String sender = msgParams.get("sender");
				    		if (!TextUtils.isEmpty(sender)){
				    			// Check if the same to myself, if true reflect no further
				    			boolean isMyself = push.isMyself(sender);
				    			if (isMyself){
				    				Log.d(LOG_TAG, "sender is myself");
				    				// Clearing the target sends the message down the dummy branch
				    				// below, so nothing is forwarded.
				    				msgParams.put("target", "");
				    			}
				    		}
				    	}
						
						// Forward to receiver if specified, to remote app receiver or local app (with launcher)
						if (outNotifyMessage){
							// One message can fire both the receiver broadcast and the launcher
							// notification.
							if ( !msgParams.get("target").equals("") ){
						    	// Specified
								if ( !msgParams.get("receiver").equals("") ){
									broadcast(msgParams.get("receiver"), msgSerial, msgId, msgParams.get("body"), msgParams.get("target"), msgParams.get("launcher"));
								}
								
					    		// Local with launcher = targetApp:entity
					    		if ( !msgParams.get("launcher").equals("") ){
					    			String[] relations = msgParams.get("launcher").split(":");
					    			// The launcher must be exactly "targetApp:entity". A value
					    			// with no colon or with extra colons is skipped.
					    			if (relations.length == 2){
					    				// Pass an empty action
						    			broadcast(null, msgSerial, msgId, msgParams.get("body"), relations[0], relations[1]);
					    			}
					    		}
							}else{		// Dummy message
								Log.d(LOG_TAG, "[PushReceiver:MSG]not found target, dummy message");
							}
						}
					}
		    	}.start();
			}
		}
	}
}
