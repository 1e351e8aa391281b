/*
 * Holds the long-lived data phase of the push connection. After login it stops the HTTP push path
 * and registers a heartbeat alarm. It then reads and dispatches packets from the socket that
 * LoginState stored on the shared SocketPushTask until an exception ends the loop. Heartbeat,
 * push, disconnect, click-feedback and action packets each go to their own handler, and the push
 * and action handlers write replies back over the same socket. The finally block cancels the
 * heartbeat alarm and timeout timer, closes the socket and logs how long the socket stayed up,
 * measured from the anchor stored on the task.
 */
package com.sina.push.connection.state;

import android.os.SystemClock;

import com.sina.push.connection.PushTaskManager;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ActionFeedbackMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.PushFeedBackMessage;
import com.sina.push.model.ControlInfo;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.ControlInfoServiceMsg;
import com.sina.push.socket.BinMessage;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

public class DataState implements IPushState {
	
	private SocketPushTask mSocketTask;
	
	private PushTaskManager pushTaskManager;
	
	private PreferenceUtil mPref;
	
	private PushLogMgr mLogMgr;
	
	private PushAlarmManager mAlarmMgr;
	
	public DataState(SocketPushTask socketTask){
		mSocketTask = socketTask;
		pushTaskManager = mSocketTask.getPushTaskManager();
		mPref = mSocketTask.getPrefUtil();
		mLogMgr = mSocketTask.getLogMgr();
		// The alarm manager is taken from the service at construction, so the service must already
		// have one when this state is created.
		mAlarmMgr = mSocketTask.getSinaPushService().getPushAlarmManager();
	}
	@Override
	public int request() {
		LogUtil.info("PushTask.DataState");
        mLogMgr.writeLog(String.valueOf(6), NetworkState.netStatus.toString());
		pushTaskManager.stopHttpPush();
		
		long mStartDataState;
		long duration;
		
        try {
          //register heart beat alarm
          long currentSystemTime = SystemClock.elapsedRealtime();
          long interval = mSocketTask.getHeartBeatActiveInteval();
          mSocketTask.setLastSocketActiveTime(currentSystemTime);
          
          // The alarm gets the interval and a first trigger time on the elapsedRealtime clock. For
          // example, at 10,000 ms since boot with an interval of 240,000, the first heartbeat
          // falls at 250,000.
          mAlarmMgr.registerAlarm(SinaPushService.ALARM_HEARTBEAT, mSocketTask.getHeartBeatActiveInteval(), currentSystemTime + interval);
            
          mStartDataState = System.nanoTime();
          // The start time is stored on the task, and not only kept locally, because the finally
          // block measures the offline duration from getDataStateAnchor.
          mSocketTask.setDataStateAnchor(mStartDataState);

            // The loop has no exit of its own: it ends only when reading, parsing or a handler
            // throws. Only InterruptedException falls through to return 1, while parse and IO
            // errors return 48.
            while(true) {
                BinMessage message;
                Packet recvPacket;
                message = mSocketTask.getSocketMgr().readBinMessage();
                recvPacket = BinMessageParser.parse(message);
                LogUtil.debug("socket->recv: " + recvPacket);
                // Only heartbeat and push packets refresh the last-active time; disconnect, click
                // and action packets leave it unchanged. A packet of any other type is read and
                // dropped.
                if(recvPacket instanceof HeartBeatPacket){
                	mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());
                    dealHeartBeatPacket(recvPacket);
                } else if(recvPacket instanceof PushMsgPacket){
                    dealPushMsgPacket(recvPacket);
                    mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());
                } else if(recvPacket instanceof DisconnectPacket){
                    dealDisconnectPacket(recvPacket);
                } else if(recvPacket instanceof ClickMsgPacket) {
                    dealClickMsgPacket(recvPacket);
                } else if(recvPacket instanceof ActionPacket) {
                	dealActionPacket(recvPacket);
                }
            }
        } catch (InterruptedException e) {
        	mLogMgr.writeLog(String.valueOf(14),DataState.class.getName(),"request",e.getMessage());
            mSocketTask.setState(mSocketTask.getConnectionState());
        } catch (PushParseException e) {
            LogUtil.error("DataState: msg purse Error");
            mLogMgr.writeLog(String.valueOf(14),DataState.class.getName(),"request",e.getMessage());
            
            mSocketTask.setState(mSocketTask.getConnectionState());
            return 48;
        } catch (IOException e) {
            LogUtil.error("DataState IOExcption : " + e.getMessage());
        	mLogMgr.writeIOExLog(e,"DataState");
            mSocketTask.setState(mSocketTask.getConnectionState());
            return 48;
        } finally {
            mAlarmMgr.cancleAlarm(SinaPushService.ALARM_HEARTBEAT);
            mSocketTask.cancleHBTimeOutTimer();
            if(mSocketTask.getSocketMgr() != null)
            	mSocketTask.getSocketMgr().shutDownConnection();
            mStartDataState = System.nanoTime();
            duration = (mStartDataState - mSocketTask.getDataStateAnchor())/(1000*1000);
            // Only offline periods longer than one second and shorter than one hour are logged:
            // 90,000 ms is written, while 500 ms or 5,000,000 ms is not.
            if(duration>1000 && duration<1000*60*60){
	            LogUtil.info("socket offline, duration= "+duration+"ms");
	            mLogMgr.writeLog(String.valueOf(15), NetworkState.netStatus.toString(),String.valueOf(duration));
            }
        }
        return 1;
	}
	
	/**
     * Updates the heartbeat interval of the socket task.
     * @param interval new heartbeat interval
     */
    public void updateHeartBeatInterval(long interval) {
        // Only the value on the task changes; the alarm registered in request keeps the interval
        // read when request started.
        mSocketTask.setHeartBeatActiveInteval(interval);
    }
    
    /**
     * Types up to 100 are handled here, and of those only type 1 acts. It stores the flag, reads
     * it back and sends an ActionFeedbackMessage over the open socket with result 0 when the
     * stored value equals the requested one, else 1. Types above 100 are wrapped in a ControlInfo
     * and passed, with the app id, to the service through insertMessage.
     */
    private void dealActionPacket(Packet packet) throws IOException {
			 ActionPacket actionPacket = ((ActionPacket)packet);
			 if(actionPacket.getType() <= 100 ) {
				 if(actionPacket.getType() == 1) {
					 int result = 0;
					 int origFlag = actionPacket.getValue();
					 mPref.setCommandLoggableFlag(origFlag);
					 int newFlag = mPref.getCommandLoggableFlag();
					 LogUtil.verbose("setCommandLoggableFlag Result = " + newFlag);
					 if(origFlag == newFlag) {
						 result = 0;
					 } else {
						 result = 1;
					 }
					 ActionFeedbackMessage feedbackMessage = new ActionFeedbackMessage(actionPacket.getType(), origFlag, result);
						try {
							BinMessage message = feedbackMessage.getBinMessage();
							mSocketTask.getSocketMgr().sendMessageOnly(message);
							LogUtil.debug("socket->send: " + feedbackMessage);
							mLogMgr.writeLog(String.valueOf(16), "ActionMessage", String.valueOf(message), String.valueOf(packet.getSize()));

						} catch (IOException e) {
							// The send error is rethrown so request's IOException handler closes
							// the socket and moves the task back to the connection state.
							throw e;
						}
				 }
			 } else {
				 LogUtil.debug("控制指令大于100，透传给客户端处理");
				 ControlInfo info = new ControlInfo();
				 info.setType(actionPacket.getType());
				 info.setValue(actionPacket.getValue());
				 ControlInfoServiceMsg serviceMsg = new ControlInfoServiceMsg();
				 serviceMsg.setAppId(mPref.getAppid());
				 serviceMsg.setControlInfo(info);
				 mSocketTask.getSinaPushService().insertMessage(serviceMsg);
			 }
    }

    private void dealHeartBeatPacket(Packet packet){
        if(mSocketTask != null){
            mSocketTask.dealHeartBeat((HeartBeatPacket)packet);
        }
    }

    /**
     * The service gets the push first. A PushFeedBackMessage carrying the message id is sent only
     * when the packet's feedback flag is 1, and a failed send propagates to request, ending the
     * data phase.
     */
    private void dealPushMsgPacket(Packet packet) throws IOException {
        PushMsgPacket msgPacket = (PushMsgPacket)packet;
        mSocketTask.getSinaPushService().onPush(msgPacket);
        if(1 == msgPacket.getFeedBack()){
            //construct message and send feedbackID to server.
            PushFeedBackMessage feedBackMessage = new PushFeedBackMessage(String.valueOf(msgPacket.getMsgID()), mPref.getAid());
            BinMessage binMessage;
            try{
                binMessage = feedBackMessage.getBinMessage();
                mSocketTask.getSocketMgr().sendMessageOnly(binMessage);
                LogUtil.debug("socket->send: " + feedBackMessage);
                
                if(packet != null){
                	mLogMgr.writeLog(String.valueOf(7), msgPacket.getMsgID(), mPref.getAid(),
                					 String.valueOf(binMessage.getSize()),String.valueOf(packet.getSize())
                			);
                }
            } catch (IOException e) {
                throw e;
            }
        }
    }

    /**
     * Waits closeWait seconds, multiplied by 1000 for Thread.sleep so 5 becomes 5,000 ms, then
     * closes the socket, cancels the heartbeat alarm and logs the reason and both waits. A
     * reconnectWait of -1 switches to the connection state at once and returns 64; any other value
     * first waits that many seconds.
     */
    private int dealDisconnectPacket(Packet packet) throws InterruptedException{
        int ret = 0;
        try {
            int sleepTime = ((DisconnectPacket)packet).getCloseWait();
            int reconnectAfter = ((DisconnectPacket)packet).getReconnectWait();
            Thread.sleep(sleepTime * 1000);
            // close current connection and reopen it after a reconnectAfter seconds.
            // Remember to stop heart isLife cause it has been disconnect.
            mSocketTask.getSocketMgr().shutDownConnection();
            mAlarmMgr.cancleAlarm(SinaPushService.ALARM_HEARTBEAT);
            mLogMgr.writeLog(String.valueOf(18),
            				 String.valueOf(((DisconnectPacket)packet).getReason()),String.valueOf(((DisconnectPacket)packet).getCloseWait()),String.valueOf(((DisconnectPacket)packet).getReconnectWait()));
            if(-1 == reconnectAfter){
                ret = 64;
                mSocketTask.setState(mSocketTask.getConnectionState());
            } else {
                Thread.sleep(reconnectAfter * 1000);
                mSocketTask.setState(mSocketTask.getConnectionState());
            }
        }catch (InterruptedException e) {
            throw e;
        }
        return ret;
    }
    
    /**
     * Result 0 confirms a pending click feedback, so its entry is dropped from the task's map.
     * Result 1 takes the stored ClickFeedBackMessage out of the map and sends it again through
     * sendClickFeedBack. Other results, and message ids not in the map, change nothing.
     */
    private void dealClickMsgPacket(Packet packet){
        ClickMsgPacket clickFeedPacket = ((ClickMsgPacket)packet);
        LogUtil.debug("ClickFeedBack received result : " +  clickFeedPacket.getResult());
        if(clickFeedPacket.getResult() == 0){
            if(mSocketTask.getClickFeedBackMessageHashMaps().containsKey(clickFeedPacket.getMsgID())){
                mSocketTask.getClickFeedBackMessageHashMaps().remove(clickFeedPacket.getMsgID());
                LogUtil.debug("ClickFeedBack received result = 0 and remove msgid from hashMap. ");
            }
            
        } else if(clickFeedPacket.getResult() == 1){
            // 找到原始的点击包，重发该包
            if(mSocketTask.getClickFeedBackMessageHashMaps().containsKey(clickFeedPacket.getMsgID())){
                ClickFeedBackMessage clickFeedBackMessage = (ClickFeedBackMessage) mSocketTask.getClickFeedBackMessageHashMaps().get(clickFeedPacket.getMsgID());
                mSocketTask.getClickFeedBackMessageHashMaps().remove(clickFeedPacket.getMsgID());
                mSocketTask.sendClickFeedBack(clickFeedBackMessage);
            }
        }
    }
	
}
