/*
 * Sends each Message as an HTTP POST on its own thread and hands the outcome back through a queue.
 * write starts a thread running __sendMsg, which packs the session id, version and parameters into
 * a compressed binary object for __requestAsync. That call blocks on the exchange, turns the reply
 * or failure into a return code and queues the message's callback. processEvent later runs the
 * queued callbacks on the thread that calls it.
 */
package com.group.service;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.ByteArray;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.core.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public class HttpClient implements ISocketLayer {
	private static final Logger logger = Logger.getLogger(HttpClient.class);

	private static final String _Method = "POST";
	private static final String _ContentTypeName = "Content-Type";
	private static final String _ContentType = "application/octet-stream";
	/**
	 * Keys in the request and reply objects: $r is the result code, $p the parameters, $s the
	 * session id and $v the client version.
	 */
	private static final String _Result = "$r";
	private static final String _Param = "$p";
	private static final String _Session = "$s";
	private static final String _Version = "$v";

	public HttpClient(String url) {
		_url = url;
	}

	String _url;
	String _session_id = "";

	/**
	 * Written by request threads and drained by processEvent; both lock on the queue itself.
	 */
	final Queue<Runnable> _actionQueue = new LinkedList<Runnable>();

	public void connect(String ip, String game) {

	}

	private void __sendMsg(final Message msg) {
		ITObject _data = TObject.newInstance();
		_data.putString(_Session, _session_id);
		_data.putInt(_Version, NetManager.VERSION);

		// Text is parsed from JSON only when param is unset; empty or unparsable text is sent as
		// an empty object instead of failing the request.
		if (msg.useText && msg.param == null) {
			if (StringUtil.isEmpty(msg.textParam))
				msg.param = TObject.newInstance();
			else {
				try {
					msg.param = TObject.newFromJsonData(msg.textParam);
				} catch (Exception e) {
					msg.param = TObject.newInstance();
				}
			}

		}

		_data.putTObject(_Param, msg.param);

		ByteArray buff = new ByteArray(_data.toBinary());
		try {
			buff.compress();

		} catch (Exception e) {
			logger.error(e);
		}
		__requestAsync(msg, buff.bytes());

	}

	private void __requestAsync(Message msg, byte[] bodyData) {
		// Stays 500 for a non-200 status or a reply that does not decompress. Otherwise it becomes
		// the server's $r value, or 101 for a refused connection and 102 for a timeout.
		int code = 500;
		OutputStream out = null;
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			URL realUrl = new URL(_url + msg.command);

			// open connection
			conn = (HttpURLConnection) realUrl.openConnection();

			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true); // 默认已经是true

			conn.setRequestProperty(_ContentTypeName, _ContentType);
			conn.setUseCaches(false); // 不使用缓存
			conn.setRequestMethod(_Method);
			// TIMEOUT_TIME is in seconds, so the default 10 gives 10000 ms for each of the two
			// timeouts.
			conn.setConnectTimeout(NetManager.TIMEOUT_TIME * 1000);
			conn.setReadTimeout(NetManager.TIMEOUT_TIME * 1000);

			// request
			conn.connect();

			// send data
			out = conn.getOutputStream();
			out.write(bodyData);

			int httpCode = conn.getResponseCode();
			if (httpCode == HttpURLConnection.HTTP_OK) {

				in = conn.getInputStream();

				byte[] ret = Utils.uncompress(in);

				if (ret != null) {
					ITObject tem = TObject.newFromBinaryData(ret);

					int result = tem.getInt(_Result);

					code = result;
					// Only result 0 replaces param with the reply's $p, and textParam with its
					// JSON. On any other result the callback sees the request's own parameters.
					if (result == 0) {
						ITObject _param = tem.getTObject(_Param);
						msg.param = _param;
						if (msg.useText) {
							msg.textParam = _param.toJson();
						}
					}
				} else {
					code = 500;
				}
			}
		} catch (SocketTimeoutException e) {
			logger.error(e);
			code = 102;
		} catch (ConnectException e) {
			logger.error(e);
			code = 101;
		} catch (Exception e) {
			logger.error(e);
			code = 500;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException ex) {
				logger.error(ex);
			}

			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
				logger.error(ex);
			}

			if (conn != null)
				conn.disconnect();
		}

		if (msg.callback != null) {
			final MessageResponse response = new MessageResponse();
			response.messageData = msg;
			response.returnCode = code;
			enqueueActionForDispatch(new Runnable() {
				public void run() {
					msg.callback.action(response);
				}
			});
		}

	}

	private void enqueueActionForDispatch(Runnable action) {
		synchronized (_actionQueue) {
			_actionQueue.offer(action);
		}
	}

	/**
	 * Polls one action under the lock and runs it outside the lock, so request threads can keep
	 * queueing while a callback runs; returns once the queue is found empty.
	 */
	public void processEvent() {

		Runnable myAction;
		while (true) {
			synchronized (_actionQueue) {
				if (_actionQueue.size() <= 0)
					return;

				myAction = _actionQueue.poll();
			}

			myAction.run();
		}

	}

	/**
	 * Each message gets its own thread, so callbacks may be queued in any order.
	 */
	public void write(final Message msg) {
		// 在独立线程中发送请求
		new Thread(new Runnable() {
			public void run() {
				__sendMsg(msg);
			}

		}).start();
	}

	@Override
	public void disconnect() {

	}

	public int getAveragePingTime() {
		return 1000;
	}

	public void setSession(String session) {
		_session_id = session != null ? session : "";
	}

	public String getSession() {
		return _session_id;
	}

	@Override
	public void setOnConnect(ICallback<SocketCode> action) {

	}

	@Override
	public void setOnEvent(ICallback<Message> action) {

	}

	@Override
	public TaurusClient.ConnectionProtocol getProtocol() {
		return TaurusClient.ConnectionProtocol.Web;
	}
}
