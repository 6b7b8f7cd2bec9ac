/*
 * One request, and after a successful HTTP reply also its result; useText picks textParam over
 * param, and callback receives the outcome.
 */
package com.group.service;

import com.taurus.core.entity.ITObject;
import com.taurus.core.util.ICallback;

public class Message {
	public boolean useText;
	public String command;
	public ITObject param;
	public String textParam;
	public ICallback<MessageResponse> callback;
	public Object data;
	public long lastTime;
	public int gid;

	public Message() {
	}

}
