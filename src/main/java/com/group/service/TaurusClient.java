/*
 * Client facade that pairs one transport with an event dispatcher, a writer thread and a table of
 * pending callbacks. Construction picks the transport, registers the client with NetManager and
 * wires transport callbacks to Connect and OnEvent events. send swaps the caller's callback for a
 * wrapper stored in _responseMap, then queues the message on the ThreadManager, whose thread calls
 * the transport's write. The wrapper runs when the transport delivers the response, which for
 * HttpClient happens during NetManager.processEvents.
 */
package com.group.service;

import com.group.service.io.SocketEngine;
import com.taurus.core.entity.ITObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.EventDispatcher;
import com.taurus.core.events.IEventListener;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class TaurusClient {

	private final static Logger logger = Logger.getLogger(TaurusClient.class);
	private int _id;
	private boolean _connect;
	private String _gameId;
	private String _currentIp;

	private ISocketLayer _socket;

	private ThreadManager _threadManager;

	private EventDispatcher _dispatcher;

	/**
	 * Maps each in-flight message to its caller's callback. Message does not override equals, so
	 * entries match by identity, and clearing the map makes pending responses be dropped silently.
	 */
	private Map<Message, ICallback<MessageResponse>> _responseMap;
	
	/**
	 * Set by killConnection; NetManager.processEvents then removes the client from its registry.
	 */
	volatile boolean _kill = false;

	/**
	 * Ids start at 1 and grow by one for each client constructed.
	 */
	private static int _getValidID() {
		return ++_tempID;
	}

	private static int _tempID = 0;

	public TaurusClient(String host, String game, ConnectionProtocol protocol) {
		ISocketLayer socket = null;
		switch (protocol)
		{
			case Tcp:
				socket = new SocketEngine(this);
				break;
			case Web:
				socket = new HttpClient(host);
				
				// HTTP has no connect step, because HttpClient.connect and setOnConnect do
				// nothing, so a Web client counts as connected at once.
				this._connect = true;
				break;
			default:
				socket = new SocketEngine(this);
			break;
				}
		
		this.__initialize(host, game, socket);
	}

	public TaurusClient(String host, String game, ISocketLayer socket) {
		__initialize(host, game, socket);
	}

	public void addEventListener(String eventType, IEventListener listener) {
		_dispatcher.addEventListener(eventType, listener);
	}
	
	public void removeAllListener(){
		_dispatcher.removeAllListener();
	}
	
	/** 移除侦听 */
	public void removeEventListener(String eventType, IEventListener listener)
	{
		_dispatcher.removeEventListener(eventType, listener);
	}

	/**
	 * The client is added to NetManager before _socket is set. processEvent therefore checks for a
	 * null socket.
	 */
	private void __initialize(String host, String game, ISocketLayer socket) {
		this._dispatcher = new EventDispatcher();
		this._responseMap = new HashMap<Message, ICallback<MessageResponse>>();

		this._id = TaurusClient._getValidID();
		NetManager.addNetClient(this);
		this._currentIp = host;
		this._gameId = game;

		this._threadManager = new ThreadManager();
		this._threadManager.start();

		this._socket = socket;

		// Any code other than Connect clears the flag, and every code is forwarded as a Connect
		// event with a code parameter.
		this._socket.setOnConnect(new ICallback<SocketCode>() {

			@Override
			public void action(SocketCode code) {
				if (code == SocketCode.Connect)
					_connect = true;
				else
					_connect = false;

				Event evt = new Event(NetClientEvent.Connect);
				evt.setParameter("code", code);
				_dispatcher.dispatchEvent(evt);

			}
		});

		this._socket.setOnEvent(new ICallback<Message>() {

			@Override
			public void action(Message msg) {

				// Incoming messages are dispatched only while connected; otherwise they are
				// dropped without an event.
				if (_connect) {

					Event evt = new Event(NetClientEvent.OnEvent);
					evt.setParameter("msg", msg);
					_dispatcher.dispatchEvent(evt);

					if (NetManager.debug_print) {
						String str = getProtocol() == ConnectionProtocol.Web ? "WEB"
								: "TCP";

						String data_str = msg.useText ? msg.textParam : msg.param!=null?msg.param.toJson():"null";
						
						logger.debug("Event [" + str + "->" + msg.command + "] data:" + data_str);
					}

				}
			}

		});

	}

	public void connect() {
		_socket.connect(_currentIp, _gameId);
	}

	/**
	 * Order matters: listeners and pending callbacks are cleared first, so responses arriving
	 * during shutdown reach nobody. The writer thread stops asynchronously, and _kill lets
	 * NetManager drop the client.
	 */
	public void killConnection() {
		
		removeAllListener();
		_responseMap.clear();
		this._threadManager.stop();
		this._socket.disconnect();
		_connect = false;
		_kill = true;
	}

	protected void send(Message msg) {
		if(msg == null)
			return;
		
		if (NetManager.debug_print) {
			String str = getProtocol() == ConnectionProtocol.Web ? "WEB"
					: "TCP";
			
			String data_str = msg.useText ? msg.textParam : msg.param!=null?msg.param.toJson():"null";
			
			logger.debug("Requst [" + str + "->" + msg.command + "] ->data:" + data_str);
			
		}
		
		// The wrapper looks up and removes the original callback before calling it, so each
		// response reaches its caller once. A response whose entry was removed by clearResponse or
		// killConnection is ignored.
		if (msg.callback != null) {
			this._responseMap.put(msg, msg.callback);
			msg.callback = new ICallback<MessageResponse>() {

				@Override
				public void action(MessageResponse msgResponse) {
					ICallback<MessageResponse> back = _responseMap.get(msgResponse.messageData);
					if (back == null)
						return;

					if (NetManager.debug_print) {
						String str = getProtocol() == ConnectionProtocol.Web ? "WEB" : "TCP";

						String data_str = msg.useText ? msg.textParam : msg.param!=null?msg.param.toJson():"null";

						logger.debug("Response [" + str + "->" + msg.command + "] ->result:" + msgResponse.returnCode + " param:"
								+ data_str);

					}

					_responseMap.remove(msgResponse.messageData);
					back.action(msgResponse);
				}

			};
		}

		// The actual write happens later on the ThreadManager's thread, so send returns before the
		// transport sees the message.
		this._threadManager.enqueueSend(new ICallback<Message>() {

			@Override
			public void action(Message msgT) {
				sendData(msgT);
			}

		}, msg);

	}

	/**
	 * Returns the message as a handle; when a callback was given, its callback field now holds the
	 * wrapper.
	 */
	public Message send(String cmd, ITObject param, ICallback<MessageResponse> callback) {
		Message msg = new Message();
		msg.useText = false;
		msg.command = cmd;
		msg.param = param;
		msg.callback = callback;
		send(msg);
		return msg;
	}

	/**
	 * Same as send, but HttpClient parses the text as JSON before sending.
	 */
	public Message sendText(String cmd, String text, ICallback<MessageResponse> callback) {
		Message msg = new Message();
		msg.command = cmd;
		msg.textParam = text;
		msg.callback = callback;
		msg.useText = true;
		send(msg);
		return msg;
	}

	private void sendData(Message msg) {
		_socket.write(msg);
	}

	void processEvent() {
		if (this._socket != null) {
			this._socket.processEvent();
		}
	}

	public void clearResponse() {
		this._responseMap.clear();
	}

	public int getId() {
		return _id;
	}

	public String getCurrentIp() {
		return _currentIp;
	}

	public String getGameID() {
		return _gameId;
	}

	public boolean isConnected() {
		return this._connect;
	}

	public ConnectionProtocol getProtocol() {
		return this._socket.getProtocol();
	}

	public int getAveragePingTime() {
		return this._socket.getAveragePingTime();
	}

	public String getSession() {
		return this._socket.getSession();
	}

	public void setSession(String session) {
		this._socket.setSession(session);
	}

	/**
	 * Only stored here and exposed through the getter.
	 */
	private int _protocolCompression = 100; // 协议压缩大小

	public void setProtocolCompression(int protocolCompression) {
		 _protocolCompression = protocolCompression;
	}
	
	public int getProtocolCompression() {
		 return _protocolCompression;
	}

	public static enum ConnectionProtocol {

		Tcp, Web

	}

	public static class NetClientEvent {
		public static final String Connect = "connect";
		public static final String OnEvent = "onevent";
	}

}
