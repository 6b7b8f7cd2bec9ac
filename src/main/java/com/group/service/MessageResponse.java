/*
 * Pairs a message with its return code, where 0 is the server's success result.
 */
package com.group.service;

public class MessageResponse {
	public Message messageData;
	public int returnCode;

}
