/*
 * Static registry of live clients, keyed by id, that the application pumps through processEvents.
 * Each TaurusClient adds itself on construction. processEvents runs every client's pending events
 * and drops clients whose _kill flag is set, while killConnection and killAllConnection shut
 * clients down and remove them. Changes to the list and map lock on the list.
 */
package com.group.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetManager {
	static private List<TaurusClient> _clientList = new ArrayList<TaurusClient>();
	static private Map<Integer,TaurusClient> _clientMap = new HashMap<Integer,TaurusClient>();

	static void addNetClient(TaurusClient net) {
		if (net == null)
			throw new RuntimeException("TaurusClient is null, it can't be added.");

		// Ids must be unique; adding a second client with the same id throws.
		if (_clientMap.containsKey(net.getId()))
			throw new RuntimeException("A client with id: " + net.getId() + " already exists! Controller can't be added: "
					+ net);

		synchronized(_clientList){
			_clientMap.put(net.getId(), net);
			_clientList.add(net);
		}
	};

	public static void processEvents() {
		for (int i = 0; i < _clientList.size(); i++) {
			TaurusClient nc = _clientList.get(i);

			if (nc._kill) {
				synchronized (_clientList) {
					_clientMap.remove(nc.getId());
					_clientList.remove(nc);
				}
				
				// Steps back so the element that shifted into slot i is not skipped.
				i--;
				
				continue;
			}
			
			nc.processEvent();
		}
	}

	public static TaurusClient getNetClient(int id) {
		
		for (int i = 0; i < _clientList.size(); i++) {
			TaurusClient nc = _clientList.get(i);
			if (nc.getId() == id) {
				return nc;
			}
		}
		return null;
	}

	public static void killConnection(int id) {
		TaurusClient nc;
		for (int i = 0; i < _clientList.size(); i++) {
			nc = _clientList.get(i);
			if (nc.getId() == id) {
				nc.killConnection();
				synchronized(_clientList){
					_clientMap.remove(id);
					_clientList.remove(nc);
				}
				return;
			}
		}
	}

	public static void killAllConnection() {
		synchronized(_clientList){
			for (TaurusClient nc : _clientList) {
				nc.killConnection();
			}
			
			_clientList.clear();
			_clientMap.clear();
		}
	}

	/** 是否输出通讯信息 */
	public static boolean debug_print =false;
	
	/** 请求超时时间，单位秒 */
	public static int TIMEOUT_TIME = 10;
	/**
	 * Sent as $v in every HTTP request body.
	 */
	public static int VERSION = 10;
}
