/*
 * Drives the TaurusClient/SocketEngine TCP stack against an in-process GameServer, or against a
 * bare ServerSocket that the test answers by hand. The frames the test builds and parses are a
 * flag byte (above 0 means compressed), an int length, then a binary TObject whose "a" byte is the
 * action and "p" the payload. Requests and replies use action 1 (request keys $c, $p, $gi; reply
 * keys $gi, $r, $p), events use action 2 ($c, $p). Listener callbacks are collected through
 * NetManager.processEvents, so every wait goes through pump, which calls it in a loop.
 * pongsWithoutAndWithPings and packetReaderReassemblesFrames instead call the package-private
 * LagMonitor and packet handler of a SocketEngine built with null, without any socket.
 */
package com.group.service.io;

import static org.junit.jupiter.api.Assertions.*;

import com.group.service.Message;
import com.group.service.MessageResponse;
import com.group.service.NetManager;
import com.group.service.SocketCode;
import com.group.service.TaurusClient;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.ByteArray;
import com.taurus.core.util.Utils;

import gameserver.GameServer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class TcpClientTest {
    /**
     * 3000 characters, large enough that a request carrying it must be compressed
     * (requestFramesAndReplyMatching), while obj("n", 1) must not be.
     */
    private static final String BIG = "x".repeat(3000);

    /** Connect, a large compressed request answered, a pushed event, ping measured, server close and refused connect reported, killConnection drops. */
    @Test
    void tcpClientTalksToGameServer() throws Exception {
        // Port 0 lets the OS choose; start returns the port actually bound.
        GameServer gs = new GameServer(0);
        int port = gs.start();
        try {
            List<SocketCode> codes = new ArrayList<>();
            List<Message> events = new ArrayList<>();
            TaurusClient c = connect(port, codes, events);
            MessageResponse[] box = new MessageResponse[1];
            // A one-slot array lets the lambda hand the response back to the test thread.
            c.send("room/join", obj("s", BIG), r -> box[0] = r);
            pump(() -> box[0] != null);
            assertEquals(0, box[0].returnCode);
            // The server is expected to echo the command under cmd and the sent string under s.
            assertEquals("room/join", box[0].messageData.param.getString("cmd"));
            assertEquals(BIG, box[0].messageData.param.getString("s"));
            gs.push("player_in", obj("seat", 3));
            pump(() -> !events.isEmpty());
            assertEquals("player_in", events.get(0).command);
            assertEquals(3, events.get(0).param.getInt("seat"));
            // 1000 is the average before any real round trip (see pongsWithoutAndWithPings), so
            // this waits until one ping has been measured.
            pump(() -> c.getAveragePingTime() < 1000);
            gs.closeClients();
            // The first code is Connect; waiting for a second one catches the report of the
            // server's close.
            pump(() -> codes.size() > 1);
            assertEquals(List.of(SocketCode.Connect, SocketCode.DisconnectByServer), codes);
            assertFalse(c.isConnected());
            c.killConnection();

            // Killing a connected client and then processing events must drop it from NetManager's
            // registry by id.
            TaurusClient k = connect(port, new ArrayList<>(), events);
            k.killConnection();
            NetManager.processEvents();
            assertNull(NetManager.getNetClient(k.getId()));
            assertFalse(k.isConnected());
        } finally {
            gs.stop();
        }
        // After gs.stop nothing listens on the port. client is used instead of connect because
        // connect would assert Connect.
        List<SocketCode> codes = new ArrayList<>();
        TaurusClient dead = client(port, codes, new ArrayList<>());
        pump(() -> !codes.isEmpty());
        assertEquals(SocketCode.ExceptionOnConnect, codes.get(0));
        dead.killConnection();
    }

    /** A client whose link the server closed connects again and gets Connect. */
    @Test
    void reconnectAfterServerClose() throws Exception {
        GameServer gs = new GameServer(0);
        int port = gs.start();
        try {
            List<SocketCode> codes = new ArrayList<>();
            TaurusClient c = connect(port, codes, new ArrayList<>());
            gs.closeClients();
            pump(() -> codes.size() > 1);
            // The same client object connects again; codes should then read Connect, the server
            // close, then a new Connect at index 2.
            c.connect();
            pump(() -> codes.size() > 2);
            assertEquals(SocketCode.Connect, codes.get(2));
            assertTrue(c.isConnected());
            c.killConnection();
        } finally {
            gs.stop();
        }
    }

    /** A server that never answers: TimeoutDisconnect comes once and the socket is closed. */
    @Test
    void timeoutDisconnectsOnce() throws Exception {
        // TIMEOUT_TIME is static and shared, so it is restored in finally.
        int timeout = NetManager.TIMEOUT_TIME;
        // accept is never called and nothing is ever written, yet the loopback connect still
        // completes, so the client sees Connect and then silence.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<SocketCode> codes = new ArrayList<>();
            TaurusClient c = connect(ss.getLocalPort(), codes, new ArrayList<>());
            NetManager.TIMEOUT_TIME = 1; // after connect, so pings keep their 10 s interval and none meets the close
            // pump serves as a fixed 3.5 s wait here; a second TimeoutDisconnect in that time
            // would break the exact list below.
            long end = System.currentTimeMillis() + 3500;
            pump(() -> System.currentTimeMillis() > end);
            assertEquals(List.of(SocketCode.Connect, SocketCode.TimeoutDisconnect), codes);
            assertFalse(c.isConnected());
            c.killConnection();
        } finally {
            NetManager.TIMEOUT_TIME = timeout;
        }
    }

    /** A pong with no ping pending is ignored; pings sent while pongs are read keep the ping time measured. */
    @Test
    void pongsWithoutAndWithPings() throws Exception {
        LagMonitor lag = new SocketEngine(null)._lagMonitor;
        // A pong with no ping pending must leave the average at its starting 1000.
        lag.fnPingPong();
        assertEquals(1000, lag.getAveragePingTime());
        // 200000 pings on another thread race against pongs read on this one. The sequential
        // rounds below then check that the measurement still works.
        Thread pings = new Thread(() -> {
            for (int i = 0; i < 200000; i++) {
                lag.run();
            }
        });
        pings.start();
        while (pings.isAlive()) {
            lag.fnPingPong();
        }
        // Each round sends a ping, waits 20 ms and reads a pong, so every measured round trip is
        // at least 20 ms and so is the average.
        for (int i = 0; i < 10; i++) {
            lag.run();
            Thread.sleep(20);
            lag.fnPingPong();
        }
        assertTrue(lag.getAveragePingTime() >= 20);
    }

    /** IOHandler.onDataRead: frames split over reads, merged in one read, compressed, or after an undecodable one all arrive in order. */
    @Test
    void packetReaderReassemblesFrames() throws Exception {
        ByteArray stream = new ByteArray();
        stream.writeBytes(frame(2, event("a", obj("n", 1)), false));
        stream.writeBytes(frame(2, event("b", obj("s", BIG)), true));
        // The flag says compressed, but the 5 bytes are not compressed data, so this frame cannot
        // be decoded. The expected "abcd" shows that it is dropped and reading resumes at frame c,
        // since its length is still known.
        stream.writeByte((byte) 1);
        stream.writeInt(5);
        stream.writeBytes("junk!".getBytes());
        stream.writeBytes(frame(2, event("c", obj("n", 3)), true));
        stream.writeBytes(frame(2, event("d", obj("n", 4)), false));
        byte[] all = stream.bytes();
        // Step 1 feeds one byte per read, 7 splits frames at uneven offsets, and all.length
        // delivers every frame in one read.
        for (int step : new int[] { 1, 7, all.length }) {
            SocketEngine e = new SocketEngine(null);
            List<Message> got = new ArrayList<>();
            e.setOnEvent(got::add);
            for (int i = 0; i < all.length; i += step) {
                e._packetHandler.onDataRead(new ByteArray(Arrays.copyOfRange(all, i, Math.min(all.length, i + step))));
            }
            // Decoded messages reach the setOnEvent listener only when processEvent runs.
            e.processEvent();
            e.disconnect();
            assertEquals("abcd", got.stream().map(m -> m.command).reduce("", String::concat), "step " + step);
            assertEquals(BIG, got.get(1).param.getString("s"));
            assertEquals(4, got.get(3).param.getInt("n"));
        }
    }

    /** Requests are compressed only above the protocol compression size; replies find their callback by $gi in any order. */
    @Test
    void requestFramesAndReplyMatching() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TaurusClient c = connect(ss.getLocalPort(), new ArrayList<>(), new ArrayList<>());
            try (Socket s = ss.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                MessageResponse[] r = new MessageResponse[2];
                c.send("small", obj("n", 1), x -> r[0] = x);
                c.send("large", obj("s", BIG), x -> r[1] = x);
                // The small request was sent first, so it is read first; request checks each
                // frame's compression flag.
                ITObject small = request(in, false);
                ITObject large = request(in, true);
                assertEquals("small", small.getString("$c"));
                assertEquals(BIG, large.getTObject("$p").getString("s"));
                // The large request is answered first to show that callbacks are matched by $gi
                // and not by order.
                ITObject reply = obj("$gi", large.getInt("$gi"));
                reply.putInt("$r", 0);
                reply.putTObject("$p", obj("who", "large"));
                s.getOutputStream().write(frame(1, reply, false));
                reply = obj("$gi", small.getInt("$gi"));
                // This reply has $r 5 and no $p; the callback is still expected to see the command
                // "small" it was sent with.
                reply.putInt("$r", 5);
                s.getOutputStream().write(frame(1, reply, false));
                pump(() -> r[0] != null && r[1] != null);
                assertEquals("large", r[1].messageData.param.getString("who"));
                assertEquals(5, r[0].returnCode);
                assertEquals("small", r[0].messageData.command);
            }
            c.killConnection();
        }
    }

    /**
     * Reads frames one by one from the client's side of the socket, uncompressing when the flag
     * byte is above 0. It skips any frame whose action is not 1 and asserts the compression flag
     * only on the request it returns.
     */
    private static ITObject request(DataInputStream in, boolean compressed) throws Exception {
        while (true) {
            boolean z = in.readByte() > 0;
            ByteArray body = new ByteArray(in.readNBytes(in.readInt()));
            if (z) {
                body.uncompress();
            }
            ITObject packet = TObject.newFromBinaryData(body.bytes());
            if (packet.getByte("a") == 1) {
                assertEquals(compressed, z);
                return packet.getTObject("p");
            }
        }
    }

    /**
     * The length written is that of the body after optional compression, which is what request and
     * the client's reader take.
     */
    private static byte[] frame(int action, ITObject p, boolean compress) {
        ITObject packet = TObject.newInstance();
        packet.putByte("a", (byte) action);
        packet.putTObject("p", p);
        byte[] bytes = compress ? Utils.compress(packet.toBinary()) : packet.toBinary();
        ByteArray b = new ByteArray();
        b.writeByte((byte) (compress ? 1 : 0));
        b.writeInt(bytes.length);
        b.writeBytes(bytes);
        return b.bytes();
    }

    private static ITObject event(String cmd, ITObject p) {
        ITObject e = obj("$c", cmd);
        e.putTObject("$p", p);
        return e;
    }

    /**
     * Integers go through putInt; any other value is cast to String, so other types throw
     * ClassCastException.
     */
    private static ITObject obj(String k, Object v) {
        ITObject o = TObject.newInstance();
        if (v instanceof Integer) {
            o.putInt(k, (Integer) v);
        } else {
            o.putString(k, (String) v);
        }
        return o;
    }

    /**
     * Registers the listeners and starts connecting without waiting. Connect events carry every
     * SocketCode the tests check, including disconnects and failed connects.
     */
    private static TaurusClient client(int port, List<SocketCode> codes, List<Message> events) {
        TaurusClient c = new TaurusClient("127.0.0.1:" + port, "game", TaurusClient.ConnectionProtocol.Tcp);
        c.addEventListener(TaurusClient.NetClientEvent.Connect, e -> codes.add((SocketCode) e.getParameter("code")));
        c.addEventListener(TaurusClient.NetClientEvent.OnEvent, e -> events.add((Message) e.getParameter("msg")));
        c.connect();
        return c;
    }

    private static TaurusClient connect(int port, List<SocketCode> codes, List<Message> events) throws Exception {
        TaurusClient c = client(port, codes, events);
        pump(() -> !codes.isEmpty());
        assertEquals(SocketCode.Connect, codes.get(0));
        assertTrue(c.isConnected());
        return c;
    }

    /**
     * Calls processEvents every 5 ms until done holds or 10 s pass, then fails with "timed out" if
     * done is still false.
     */
    private static void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            NetManager.processEvents();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }
}
