/*
 * Turns the TCP byte stream into packets and back. Each frame is one flag byte (nonzero means
 * compressed), a 4-byte payload length, then a serialized object with the action ID under "a" and
 * the parameters under "p". onDataRead passes each received chunk through the state machine in
 * _readState. Every handler consumes a prefix of the chunk, updates _buffer, _expectedLength and
 * _compressed, and returns the rest, so one chunk can finish a packet and start the next. Complete
 * packets go to SystemController.handlePacket, and onDataWrite builds outgoing frames in the same
 * layout.
 */
package com.group.service.io;

import com.group.service.SocketCode;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.ByteArray;
import com.taurus.core.util.Logger;
import com.taurus.core.util.Utils;

import java.io.IOException;

class IOHandler {
	private final Logger logger = Logger.getLogger(IOHandler.class);

	
	private static final String ACTION_ID = "a";
	private static final String PARAM_ID = "p";
	
	static final int INT_BYTE_SIZE = Integer.SIZE / Byte.SIZE;
	
	/**
	 * Shared zero-length result; returning it ends the loop in onDataRead, because that loop runs
	 * only while length is above 0.
	 */
	private static final ByteArray EMPTY_BUFFER = new ByteArray();


	/**
	 * Bytes still to discard after a packet failed to decode; handleInvalidData counts them down.
	 */
	private int _skipBytes = 0;
	private ByteArray _buffer;
	private int _expectedLength = -1;
	private boolean _compressed = false;
	private SocketEngine _engine;
	private SystemController _controller;
	private PacketReadState _readState = PacketReadState.WAIT_NEW_PACKET;
	

	IOHandler(SocketEngine engine, SystemController controller) {
		this._engine = engine;
		this._controller = controller;
	}
	

	/**
	 * Reads the 4-byte length and strips it, so the returned rest starts at the payload. Example:
	 * a 10-byte chunk whose header says 6 returns its last 6 bytes, with the state set to
	 * WAIT_DATA.
	 */
	private ByteArray handleDataSize(ByteArray data) throws Exception {
		int size = data.readInt();
		int pos = INT_BYTE_SIZE;

		// -1 means the size is not available yet: keep the bytes and wait for the rest
		if (size != -1) {
			_expectedLength = size;
			
			data = resizeByteArray(data, pos, data.length() - pos);
			_readState = PacketReadState.WAIT_DATA;
			
		} else {
			_readState = PacketReadState.WAIT_DATA_SIZE_FRAGMENT;
			_buffer.writeBytes(data.bytes());
			data = EMPTY_BUFFER;
		}
		
		return data;
	}
	
	
	/**
	 * Completes a length header split across chunks, where count is the number of header bytes
	 * still missing. Example: with 2 bytes buffered and a 7-byte chunk, count is 2. Those 2 bytes
	 * complete the header, the length is read from the rebuilt 4 bytes, and the other 5 bytes are
	 * returned.
	 */
	private ByteArray handleDataSizeFragment(ByteArray data) throws Exception {
		int count = INT_BYTE_SIZE - _buffer.length();
		
		if (data.length() >= count) {
			_buffer.writeBytes(data.bytes(), 0, count);
			
			int headerSize = INT_BYTE_SIZE;
			ByteArray header = new ByteArray();
			header.writeBytes(_buffer.bytes(), 0, headerSize);
			header.position(0);
			
			_expectedLength = header.readInt();
			// The buffer must be empty here because handlePacketData measures the payload received
			// so far by _buffer.length().
			_buffer = new ByteArray();
			_readState = PacketReadState.WAIT_DATA;

			if (data.length() > count) {
				data = resizeByteArray(data, count, data.length() - count);
	
			} else {
				data = EMPTY_BUFFER;
			}
		} else {
			_buffer.writeBytes(data.bytes());
			data = EMPTY_BUFFER;
		}
		
		return data;
	}
	
	
	/**
	 * After a failure, drops up to _skipBytes from this chunk and returns the rest. Once the count
	 * is 0, the next pass sees the same data in WAIT_NEW_PACKET. Example: with 10 to skip and an
	 * 8-byte chunk, all 8 bytes are dropped and 2 remain for the next chunk.
	 */
	private ByteArray handleInvalidData(ByteArray data) {
		if (_skipBytes == 0) {
			_readState = PacketReadState.WAIT_NEW_PACKET;
			
		} else {
			int pos = Math.min(data.length(), _skipBytes);
			data = resizeByteArray(data, pos, data.length() - pos);
			_skipBytes -= pos;
		}
		
		return data;
	}
	

	private ByteArray handleNewPacket(ByteArray data) throws Exception {
		_buffer = new ByteArray();
		_expectedLength = -1;
		_compressed = data.readByte() > 0;
		data = resizeByteArray(data, 1, data.length() - 1);
		_readState = PacketReadState.WAIT_DATA_SIZE;

		return data;
	}
	

