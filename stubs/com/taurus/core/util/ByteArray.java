// Stand-in for the com.taurus framework (not available): a growable byte buffer with one position for reading
// and writing; ints are 4 bytes big-endian; compress/uncompress apply zlib to the whole buffer.
package com.taurus.core.util;

import java.util.Arrays;
import java.util.zip.DataFormatException;

public class ByteArray {
    private byte[] buf;
    private int length;
    private int position;

    public ByteArray() {
        buf = new byte[32];
    }

    public ByteArray(byte[] data) {
        buf = data.clone();
        length = data.length;
    }

    public int length() {
        return length;
    }

    /** The whole content, whatever the position. */
    public byte[] bytes() {
        return Arrays.copyOf(buf, length);
    }

    public void position(int pos) {
        position = pos;
    }

    public byte readByte() {
        if (position >= length) {
            throw new IndexOutOfBoundsException("no byte left");
        }
        return buf[position++];
    }

    /** The next 4 bytes as a big-endian int, or -1 when fewer than 4 are left. */
    public int readInt() {
        if (length - position < 4) {
            return -1;
        }
        int v = ((buf[position] & 0xff) << 24) | ((buf[position + 1] & 0xff) << 16)
                | ((buf[position + 2] & 0xff) << 8) | (buf[position + 3] & 0xff);
        position += 4;
        return v;
    }

    public void writeByte(byte b) {
        ensure(1);
        buf[position++] = b;
        length = Math.max(length, position);
    }

    public void writeInt(int v) {
        writeByte((byte) (v >>> 24));
        writeByte((byte) (v >>> 16));
        writeByte((byte) (v >>> 8));
        writeByte((byte) v);
    }

    public void writeBytes(byte[] data) {
        writeBytes(data, 0, data.length);
    }

    public void writeBytes(byte[] data, int off, int len) {
        ensure(len);
        System.arraycopy(data, off, buf, position, len);
        position += len;
        length = Math.max(length, position);
    }

    public void compress() {
        replace(Utils.compress(bytes()));
    }

    public void uncompress() throws DataFormatException {
        replace(Utils.inflate(bytes()));
    }

    private void replace(byte[] data) {
        buf = data;
        length = data.length;
        position = 0;
    }

    private void ensure(int more) {
        if (position + more > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, position + more));
        }
    }
}
