/*
 * A single writer thread runs queued send callbacks in order. enqueueSend takes an OutItem from a
 * small reuse pool, fills it and queues it under _outQueueLocker. The thread wakes every 5 ms,
 * drains the whole queue while holding the same lock and runs each callback. Items queued before
 * start wait until the thread runs, and stop ends the thread from a helper thread.
 */
package com.group.service;

import com.taurus.core.util.ICallback;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class ThreadManager {
	
	private boolean _running;
	
	private Thread _outThread;
	/**
	 * Lets the thread skip locking when nothing was queued since the last drain.
	 */
	private boolean _outHasQueuedItems = false;
	private Queue<OutItem> _outThreadQueue;
	private Object _outQueueLocker = new Object();
	
	public ThreadManager(){
		_running = false;
		_outThreadQueue = new LinkedList<OutItem>();
	}
	
	class OutItem{
		public ICallback<Message> _dataDelegate;
		public Message _message;
	}
	
	private Stack<OutItem> pool = new Stack<OutItem>();
	private OutItem getOutItem(){
		if (pool.size() > 0){
			
			return pool.pop();
		}
		return new OutItem();
	}
	
	/**
	 * The fields are cleared before the push, so a caller that pops the entry at once keeps what it
	 * sets; processOutItem copies them out before returning the entry.
	 */
	private void returnOutItem(OutItem value) {
		value._dataDelegate = null;
		value._message = null;
		
		pool.push(value);
	}
	
	private static void sleep(int ms){
        try {
           Thread.sleep(ms);
        }catch (InterruptedException e){
       
        }
    }
	
	
	private void outThread(){
		while(_running){
			// Each poll waits 5 ms, so a queued message may wait that long before it is written.
			sleep(5);
			
			if(_outHasQueuedItems){
				
				synchronized (_outQueueLocker) {
					while (_outThreadQueue.size() > 0) {
						OutItem item = _outThreadQueue.poll();
						// Callbacks run with the lock held, so enqueueSend on another thread waits
						// until the whole drain finishes.
						processOutItem(item);
					}
					
					_outHasQueuedItems = false;
				}
				
			}
		}
	}
	
	
	private void processOutItem(OutItem item){
		ICallback<Message> _dataDelegate = item._dataDelegate;
		Message message = item._message;
		returnOutItem(item);
		
		if(_dataDelegate != null){
			_dataDelegate.action(message);
		}
		
	}
	
	
	public void start(){
		if (_running)return;
		_running = true;
		
		if (_outThread == null){
			_outThread = new Thread(new Runnable(){
				public void run() {
					outThread();
				}
			});
			_outThread.start();
			_outThread.setName("WriteMessage");
		}
	}
	

	public void stop(){
		Thread thread = new Thread(new Runnable(){
            public void run(){
            	stopThread();
            }
		});
		thread.start();
    }
	
	/**
	 * The interrupt only cuts the current 5 ms sleep short; the loop ends because _running is now
	 * false.
	 */
	private void stopThread(){
		_running = false;
		
		if(_outThread != null){
			_outThread.interrupt();
		}
		_outThread = null;
	}
	
	
	public void enqueueSend(ICallback<Message> callback,Message message){
		OutItem item = getOutItem();
		item._dataDelegate = callback;
		item._message = message;
		
		synchronized (_outQueueLocker) {
			_outThreadQueue.offer(item);
			_outHasQueuedItems = true;
		}
	}
	
}
