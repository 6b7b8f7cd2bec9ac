// Stand-in for a game server (not available), for the TCP client of com.group.service.io. Frames are
// [1 byte: 1 = zlib-compressed][4-byte big-endian length][binary TObject {a: action byte, p: params}], the body
// compressed when it is longer than 100 bytes, as the client does. It answers a ping (a 0) with a ping, a request
// (a 1, p {$c, $gi, $p}) with {$gi, $r 0, $p: the request's params plus "cmd" = the command}, and push() sends
// an event (a 2, p {$c, $p}) to every connected client.
package gameserver;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.ByteArray;
import com.taurus.core.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    private static final int COMPRESS_ABOVE = 100;

    private final int port;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public GameServer(int port) {
        this.port = port;
    }

    /** Starts a game server on the port given as the first argument and keeps running. */
    public static void main(String[] args) throws Exception {
        System.out.println("game server on port " + new GameServer(Integer.parseInt(args[0])).start());
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1; returns the bound port. */
    public int start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "game-server-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "game-server-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                boolean compressed = in.readByte() > 0;
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                ByteArray data = new ByteArray(body);
                if (compressed) {
                    data.uncompress();
                }
                ITObject packet = TObject.newFromBinaryData(data.bytes());
                int action = packet.getByte("a");
                ITObject p = packet.getTObject("p");
                if (action == 0) {
                    send(s, 0, TObject.newInstance());
                } else if (action == 1) {
                    ITObject result = p.getTObject("$p") != null
                            ? TObject.newFromBinaryData(p.getTObject("$p").toBinary()) : TObject.newInstance();
                    result.putString("cmd", p.getString("$c"));
                    ITObject reply = TObject.newInstance();
                    reply.putInt("$gi", p.getInt("$gi"));
                    reply.putInt("$r", 0);
                    reply.putTObject("$p", result);
                    send(s, 1, reply);
                }
            }
        } catch (Exception e) {
            // the connection ended (or sent something unreadable): drop it
        } finally {
            clients.remove(s);
            close(s);
        }
    }

    /** Sends the event to every connected client. */
    public void push(String cmd, ITObject params) {
        ITObject evt = TObject.newInstance();
        evt.putString("$c", cmd);
        evt.putTObject("$p", params);
        for (Socket s : clients) {
            try {
                send(s, 2, evt);
            } catch (IOException e) {
                clients.remove(s);
                close(s);
            }
        }
    }

    private static void send(Socket s, int action, ITObject params) throws IOException {
        ITObject packet = TObject.newInstance();
        packet.putByte("a", (byte) action);
        packet.putTObject("p", params);
        byte[] bytes = packet.toBinary();
        boolean compress = bytes.length > COMPRESS_ABOVE;
        if (compress) {
            bytes = Utils.compress(bytes);
        }
        ByteArray frame = new ByteArray();
        frame.writeByte((byte) (compress ? 1 : 0));
        frame.writeInt(bytes.length);
        frame.writeBytes(bytes);
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(frame.bytes());
            out.flush();
        }
    }

    /** Closes the server's side of every connection. */
    public void closeClients() {
        for (Socket s : clients) {
            clients.remove(s);
            close(s);
        }
    }

    public void stop() {
        if (server != null) {
            close(server);
        }
        closeClients();
    }

    private static void close(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) {
            // already closed
        }
    }
}
