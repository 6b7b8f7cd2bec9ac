/*
 * Connection states. SocketTcp compares ordinals, so Disconnected must stay first.
 */
package com.group.service.io;

public enum SocketState
{
	Disconnected,
	Connecting,
	Connected,
	Disconnecting
}
