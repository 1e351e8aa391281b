/*
 * Performs the authentication step of the push connection sequence. It opens a short-lived socket
 * to the auth server and port that ConnectionState stored on the shared SocketPushTask, and sends
 * one AuthMessage built from preference values. The parsed reply goes to the task's
 * dealAuthResult, whose return value becomes this state's result. A parse error, a reply of
 * another packet type or an IO error moves the task back to the connection state and returns 48.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.AuthMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

public class AuthState implements IPushState  {
	
	private SocketPushTask mSocketTask;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	
	public AuthState(SocketPushTask socketTask){
		mSocketTask = socketTask;
		mPref = mSocketTask.getPrefUtil();
		mLogMgr = mSocketTask.getLogMgr();
	}
	
	@Override
	public int request() {
		LogUtil.info("PushTask.AuthState");
        SocketManager socketMgr = null;
        try {
            socketMgr = new SocketManager(mSocketTask.getAuthServer(), mSocketTask.getAuthPort(), mSocketTask.getSinaPushService());

            AuthMessage authMsg = new AuthMessage(mPref.getAid(),
                    mPref.getGdid(), mPref.getClient_ua(), "", Integer.parseInt(mPref.getAppid()), "", 1, 0);

            BinMessage response = socketMgr.sendMessageWithResponse(authMsg.getBinMessage());
            LogUtil.debug("socket->send: " + authMsg);
            
            // Closing as soon as the reply arrives, before parsing, releases the socket even if
            // parsing then fails. The finally block closes it again for the paths where sending
            // threw first.
            socketMgr.shutDownConnection();
            Packet packet = BinMessageParser.parse(response);
            LogUtil.debug("socket->recv: " + packet);
            // This cast assumes the reply is an AuthPacket. Any other packet type is taken as a
            // reply that does not parse.
            return mSocketTask.dealAuthResult((AuthPacket)packet);
        } catch (PushParseException | ClassCastException e) {
            LogUtil.error("AuthState: msg purse Error");
            mLogMgr.writeLog(String.valueOf(14),AuthState.class.getName(),"request",e.getMessage());
            // Falling back to the connection state makes the task's next request start over from
            // the connect server instead of repeating authentication.
            mSocketTask.setState(mSocketTask.getConnectionState());
            return 48;
        } catch (IOException e) {
        	mLogMgr.writeIOExLog(e, "AuthState");
            mSocketTask.setState(mSocketTask.getConnectionState());
            return 48;
        } finally {
            if(socketMgr != null)
                socketMgr.shutDownConnection();
        }
	}
}
