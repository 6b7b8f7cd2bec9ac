// Stand-in for the com.taurus framework (not available): zlib compression, MD5 and ITObject-to-map helpers.
package com.taurus.core.util;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class Utils {
    private Utils() {
    }

    /** zlib of the whole array. */
    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /** Inverse of compress; throws on data that is not zlib. */
    static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 2));
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated zlib data");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }

    /** Reads the stream to its end and inflates it; null when that fails. */
    public static byte[] uncompress(InputStream in) {
        try {
            return inflate(in.readAllBytes());
        } catch (IOException | DataFormatException e) {
            return null;
        }
    }

    /** Copies every non-null field into the map as its string form (objects and arrays as JSON). */
    public static void objectToMap(ITObject obj, Map<String, String> map) {
        for (String key : obj.getKeys()) {
            Object v = obj.get(key);
            if (v == null) {
                continue;
            }
            if (v instanceof ITObject) {
                map.put(key, ((ITObject) v).toJson());
            } else if (v instanceof ITArray) {
                map.put(key, ((ITArray) v).toJson());
            } else {
                map.put(key, String.valueOf(v));
            }
        }
    }

    public static String getMD5Hash(String s) {
        return MD5.getInstance().getHash(s);
    }
}
