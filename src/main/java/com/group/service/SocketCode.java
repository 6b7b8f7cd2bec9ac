/*
 * Connection outcomes passed to setOnConnect; only Connect marks the client connected.
 */
package com.group.service;

public enum SocketCode {

	Connect, Disconnect, Exception, ExceptionOnConnect, SendError, ExceptionOnReceive, TimeoutDisconnect, DisconnectByServer, NetworkException, SecurityExceptionOnConnect

}
