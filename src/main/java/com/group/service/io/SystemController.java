/*
 * Maps packets to client messages. handlePacket runs on the reader thread, records the arrival
 * time that isTimeOut checks, and routes each packet by action ID. Ping replies update the lag
 * monitor directly, while responses and server events are queued for the engine's processEvent.
 * sendRequest gives each request that has a callback a fresh positive gid and keeps it in
 * _handleList until its response arrives; requests without a callback go out with gid 0 and are
 * not tracked.
 */
package com.group.service.io;

import com.group.service.Message;
import com.group.service.MessageResponse;
import com.group.service.NetManager;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SystemController {

	public static final String CONNECT_TOKE = "$t";
	public static final String CONNECT_PROT_COMPRESSION = "$pc";

	public  static final String REQUEST_CMD = "$c";
	public  static final String REQUEST_GID = "$gi";
	public  static final String REQUEST_PARM = "$p";
    public static final String REQUEST_RESULT = "$r";

	public static final int  ACTION_PINGPONG = 0;
	public static final int  ACTION_REQUST_CMD = 1;
	public static final int  ACTION_EVENT_CMD = 2;
	private  SocketEngine _engine;
	private long _lastTime;
    /**
     * Requests waiting for a response. Locked because sendRequest and the response handler can run
     * on different threads.
     */
    private List<Message> _handleList = new ArrayList<Message>();
    private int  _tempID;
	
	public SystemController(SocketEngine engine) {
		_engine = engine;
		_lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Pre-increment, so the first gid is 1 and 0 stays free to mean that no reply is wanted.
	 */
	private int _getValidID() {
		return ++_tempID;
	}
	
	public void handlePacket(Packet packet) {
		// Any packet, even one with an unknown action, counts as a sign of life for the timeout.
		_lastTime = System.currentTimeMillis();
		switch(packet.actionID) 
		{
		case ACTION_PINGPONG:
			fnPingPong(packet);
			break;
			
		case ACTION_REQUST_CMD:
			fnOperationResponse(packet);
			break;
		case ACTION_EVENT_CMD:
			fnOperationEvent(packet);
			break;
		}
		
	}
	
	
	void sendRequest (Message msg) throws IOException {
		
		Packet packet = new Packet();
		packet.actionID = ACTION_REQUST_CMD;

		ITObject obj = TObject.newInstance();
		obj.putString(REQUEST_CMD, msg.command);
		
		int gid = 0;
		
		if (msg.callback != null) {
			
			gid = _getValidID();

            msg.lastTime = System.currentTimeMillis();
            msg.gid = gid;
            synchronized (_handleList){
                _handleList.add(msg);
            }
		}
		
		obj.putInt(REQUEST_GID, gid);
		obj.putTObject(REQUEST_PARM, msg.param);
		
		packet.parameters = obj;
		
		_engine._packetHandler.onDataWrite(packet);
	}
	
	void sendPingPong() throws IOException {
		Packet packet = new Packet();
		packet.actionID = ACTION_PINGPONG;
		packet.parameters = TObject.newInstance();
		
		_engine._packetHandler.onDataWrite(packet);
	}
	
	
	private  final void fnOperationResponse(Packet packet) {
		// The fields are read here on the reader thread; only the callback lookup and the call are
		// deferred.
		final int gid = packet.parameters.getInt(REQUEST_GID);
        final int result = packet.parameters.getInt(REQUEST_RESULT);
		
		ITObject tem = null;
		if (packet.parameters.containsKey(REQUEST_PARM)) {
           tem= packet.parameters.getTObject(REQUEST_PARM);
		}
       final ITObject param = tem;

		_engine.enqueueActionForDispatch(new Runnable() {
			public void run() {
		        handleOperationResponse(result, gid, param);
			}
		});
		
	}
	
	private void handleOperationResponse(int result, int gid, ITObject param) {

        Message msg = null;
        int index = 0;
        synchronized (_handleList){
            int len = _handleList.size();

            // A gid of 0 or less matches nothing, so replies to untracked requests are dropped.
            if (gid > 0) {
                for(int i = 0; i < len; i++) {
                    if (gid == _handleList.get(i).gid) {
                        msg =  _handleList.get(i);
                        index = i;
                        break;
                    }
                }
            }
        }
		
		if (msg != null) {
			if (msg.callback != null) {

                MessageResponse response = new MessageResponse();
                // The request's param is replaced with the server's reply data, which is null when
                // the reply carries none.
                msg.param = param;
                response.messageData = msg;
                response.returnCode = result;
                msg.callback.action(response);

			}
            synchronized (_handleList){
                 _handleList.remove(index);
            }
		}
	}


	private  final void fnOperationEvent(Packet packet) {
        
        final String cmd = packet.parameters.getString(REQUEST_CMD);
        
        ITObject tem = null; 
        if ( packet.parameters.containsKey(REQUEST_PARM) ) {
            tem= packet.parameters.getTObject(REQUEST_PARM);
        }
        
        final ITObject param = tem;
        
        _engine.enqueueActionForDispatch(new Runnable() {
            public void run() {
                handleEvent(cmd, param);
            }
        });
            
	 } 
	 void handleEvent(String cmd, ITObject param) {
		 
		 Message msg = new Message();
		 msg.command = cmd;
		 msg.param = param;
		 
		 if ( _engine._onEvent != null ) {
			 _engine._onEvent.action(msg);
		 }
		 
    }
	
	private  final void fnPingPong(Packet packet) {
		_engine._lagMonitor.fnPingPong();
	}
	
	
	/**
	 * Uses whole seconds since the last packet, truncated. With a limit of 10, a gap of 10.9 s
	 * gives 10 and is not yet a timeout, while 11 s is.
	 */
	public boolean isTimeOut() {
		return ((System.currentTimeMillis() - _lastTime) / 1000) > NetManager.TIMEOUT_TIME;
	}
	
	/**
	 * Called on connect so the gap before the handshake does not count toward the timeout.
	 */
	public void refreshTime() {
		_lastTime = System.currentTimeMillis();
	}

}
