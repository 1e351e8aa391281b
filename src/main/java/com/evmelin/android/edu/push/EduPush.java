/*
 * Fills in Push's account hooks from Authentication, so the makeup loop and registration get a
 * real username and token, and stores incoming messages through Message. Saving a message also
 * keeps Group data in step: a group the current user has no record of triggers a group update,
 * while a known one only emits update info. Dummy detection reads the message's group status for
 * the current user.
 */
package com.evmelin.android.edu.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.data.Group;
import com.evmelin.android.edu.data.Message;

import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;

public class EduPush extends Push implements IMessage {
    public static final String APP_LOG_TAG = Config.APP_LOG_TAG;

    private Context context;
    private MagicContext magicContext;
    private MagicSQLite magicSQLite;

    private Authentication auth;
    private Message dataMessager;
    private Group dataGroup;

    public EduPush(Context context) {
        super(context);
        this.context = context;
        magicContext = new MagicContext(context.getApplicationContext());
        magicContext.appStorage(APP_PREFERENCES, Context.MODE_MULTI_PROCESS);
        auth = Authentication.getInstance(context);

        dataMessager = Message.getInstance(context);
        dataGroup = Group.getInstance(context);
    }

    @Override
    public boolean existMessage(String msgId) {
        return dataMessager.isExist(msgId);
    }

    @Override
    public void saveMessage(HashMap<String, String> data) {
        // A missing sender becomes an empty string, because isMyself calls equals on it and would
        // fail on null.
        String sender = (data.containsKey("sender")) ? data.get("sender") : "";
        // save returns the id of the message's group, which is then checked against the current
        // user's groups.
        String groupId = dataMessager.save(data, this.isMyself(sender));

        String username = auth.getName();
        Log.d(APP_LOG_TAG, "[EduPush:saveMessage] group is " + groupId);
        // No stored group for this user means the group data is refreshed through update with the
        // current credentials and config.
        if (dataGroup.get(username, groupId) == null) {
            Log.d(APP_LOG_TAG, "[EduPush:saveMessage] to update group");
            dataGroup.update(auth, appConfig);
        } else {
            dataGroup.emitUpdateInfo();
        }

    }

    @Override
    public boolean isSilentMessage(HashMap<String, String> data) {
        // Passes null when the data has no operation entry.
        return dataMessager.isOperationMsg(data.get("operation"));
    }

    @Override
    public boolean isDummyMessage(String msgId) {
        String cateid = dataMessager.parse(msgId).get("cateid");
        String att = dataGroup.getStatus(auth.getName(), cateid);
        boolean dummy = false;

        if (!TextUtils.isEmpty(att)) {
            att = "|" + att + "|";
            // A message is dummy when the status contains Q; an empty or missing status never
            // counts.
            dummy = (att.indexOf("Q") != -1);
        }
        Log.d(APP_LOG_TAG, "[EduPush:isDummyMessage]" + cateid + ", " + att + ", " + dummy);
        return dummy;
    }

    @Override
    public void cleanMessage(String msgId) {

    }

    @Override
    public String getUsername() {
        return auth.getName();
    }

    @Override
    public String getToken() {
        return auth.getToken();
    }

    @Override
    public String getCurrentNickname() {
        return auth.getNickname();
    }

}
