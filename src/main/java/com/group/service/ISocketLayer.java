/*
 * Transport contract that TaurusClient drives: write hands over a message, processEvent is pumped
 * from NetManager.processEvents, and the setters register connection and event callbacks.
 */
package com.group.service;

import com.taurus.core.util.ICallback;

public interface ISocketLayer {

	public abstract void connect(String host, String game) ;

	public abstract void disconnect() ;

	public abstract void processEvent() ;

	public abstract void write(Message msg) ;

	public abstract TaurusClient.ConnectionProtocol getProtocol() ;

	public abstract void setOnConnect(ICallback<SocketCode> action);

	public abstract void setOnEvent(ICallback<Message> action);

	public abstract int getAveragePingTime() ;

	public abstract String getSession() ;

	public abstract void setSession(String session);

}
