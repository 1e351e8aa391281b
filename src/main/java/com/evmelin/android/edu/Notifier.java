/*
 * Builds and posts the app's notifications for a running Service: one persistent foreground
 * notification naming the current user, and separate message notifications whose title and body
 * are parsed from the message text. notifyFore creates the foreground builder the first time it
 * runs and calls startForeground. Later calls reuse that builder and repost only when the text
 * changes. notifyMessage posts a tappable notification, limits how often sound and vibration play,
 * and sets the launcher badge through setHuaweiBadge. clear and clearUp cancel everything and
 * reset the badge to 0, while enfore(false) drops the builder so the next notifyFore starts the
 * foreground notification again.
 */
package com.evmelin.android.edu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.push.Push;

public class Notifier {

    private Context context;
    private Service service;

    /**
     * A null value means the foreground notification has not been started, or was stopped by
     * enfore(false). notifyFore uses this null both to build a fresh builder and to choose
     * startForeground over notify.
     */
    private NotificationCompat.Builder foreNotificationBuilder;
    private NotificationManager notificationManager;

    private final int ICON_MESSAGE;
    private final int ICON_SERVICE;

    /**
     * IDX_SERVICE_ID is the id of the foreground notification. IDX_MESSAGE_ID replaces the
     * caller's id when showLatest is set, so each new message overwrites the previous one.
     */
    private final int IDX_SERVICE_ID;
    private final int IDX_MESSAGE_ID;
    /**
     * Minimum gap in milliseconds (8000) between message notifications that may play sound or
     * vibrate.
     */
    private final long INTERVAL_SOUND;
    /**
     * Text last reposted by the update path of notifyFore, used to skip reposting identical
     * content.
     */
    private String foreNotificationContent = "";

    /**
     * Time of the last notification that passed the sound window. Starting at 0 lets the first
     * message ring.
     */
    private long lastSound = 0;
    private int lastMsgId = -1;
    /**
     * Set to false after the first failed badge call, so later calls return at once without
     * retrying.
     */
    private boolean supportHuaweiBadge=true;

