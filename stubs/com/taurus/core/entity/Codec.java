// Stand-in for the com.taurus framework (not available): JSON (through Gson) and binary forms of TObject/TArray.
// Binary form: a type tag byte, then the value (DataOutputStream, big-endian); objects are a count and
// (key, value) pairs in order, arrays a count and values.
package com.taurus.core.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Codec {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static final byte NULL = 0;
    private static final byte BOOL = 1;
    private static final byte BYTE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 5;
    private static final byte STRING = 6;
    private static final byte OBJECT = 7;
    private static final byte ARRAY = 8;

    private Codec() {
    }

    // ---- JSON

    static String toJson(Object value) {
        return GSON.toJson(toElement(value));
    }

    private static JsonElement toElement(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof ITObject) {
            ITObject o = (ITObject) v;
            JsonObject json = new JsonObject();
            for (String key : o.getKeys()) {
                json.add(key, toElement(o.get(key)));
            }
            return json;
        } else if (v instanceof ITArray) {
            ITArray a = (ITArray) v;
            JsonArray json = new JsonArray();
            for (int i = 0; i < a.size(); i++) {
                json.add(toElement(a.get(i)));
            }
            return json;
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return new JsonPrimitive(v.toString());
    }

    static ITObject objectFromJson(String json) {
        JsonElement e = JsonParser.parseString(json);
        if (!e.isJsonObject()) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
        return (ITObject) fromElement(e);
    }

    static ITArray arrayFromJson(String json) {
        JsonElement e = JsonParser.parseString(json);
        if (!e.isJsonArray()) {
            throw new IllegalArgumentException("not a JSON array: " + json);
        }
        return (ITArray) fromElement(e);
    }

    private static Object fromElement(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        } else if (e.isJsonObject()) {
            TObject o = new TObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                o.set(en.getKey(), fromElement(en.getValue()));
            }
            return o;
        } else if (e.isJsonArray()) {
            TArray a = new TArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(fromElement(x));
            }
            return a;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        } else if (p.isNumber()) {
            return number(p.getAsString());
        }
        return p.getAsString();
    }

    /** Integer when it fits, else Long; fractions (and what fits neither) as Double. */
    private static Number number(String s) {
        if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
            try {
                long l = Long.parseLong(s);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return (int) l;
                }
                return l;
            } catch (NumberFormatException ignored) {
                // too big for a long
            }
        }
        return Double.parseDouble(s);
    }

    // ---- binary

    static byte[] toBinary(ITObject obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out, obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void write(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(NULL);
        } else if (v instanceof Boolean) {
            out.writeByte(BOOL);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Byte) {
            out.writeByte(BYTE);
            out.writeByte((Byte) v);
        } else if (v instanceof Integer || v instanceof Short) {
            out.writeByte(INT);
            out.writeInt(((Number) v).intValue());
        } else if (v instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) v);
        } else if (v instanceof Number) {
            out.writeByte(DOUBLE);
            out.writeDouble(((Number) v).doubleValue());
        } else if (v instanceof ITObject) {
            ITObject o = (ITObject) v;
            out.writeByte(OBJECT);
            out.writeInt(o.getKeys().size());
            for (String key : o.getKeys()) {
                writeString(out, key);
                write(out, o.get(key));
            }
        } else if (v instanceof ITArray) {
            ITArray a = (ITArray) v;
            out.writeByte(ARRAY);
            out.writeInt(a.size());
            for (int i = 0; i < a.size(); i++) {
                write(out, a.get(i));
            }
        } else {
            out.writeByte(STRING);
            writeString(out, v.toString());
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    static ITObject objectFromBinary(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            Object v = read(in);
            if (!(v instanceof ITObject)) {
                throw new IllegalArgumentException("binary data is not a TObject");
            }
            return (ITObject) v;
        } catch (IOException e) {
            throw new IllegalArgumentException("bad binary TObject", e);
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case BOOL:
                return in.readBoolean();
            case BYTE:
                return in.readByte();
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case DOUBLE:
                return in.readDouble();
            case STRING:
                return readString(in);
            case OBJECT: {
                int n = count(in);
                TObject o = new TObject();
                for (int i = 0; i < n; i++) {
                    String key = readString(in);
                    o.set(key, read(in));
                }
                return o;
            }
            case ARRAY: {
                int n = count(in);
                TArray a = new TArray();
                for (int i = 0; i < n; i++) {
                    a.add(read(in));
                }
                return a;
            }
            default:
                throw new IOException("unknown type tag " + tag);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[count(in)];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** A count or length, which can never exceed the bytes left. */
    private static int count(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw new IOException("bad length " + n);
        }
        return n;
    }
}
