/*
 * Action ID and parameters of one packet, as IOHandler encodes and decodes it.
 */
package com.group.service.io;

import com.taurus.core.entity.ITObject;

public class Packet {
	public int actionID;
	public ITObject parameters;
}
