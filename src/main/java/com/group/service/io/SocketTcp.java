/*
 * Blocking TCP transport built on java.net.Socket. connect runs the base checks and starts a
 * thread that opens the connection. On success that thread sets Connected, queues the Connect
 * status and starts a reader thread that passes each received chunk to IOHandler.onDataRead. send
 * writes on the caller's thread. Connect, read and write errors all go through handleException,
 * and teardown closes the socket while holding _syncer.
 */
package com.group.service.io;

import com.group.service.NetManager;
import com.group.service.SocketCode;
import com.taurus.core.util.ByteArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Socket for TCP communications.
 */
class SocketTcp extends ISocket {

	private static final int READ_BUFFER_SIZE = 4096;
    /**
     * Reused for every read; __handleBinaryData copies out the bytes that were read.
     */
    private byte[] _byteBuffer = new byte[READ_BUFFER_SIZE];
    private	Socket _connection;
    private final Object _syncer = new Object();
    
    public  SocketTcp(SocketEngine engine)  {
		super(engine);
	}

    
	@Override
	public boolean connect() {
		
		if (!super.connect()) return false;

		// Set before the thread starts, so a second connect call fails the base check.
		state = SocketState.Connecting;

		Thread t = new Thread(new Runnable() {
			public void run() {
				connectThread();
			}
		});
		
		t.setName("mpnet connect thread");
		t.start();
		
		return true;

	}

	private void connectThread() {
		try {
			// create a socket and connect
			SocketAddress remoteAddr;
			remoteAddr = new InetSocketAddress(serverAddress, serverPort);
            _connection = new Socket();
            // Turns off Nagle's algorithm so small packets go out without delay.
            _connection.setTcpNoDelay(true);
            // The timeout constant is in seconds, so it is multiplied by 1000 to get milliseconds.
            _connection.connect(remoteAddr, NetManager.TIMEOUT_TIME *1000);
			
			// Must be set before the reader starts, because __read loops only while the state is
			// Connected.
			state = SocketState.Connected;
			_engine.enqueueStatusCallback(SocketCode.Connect);
			
		} catch (Exception ex) {
            // close if not null
            try {
                if(_connection != null) {
                	_connection.close();
                }
            }
            catch(Exception e) {
				logger.error("Connection close error",e);
            }

			logger.error("Connection error",ex);
            // Queues ExceptionOnConnect and a disconnect; no reader thread is started.
            handleException(SocketCode.ExceptionOnConnect);

            return ;
        }

		// start read thread
		Thread _thrSocketReader = new Thread(new Runnable() {
			public void run() {
				__read();
			}
		});
		_thrSocketReader.start();
	}
	
	@Override
	public boolean disconnect() {
		// Returns false once the socket is closed, so the reader's final disconnect and the one
		// queued by handleException do not repeat the close.
		if (state == SocketState.Disconnected) return false;

		state = SocketState.Disconnecting;

		synchronized(_syncer) {

			if(_connection != null) {
				try {
					_connection.close();
				}
				catch(Exception ex) {
					logger.error("Disconnect error",ex);
				}
				_connection = null;
			}
		}
		
		state = SocketState.Disconnected;
		
		return true;
	}
	
	@Override
	public boolean send(byte[] data) {
		return __writeSocket(data);
	}
	
	/**
	 * Writes the whole frame and flushes. Returns false when the socket is not connected or the
	 * write fails; a failed write also queues SendError and a disconnect.
	 */
	private boolean __writeSocket(byte[] buf) {
		
        // validate
        if (_connection != null && state == SocketState.Connected) {
            try {
                OutputStream outStream = _connection.getOutputStream();
                outStream.write(buf);
                outStream.flush();
                return true;
            }
            catch (Exception writeEx) {
            	logger.error("General error writing to socket", writeEx);
                handleException(SocketCode.SendError);
            }
        }
        else {
            logger.error("Trying to write to disconnected socket");
        }

        return false;
	}
	
	private void __read() {
		int size = 0;

        while (state == SocketState.Connected) {
            try {
                try {
                    size = _connection.getInputStream().read(_byteBuffer);

                }
                catch (Exception ex) {
                    throw new TSocketException(SocketCode.ExceptionOnReceive);
                }

                if ((size != 0) && (size != -1)) {

                	__handleBinaryData(_byteBuffer, size);
                    
                }
                // no data read: treat as closed by the server
                else {
                    throw new TSocketException(SocketCode.DisconnectByServer);
                }
            }
            catch (TSocketException socketEx) {

                // Reports only while the socket is live and not already closing, so an exception
                // caused by closing the socket locally does not raise a second error.
                if (state != SocketState.Disconnecting && state.ordinal() > SocketState.Disconnected.ordinal()) {
                    logger.error("Receiving failed.: ", socketEx);
                    super.handleException(socketEx.socketCode);
                }
            }
            catch (Exception readEx) {
                if (state != SocketState.Disconnecting && state.ordinal() > SocketState.Disconnected.ordinal()) {
                    logger.error("Receiving Exception: ", readEx);
                    super.handleException(SocketCode.ExceptionOnReceive);
                }
            }
        }

        // Reached once the state leaves Connected, whether because of an error or a disconnect.
        disconnect();
	}
	
	private void __handleBinaryData(byte[] buf, int size) throws IOException {
		// Copies exactly size bytes, because onDataRead treats the whole array length as received
		// data.
		byte[] dst = new byte[size];
		
		System.arraycopy(buf, 0, dst, 0, size);
		
		_engine._packetHandler.onDataRead(new ByteArray(dst));
	}

}
