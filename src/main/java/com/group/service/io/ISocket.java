/*
 * Base for the transport sockets: it holds the connection state, the parsed server address and
 * port, and the shared error path. connect only checks that the socket is disconnected and that
 * the engine's "host:port" string parses; subclasses call it first and then open the connection.
 * Failures go through handleException, which queues a status callback and then a disconnect for
 * the engine's processEvent to run.
 */
package com.group.service.io;

import com.group.service.SocketCode;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

public abstract class ISocket {
    
    protected static final Logger logger = Logger.getLogger(ISocket.class);
    
    SocketEngine _engine ;
    
    /**
     * Volatile because the connect, reader and processEvent threads all read or change it.
     */
    public volatile SocketState state = SocketState.Disconnected;
    
    protected String serverAddress;
    protected int serverPort;
    
    public boolean isConnected() {
        return state == SocketState.Connected;
    }

    public ISocket(SocketEngine engine) {
        if (engine == null) {
            throw new RuntimeException("Can't init without peer");
        }
        this._engine = engine; 
    }
    
    public boolean connect() {
        boolean result = true;
        
        // validate
        if(state != SocketState.Disconnected) {
            logger.error("Calling connect when the socket is not disconnected");
            result = false;
        } else if (_engine == null) {
            result = false;
        } else if (!tryParseAddress(_engine.getServerAddress())) {
            logger.error("Failed parsing address: "+ _engine.getServerAddress());
            result = false;
        }
        
        return result;
    }

    public abstract boolean disconnect();
    public abstract boolean send(byte[] data);
 
        
    protected void handleException(SocketCode statusCode) {
        // Set at once so the TCP reader loop stops and does not report the same failure again; the
        // status callback is queued before the disconnect and runs first.
        state = SocketState.Disconnecting;
        _engine.enqueueStatusCallback(statusCode);
        _engine.enqueueActionForDispatch(new Runnable() {
            public void run() {
                disconnect();
            }
        });
    }
    
    /**
     * Parses an "address:port" string into serverAddress and serverPort.
     */
    protected boolean tryParseAddress(String addressAndPort) {
        if (StringUtil.isEmpty(addressAndPort)) {
            return false;
        }
        
        // find port
        int colonIndex = addressAndPort.lastIndexOf(':');
        
        // return false if not found
        if (colonIndex <= 0) {
            return false;
        }
        
        // The last colon splits off the port, and a colon at index 0 is rejected as well. Several
        // colons are accepted only if brackets are present, as in "[::1]:8080", which gives
        // address "[::1]" and port 8080.
        if (addressAndPort.indexOf(':') != colonIndex) {
            if (!addressAndPort.contains("[") || !addressAndPort.contains("]")) {
                return false;
            }
        }
        
        // save address
        serverAddress = addressAndPort.substring(0, colonIndex);
        
        // try port
        try {
            // serverAddress is already set at this point, so a bad port still replaces the address
            // even though the method returns false.
            serverPort = Integer.parseInt(addressAndPort.substring(colonIndex + 1));
        } catch (Exception e) {
            return false;
        }
        
        return true;
    }

}