	/**
	 * Appends up to count bytes, which is what the current payload still lacks, and dispatches
	 * once the payload is whole. Example: with 10 expected, 4 buffered and a 9-byte chunk, count
	 * is 6; six bytes complete the packet and the last 3 are returned for the next frame.
	 */
	private ByteArray handlePacketData(ByteArray data) throws Exception {
		int count = _expectedLength - _buffer.length();			
		boolean hasExtra = data.length() > count;
		// Kept so the catch block can hand back the chunk as it arrived.
		ByteArray original = new ByteArray(data.bytes());
		
		try {
			if (data.length() >= count) {
				_buffer.writeBytes(data.bytes(), 0, count);
				
				// Decompression waits for the full payload because the length header counts the
				// compressed bytes.
				if (_compressed) {
					_buffer.uncompress();
				}						
			
				dispatchRequest(_buffer);
				_readState = PacketReadState.WAIT_NEW_PACKET;
				
			} else {
				// Fragmented packet. Wait for next onData.
				_buffer.writeBytes(data.bytes()); 
			}
			
			if (hasExtra) {
				data = resizeByteArray(data, count, data.length() - count);
			} else {
				data = EMPTY_BUFFER;
			}
			
		} catch (Exception e) {
			logger.error("Error handling data ", e);
			
			// On a decode or dispatch failure, the next count bytes of the chunk as received are
			// skipped, and anything after them is read as a new frame.
			_skipBytes = count;
			_readState = PacketReadState.INVALID_DATA;
			
			data = original;
		}
		
		return data;
	}
	
	
	/**
	 * Decodes the payload, rejects it without an action ID, and calls the controller on the thread
	 * that read the data.
	 */
	private void dispatchRequest(ByteArray _buffer) throws IOException {
		ITObject requestObject = TObject.newFromBinaryData(_buffer.bytes());
		Packet packet = new Packet();
		
		// Read Action ID
		if (requestObject.isNull(ACTION_ID)) {
			throw new IOException("Request rejected: No Action ID in request!");
		}
		packet.actionID = requestObject.getByte(ACTION_ID);
		
		// Read parameters
		packet.parameters = requestObject.getTObject(PARAM_ID);

		_controller.handlePacket(packet);
	}
	
	
	/**
	 * This is the entry point of every packet received
	 * 
	 * @param data
	 * @throws IOException
	 */
	public void onDataRead(ByteArray data) throws IOException {
		if (data.length() == 0) {
			throw new IOException("Unexpected empty packet data: no readable bytes available!");
		}
		
		// Handlers then work on fresh tails made by resizeByteArray.
		data.position(0);
		
		try {
			// Each pass either shortens the chunk or changes state. An exception thrown here drops
			// the rest of the chunk and leaves _readState unchanged.
			while (data.length() > 0) {
				if (_readState == PacketReadState.WAIT_NEW_PACKET) {
					data = handleNewPacket(data);
				}
				else if (_readState == PacketReadState.WAIT_DATA_SIZE) {
					data = handleDataSize(data);
				}
				else if (_readState == PacketReadState.WAIT_DATA_SIZE_FRAGMENT) {
					data = handleDataSizeFragment(data);
				}
				else if (_readState == PacketReadState.WAIT_DATA) {
					data = handlePacketData(data);
				}
				else if (_readState == PacketReadState.INVALID_DATA) {
					data = handleInvalidData(data);
				}
			}
			
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Compresses payloads larger than the engine's threshold, so a 150-byte payload is sent with
	 * flag 1. Nothing is sent while the socket is not connected, and a failed send queues
	 * SendError for processEvent.
	 */
	public void onDataWrite(Packet packet) throws IOException {
		ByteArray binData = new ByteArray();
		
		ITObject obj = new TObject();
		obj.putByte(ACTION_ID, (byte)packet.actionID);
		obj.putTObject(PARAM_ID, packet.parameters);
		
		byte[] bytes = obj.toBinary();
		boolean compression = bytes.length > _engine.getProtocolCompression();
		
		if (compression) {
			bytes = Utils.compress(bytes);
		}
		
		binData.writeByte((byte)(compression ? 1 : 0));
		// Length after compression, which is the count handlePacketData waits for.
		binData.writeInt(bytes.length);
		binData.writeBytes(bytes);
		
		if (_engine._socket.isConnected() && !_engine._socket.send(binData.bytes())){
			_engine.enqueueStatusCallback(SocketCode.SendError);
		}
	}
	
	
	/**
	 * Copies len bytes starting at pos; callers pass pos + len equal to the array length, so the
	 * result is the tail after pos.
	 */
	private ByteArray resizeByteArray(ByteArray array, int pos, int len) {
		byte[] dst = new byte[len];
		System.arraycopy(array.bytes(), pos, dst, 0, len);
		return new ByteArray(dst);
	}
	
	
	enum PacketReadState {
		WAIT_NEW_PACKET,
		WAIT_DATA_SIZE,
		WAIT_DATA_SIZE_FRAGMENT,
		WAIT_DATA,
		INVALID_DATA
	}
}
