/*
 * Ties the TCP socket, packet codec, controller and ping monitor together as the client's socket
 * layer. Network threads do not call user callbacks directly; they queue Runnables in
 * _actionQueue, and processEvent runs those on the thread that calls it. Status changes end in
 * onStatusChanged, which tears the connection down for every code except Connect and then reports
 * the code to the connect callback.
 */
package com.group.service.io;

import com.group.service.ISocketLayer;
import com.group.service.Message;
import com.group.service.NetManager;
import com.group.service.SocketCode;
import com.group.service.TaurusClient;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class SocketEngine  implements ISocketLayer{
	 private static final Logger logger = Logger.getLogger(SocketEngine.class);
	 ISocket _socket;
	 private String _sessionToken; 
	 private String _serverAddress;
	 private ICallback<SocketCode> _onConnect;
	 ICallback<Message> _onEvent;
	 private Queue<Runnable> _actionQueue;
	 SystemController _controller;
	 LagMonitor _lagMonitor;
	 IOHandler _packetHandler;
	 TaurusClient _client;

	 public SocketEngine(TaurusClient client) {
	        _actionQueue = new LinkedList<Runnable>();
	        _socket = new SocketTcp(this);
	        _controller = new SystemController(this);
	        _packetHandler = new IOHandler(this, _controller);
	        // Pings once per timeout period in seconds and averages ten samples.
	        _lagMonitor = new LagMonitor(this, NetManager.TIMEOUT_TIME, 10);
	    }
	 
	 public void connect(String ip, String game) {
	        _serverAddress = ip;
	        // Recreated here because disconnect destroys the monitor and clears the field.
	        if (_lagMonitor == null) {
	            _lagMonitor = new LagMonitor(this, NetManager.TIMEOUT_TIME, 10);
	        }
	        // Returns right after the attempt starts; the outcome arrives later as a queued status
	        // callback.
	        _socket.connect();
	 }
	 
	 public void disconnect() {
	        _socket.disconnect();
	        // destroy lag monitor
	        if (_lagMonitor != null) {
	            _lagMonitor.destroy();
	        }
	        _lagMonitor = null;
	 }
	 
	 public void processEvent() {
		 	if(_socket.isConnected())
		 	{
			 	// The timeout is checked only while connected. When it fires, the method
			 	// disconnects and returns, leaving queued actions for the next call.
			 	if(_controller.isTimeOut())
			 	{
			 		onStatusChanged(SocketCode.TimeoutDisconnect);
			 		return;
			 	}
		 	}
		 	
			while (true) {
				Runnable myAction;
				
				// The lock is held only while polling, and each action runs outside it. Actions
				// can therefore queue more work, which runs in the same call.
				synchronized (_actionQueue) {
					if (_actionQueue.size() <= 0) {
						return;
					}
					myAction = _actionQueue.poll();
				}
				myAction.run();
			}
	 }
	 
	 public void write(Message msg) {
		 try {
			_controller.sendRequest(msg);
		} catch (IOException e) {
			logger.error(e);
			enqueueStatusCallback(SocketCode.SendError);
		}
	 }
	 
	 void onStatusChanged(SocketCode statusCode) {
		 
	        // disconnect root
	        if (statusCode != SocketCode.Connect) {
	        	// Every code other than Connect closes the socket and drops the lag monitor before
	        	// the callback sees the code.
	        	_socket.disconnect();
	            disconnect();
	        }

	        System.out.println("status : "+ statusCode);
	        logger.info("status : "+ statusCode);
	        if (statusCode == SocketCode.Connect) {
	        	onHandshake();
	        }
	        else if (_onConnect != null) {
	            _onConnect.action(statusCode);
	        }
	  }
	 
	  /**
	   * Restarts the timeout clock so the time spent connecting is not counted, then starts
	   * pinging.
	   */
	  void onHandshake(){
		  _controller.refreshTime();
		  _lagMonitor.start();
		  if (_onConnect != null) {
			        _onConnect.action(SocketCode.Connect);
		  }
		  
	 }
	 
	 // Queues an action to be run by processEvent
	 void enqueueActionForDispatch(Runnable action) {
		synchronized (_actionQueue) {
			_actionQueue.offer(action);
        }
	 }
	 
	 void enqueueStatusCallback(final SocketCode statusValue) {
		 synchronized(_actionQueue) {
		        _actionQueue.offer(new Runnable() {
			            public void run() {
			                onStatusChanged(statusValue);
			            }
		        });
	     }
	 }
	 
	public String getServerAddress()
	{
		return _serverAddress;
	}
	@Override
	public TaurusClient.ConnectionProtocol getProtocol() {
		return TaurusClient.ConnectionProtocol.Tcp;
	}

	@Override
	public int getAveragePingTime() {
		// 1000 when no monitor exists, the same as the monitor's starting value.
		return _lagMonitor != null ? _lagMonitor.getAveragePingTime() : 1000;
	}

	@Override
	public void setSession(String session) {
		_sessionToken = session == null ? "" : session;
	}

	@Override
	public String getSession() {
		return _sessionToken;
	}

	


	 @Override
	 public void setOnConnect(ICallback<SocketCode> onConnect) {
		_onConnect = onConnect;
	 }

	 @Override
	 public void setOnEvent(ICallback<Message> onEvent) {
		_onEvent = onEvent;
	 }

	 /**
	  * IOHandler.onDataWrite compresses payloads larger than this many bytes.
	  */
	 public int getProtocolCompression() {
		return 100;
	}




}