    public Notifier(Context context, Service service) {
        this.ICON_MESSAGE = R.drawable.ic_message;
        this.ICON_SERVICE = R.drawable.ic_message;

        this.IDX_SERVICE_ID = 6579;
        this.IDX_MESSAGE_ID = 6589;
        this.INTERVAL_SOUND = 8000;

        this.context = context;
        this.service = service;

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * Sets the launcher badge count to v by calling "change_badge" on the launcher settings
     * content provider. The call passes this app's package (a fixed prefix plus the lowercased
     * Config.PILOT_TAGNAME), its launch activity and the count. Any exception, for example when
     * the provider is absent, disables badge calls for the lifetime of this Notifier.
     */
    public void setHuaweiBadge(int v)
    {
    	Log.d(Config.APP_LOG_TAG,"[Notifier:setHuaweiBadge] supportHuaweiBadge="+this.supportHuaweiBadge);
    	if (!this.supportHuaweiBadge) return;
    	try {
	    	Bundle localBundle = new Bundle();
	        localBundle.putString("package", "com.evmelin.android.edu." + Config.PILOT_TAGNAME.toLowerCase());
	        localBundle.putString("class", "com.evmelin.android.edu.WelcomeActivity");
	        localBundle.putInt("badgenumber", v);
	        this.context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, localBundle);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		this.supportHuaweiBadge=false;
    	}
    }

    /**
     * Cancels every notification, leaves the foreground state and removes its notification, then
     * resets the badge to 0. foreNotificationBuilder stays set, so a following notifyFore goes
     * through the update path instead of calling startForeground.
     */
    public void clearUp() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
            service.stopForeground(true);
        }
        setHuaweiBadge(0);
    }

    /**
     * Same as clearUp, except that the service keeps its foreground state.
     */
    public void clear() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        setHuaweiBadge(0);
    }

    /**
     * With true, only Push.hello is called. With false, the service leaves the foreground and the
     * builder is nulled, but only if a foreground notification was started, so the next notifyFore
     * recreates the channel and calls startForeground.
     */
    public void enfore(boolean onlyEnabled) {
        if (onlyEnabled) {
            Push.hello(this.context);
        } else {
            if (foreNotificationBuilder != null) {
                service.stopForeground(true);
                foreNotificationBuilder = null;
            }
        }
    }

    public void notifyFore(String userName) {
        // True on the first call, or after enfore(false) has reset the builder.
        boolean isFire = (this.foreNotificationBuilder == null);

        Intent intent = new Intent(this.context, MainActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("B_N_FORE", "TRUE");

        intent.putExtras(bundle);
        // SINGLE_TOP and CLEAR_TOP reuse a running MainActivity instead of stacking a new one. The
        // B_N_FORE extra marks that the tap came from the foreground notification.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same PendingIntent
        // and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String appName = this.context.getString(R.string.app_name);
        String packageName = ActivityResource.class.getPackage().getName() + ".foreservice";

        if (isFire) {
            // Channels exist only from API 26 on. This one has low importance and no lights,
            // vibration or badge, so the persistent notification stays quiet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(packageName, this.context.getString(R.string.app_shortname), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(this.context.getString(R.string.app_name));
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
                foreNotificationBuilder = new NotificationCompat.Builder(this.context, packageName);
                foreNotificationBuilder.setBadgeIconType(Notification.BADGE_ICON_SMALL);
            } else {
                foreNotificationBuilder = new NotificationCompat.Builder(this.context);
            }

            foreNotificationBuilder.setContentTitle(appName)
                    .setSmallIcon(ICON_SERVICE)
                    .setWhen(System.currentTimeMillis());
        }

        // An empty or null userName shows the "log in first" text; otherwise the current-user
        // prefix is followed by the name, so "alice" gives that prefix plus alice.
        String contentText = "";
        if (TextUtils.isEmpty(userName)) {
            contentText = this.context.getString(R.string.notifi_login_first);
        } else {
            contentText = this.context.getString(R.string.notifi_current_user) + userName;
        }

        foreNotificationBuilder.setContentText(contentText)
                .setContentIntent(pendingIntent);

        Notification notification = foreNotificationBuilder.build();

        // The first call posts through startForeground under IDX_SERVICE_ID. Later calls repost
        // only when the text differs, ignoring case, from the last reposted text; "Bob" after
        // "bob" is skipped.
        if (isFire) {
            service.startForeground(IDX_SERVICE_ID, notification);
        } else {
            if (notificationManager != null && !contentText.equalsIgnoreCase(foreNotificationContent)) {
                foreNotificationContent = contentText;
                notificationManager.notify(IDX_SERVICE_ID, notification);
            }
        }
    }

    /**
     * Posts one message notification. msg_id is also the PendingIntent request code, so distinct
     * ids keep distinct tap intents, while showLatest forces a single shared id.
     */
    public void notifyMessage(int msg_id, String remoteID, String message, String packageName, String className, boolean sound, boolean vibrate, boolean showLatest) {
        if (showLatest) {
            msg_id = IDX_MESSAGE_ID;
        }

        // An explicit launcher component is used when both names are non-null and at least one is
        // not "*". The class is appended to the package, so package "a.b" and class "Main" give
        // a.b.Main. Otherwise the intent opens MainActivity in this app.
        Intent intent;
        if (packageName != null && className != null &&
                (packageName.equals("*") == false ||
                        className.equals("*") == false)) {
            intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(packageName, packageName + "." + className));
        } else {
            intent = new Intent(this.context, MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The message is HTML-decoded to plain text, then fields are read by key with
        // Helper.getJSONString.
        String raw = Html.fromHtml(message).toString();
        String rawName = Helper.getJSONString(raw, "name");
        String rawType = Helper.getJSONString(raw, "type");
        String rawMID = Helper.getJSONString(raw, "id");

        if (TextUtils.isEmpty(rawName)) {
            rawName = this.context.getString(R.string.notifi_content_title);
        }
        // The body falls back in order: "title", then "content", then the whole decoded text, then
        // the default body string.
        String rawDesc = Helper.getJSONString(raw, "title");
        if (TextUtils.isEmpty(rawDesc)) {
            rawDesc = Helper.getJSONString(raw, "content");
        }
        if (TextUtils.isEmpty(rawDesc)) {
            rawDesc = raw;
        }
        if (TextUtils.isEmpty(rawDesc)) {
            rawDesc = this.context.getString(R.string.notifi_content_body);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The extras hand the opened activity the raw message, the remote id, and the parsed type
        // and id.
        Bundle bundle = new Bundle();
        long when = System.currentTimeMillis();
        bundle.putString("B_N_MSG", message);
        bundle.putString("B_N_MID", remoteID);
        bundle.putString("B_N_TYPE", rawType);
        bundle.putString("B_N_MSGID", rawMID);

        intent.putExtras(bundle);

        // The same msg_id reuses the PendingIntent and overwrites its extras, which is how
        // showLatest keeps one entry.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, msg_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = null;

        // On API 26 and later the channel's importance decides whether sound is allowed. A message
        // with sound uses the high-importance default channel; one without uses a separate
        // ".dummy" low-importance channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "com.evmelin.android.edu." + Config.PILOT_TAGNAME.toLowerCase() + ".default";
            String channelName = this.context.getString(R.string.notifi_priority_default);
            int channelImport = NotificationManager.IMPORTANCE_HIGH;

            // without sound, fall back to a quieter channel
            if (!sound) {
                channelID += ".dummy";
                channelName = this.context.getString(R.string.notifi_priority_low);
                channelImport = NotificationManager.IMPORTANCE_LOW;
            }
            NotificationChannel channel = new NotificationChannel(channelID, channelName, channelImport);
            channel.enableLights(true);
            channel.setShowBadge(true);
            channel.setDescription(this.context.getString(R.string.app_name));
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this.context, channelID);
            builder.setBadgeIconType(Notification.BADGE_ICON_SMALL);
            builder.setNumber(1);
        } else {
            builder = new NotificationCompat.Builder(this.context);
        }

        Notification notification = builder
                .setSmallIcon(ICON_MESSAGE)
                .setContentTitle(rawName)
                .setContentText(rawDesc)
                .setWhen(when)
                .setContentIntent(pendingIntent).build();

        // Lights are always set, and sound and vibration are added only when more than
        // INTERVAL_SOUND has passed. For messages at 0 s, 5 s and 9 s, the first rings, the second
        // is silent (5000 ≤ 8000) and the third rings (9000 > 8000). lastSound moves even when
        // both sound and vibrate are false.
        notification.defaults = Notification.DEFAULT_LIGHTS;

        Long now = System.currentTimeMillis();
        if (now - lastSound > INTERVAL_SOUND) {
            if (sound) notification.defaults |= Notification.DEFAULT_SOUND;
            if (vibrate) notification.defaults |= Notification.DEFAULT_VIBRATE;
            lastSound = now;
        }
        // AUTO_CANCEL removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        this.lastMsgId = msg_id;

        notificationManager.notify(msg_id, notification);
        // The badge is set to 1 however many messages are showing.
        this.setHuaweiBadge(1);
    }
}
