/*
 * Measures round-trip time with ping packets. As a TimerTask it runs every interval seconds on its
 * own Timer thread, recording the send time in write_queue and sending a ping. When the reply
 * arrives on the reader thread, fnPingPong takes the oldest recorded time and folds the elapsed
 * time into an average over the last queueSize samples.
 */
package com.group.service.io;

import com.taurus.core.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LagMonitor extends TimerTask {
	private static final Logger logger = Logger.getLogger(LagMonitor.class);
	private int _averagePingTime;
	private Timer _pollTimer;
	private int _queueSize;
	private int _interval;  
	private boolean _run;
	private SocketEngine _engine;
	private List<Long> _valueQueue;
	/**
	 * Concurrent because the Timer thread adds send times while the reader thread removes them;
	 * replies are matched in send order.
	 */
	private Queue<Long> write_queue = new ConcurrentLinkedQueue<>();
	
	
	public LagMonitor(SocketEngine engine, int interval, int queueSize) {
		if (interval < 1) {
			interval = 1;
		}
		_engine = engine;
		_valueQueue = new ArrayList<Long>();
		_queueSize = queueSize;
		_pollTimer = new Timer();
		_interval = interval * 1000; // in milliseconds
		// Reported until the first reply arrives.
		_averagePingTime = 1000;
	}
	
	public void fnPingPong() {
		// 写队列不为空说明有报文在等待反馈值
        Long w_time = write_queue.poll();
        if (w_time == null)
        	return;
        long item = System.currentTimeMillis() - w_time;
		// Drops the oldest sample so at most _queueSize are kept. Example: samples of 40, 60 and
		// 50 ms give 150 / 3 = 50.
		if ( _valueQueue.size() >=_queueSize ) {				
				_valueQueue.remove(0);
        }
		_valueQueue.add(item);
		if (_valueQueue.size() == 0)
			_averagePingTime = 0;
		
		int total = 0;
		for (int i=0; i<_valueQueue.size(); i++) {
			total += _valueQueue.get(i);
		}
		
		_averagePingTime = total/_valueQueue.size();
	}
	
	public void start() {
		if (!isRunning()) {
			_run = true;
			_pollTimer.scheduleAtFixedRate(this, 0, _interval);
		}
	}
	
	public void stop() {
		if (isRunning()) {
			_run = false;
			_pollTimer.purge();
		}
	}
	
	public void destroy() {
		stop();
		_pollTimer.cancel();
		_pollTimer = null;
		_engine = null;
	}
	
	public int getAveragePingTime() {
		return _averagePingTime;
	}
	
	public boolean isRunning() {
		return _run;
	}

	@Override
	public void run() {
		try {
			write_queue.offer(System.currentTimeMillis());
			_engine._controller.sendPingPong();
		} catch (IOException e) {
			logger.error(e);
		}
		
	}

	
}
