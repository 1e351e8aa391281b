/*
 * Performs the login step: it opens a socket to the gateway and port that ConnectionState stored
 * on the shared SocketPushTask and sends a LoginMessage. On result 0 it moves the task to
 * DataState and logs the login time and byte counts. Unlike the connect and auth steps, it leaves
 * the socket open by storing it on the task, because DataState reads its packets from that same
 * socket.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.LoginMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.io.IOException;
import java.net.UnknownHostException;

public class LoginState implements IPushState {

	private SocketPushTask mSocketPushTask;
	
	private PreferenceUtil mPref;
	private EventRecord loginRecord;
	
	
	public LoginState(SocketPushTask socketTask){
		mSocketPushTask = socketTask;
		mPref = mSocketPushTask.getPrefUtil();
		loginRecord = new EventRecord();
	}
	
	@Override
	public int request() {
		LogUtil.info("PushTask.LoginState");
		loginRecord.setName(String.valueOf(5));
		long startTime = System.nanoTime();
        try {
        	mSocketPushTask.setSocketMgr(new SocketManager(mSocketPushTask.getGateway(), mSocketPushTask.getGatewayPort(), mSocketPushTask.getSinaPushService()));
            String gateWay_ID = mPref.getGateWay_ID();
            LoginMessage loginMsg = new LoginMessage(
                    gateWay_ID,
                    Integer.parseInt(mPref.getAppid()),
                    mPref.getAid(),
                    0);
            LogUtil.debug("socket->send: " + loginMsg);
            BinMessage binMessage = loginMsg.getBinMessage();
            loginRecord.setUpdata(binMessage.getSize());
            BinMessage response = mSocketPushTask.getSocketMgr().sendMessageWithResponse(binMessage);
            loginRecord.setDowndata(response.getSize());
            Packet packet = BinMessageParser.parse(response);
            LogUtil.debug("socket->recv: " + packet);
            int result = ((LoginPacket) packet).getResult();
            if( result == 0){
                mSocketPushTask.setState(mSocketPushTask.getDataState());
                long endTime = System.nanoTime();
                // The record is timed from before the socket opened, so the logged milliseconds
                // cover connecting as well as the login exchange.
                loginRecord.setTime((endTime-startTime)/(1000*1000));
                mSocketPushTask.getLogMgr()
                	.writeLog(loginRecord.getName(), mPref.getAid(),NetworkState.netStatus.toString(),String.valueOf(loginRecord.getTime()),String.valueOf(loginRecord.getUpdata()),String.valueOf(loginRecord.getDowndata()));
                return 0;
            } else {
                // A nonzero result sends the task back to the connection state instead of
                // repeating login, and returns 33.
                mSocketPushTask.setState(mSocketPushTask.getConnectionState());
                return 33;
            }
        }catch (UnknownHostException e) {
        	mSocketPushTask.getLogMgr().writeIOExLog(e,"LoginState");
            mSocketPushTask.setState(mSocketPushTask.getConnectionState());
            return 49;
        } catch (PushParseException e) {
            LogUtil.error("LoginState: msg purse Error");
            mSocketPushTask.getLogMgr().writeLog(String.valueOf(14),LoginState.class.getName(),"request",e.getMessage());
            mSocketPushTask.setState(mSocketPushTask.getConnectionState());
            return 48;
		} catch (IOException e) {
			mSocketPushTask.getLogMgr().writeIOExLog(e,"LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return 48;
		}
	}

}
