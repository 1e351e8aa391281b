/*
 * Runs the first step of the push connection sequence: it opens a socket to a connect server,
 * sends a ConnectMessage built from stored preferences and reads one reply. A ConnectPacket routes
 * the shared SocketPushTask either to AuthState, storing the auth server and port, or to
 * LoginState, storing the gateway and port. An AuthPacket is settled directly through
 * dealAuthResult. Each call fills connRecord with the bytes sent and received and, on the
 * AuthPacket path, the elapsed milliseconds for the event log.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ConnectMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

public class ConnectionState implements IPushState {
	private SocketPushTask mSocketTask;
	
	private PreferenceUtil mPref;
	
	private PushLogMgr mLogMgr;
	
	private int mRetryNum = 3;
	
	private String mDNS = "203.0.113.10";
	
	private String [] mConnDNS = {"203.0.113.10","203.0.113.10","203.0.113.10"};
	
	private EventRecord connRecord;
	
	public ConnectionState(SocketPushTask socketTask){
		mSocketTask = socketTask;
		mPref = mSocketTask.getPrefUtil();
		mLogMgr = mSocketTask.getLogMgr();
		// The retry count follows the length of mConnDNS, so with its three entries the loop below
		// makes up to three connection attempts, one per entry.
		mRetryNum = mConnDNS.length;
		connRecord = new EventRecord();
	}
	
	@Override
	public int request() {
		LogUtil.info("PushTask.ConnectionState");
		connRecord.setName("3");
        SocketManager socketMgr = null;
        long startTime = System.nanoTime();
        
        // Each attempt passes the matching mConnDNS entry to getConnectServer and stops at the
        // first socket that opens. With three entries, failures at count 0 and 1 go on to the next
        // attempt, and a failure at count 2 meets count >= mRetryNum-1 and returns 48.
        for(int count=0;count<mRetryNum;count++){
        	try {
        		mDNS = mPref.getConnectServer(mConnDNS[count]);
        		socketMgr = new SocketManager(mDNS, 4828, mSocketTask.getSinaPushService());
        		break;
        	}catch (IOException e) {
        		LogUtil.error("Conn IOException:"+e.getMessage());
        		mLogMgr.writeIOExLog(e,"ConnectionState");
        		if(count>=mRetryNum-1){
        			return 48;
        		}
        	}
        }
        
        try {
            String sGatewayID = mPref.getGateWay_ID();
            ConnectMessage connectMsg = new ConnectMessage(mPref.getAid(),
                    sGatewayID,
                    mPref.getClient_ua(),
                    Integer.parseInt(mPref.getAppid()),
                    mPref.getGsid(),
                    mPref.getUid(),
                    "", 0);
            BinMessage binMessage = connectMsg.getBinMessage();
            // The request size is recorded before the exchange and the reply size after it, so the
            // log line carries both directions.
            connRecord.setUpdata(binMessage.getSize());
            BinMessage response = socketMgr.sendMessageWithResponse(binMessage);
            LogUtil.debug("socket->send: " + connectMsg);
            
            // The connection is closed as soon as the reply is read; the next state opens its own
            // socket to the server taken from this reply.
            socketMgr.shutDownConnection();
            connRecord.setDowndata(response.getSize());
            Packet packet = BinMessageParser.parse(response);
            LogUtil.debug("socket->recv: " + packet);
            if(packet instanceof ConnectPacket) {
                int result = ((ConnectPacket)packet).getResult();
                // A nonzero result keeps the task in the connection state and returns 33; only
                // result 0 reads needAuth to choose the next state.
                if(0 == result){
                	int needAuth = ((ConnectPacket)packet).getNeedAuth();
                	if(1 == needAuth){
                		mSocketTask.setAuthServer(((ConnectPacket)packet).getServerIp());
	                    mSocketTask.setAuthPort(((ConnectPacket)packet).getServerPort());
                		mSocketTask.setState(mSocketTask.getAuthState());
	                } else if(0 == needAuth){
	                	mSocketTask.setGateway(((ConnectPacket)packet).getServerIp());
	                    mSocketTask.setGatewayPort(((ConnectPacket)packet).getServerPort());
	                    mSocketTask.setState(mSocketTask.getLoginState());
	                }
	                
	                return 0;
                } else{
                	mSocketTask.setState(mSocketTask.getConnectionState());
                	return 33;
                }
            } else if(packet instanceof AuthPacket){
            	int authResult = mSocketTask.dealAuthResult((AuthPacket)packet);
                long endTime = System.nanoTime();
                // nanoTime differences are divided by 1,000,000 to get milliseconds, e.g.
                // 250,000,000 ns becomes 250 ms.
                connRecord.setTime((endTime - startTime)/(1000 * 1000));
                mLogMgr.writeLog(connRecord.getName(),mPref.getAid(),NetworkState.netStatus.toString(),
                		String.valueOf(connRecord.getTime()), String.valueOf(connRecord.getUpdata()),String.valueOf(connRecord.getDowndata()));
                return authResult;
            } else {
                mSocketTask.setState(mSocketTask.getConnectionState());
            }
        } catch (PushParseException e) {
            LogUtil.error("CoonnetionState: msg purse Error");
            mLogMgr.writeLog(String.valueOf(14),ConnectionState.class.getName(),"request",e.getMessage());
            mSocketTask.setState(mSocketTask.getConnectionState());
            return 48;
        } catch (IOException e) {
        	mLogMgr.writeIOExLog(e,"ConnectionState");
        	LogUtil.error("Conn IOExcption : "+e.getMessage());
            return 48;
        } finally{
        	if(socketMgr != null){
        		socketMgr.shutDownConnection();
        	}
        }
        
        return 49;	
	}
}
