/*
 * Carries the SocketCode that the TCP reader passes to handleException when a receive fails.
 */
package com.group.service.io;

import com.group.service.SocketCode;

public class TSocketException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public SocketCode  socketCode;
	
	public TSocketException(SocketCode code)
	{
		socketCode = code;
	}
}
