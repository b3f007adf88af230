/*
 * Robolectric tests of the RoseTcp plugin against real loopback server sockets. connect, send and
 * close calls go through the bridge with base64 payloads, and connect, data, end and error events
 * come back to listeners tagged with the socket id. The tests cover a full exchange, a peer close,
 * a refused port, reconnecting an id that is already open, and argument errors.
 */
package com.gardeza.app;

import static com.gardeza.app.AppHarness.*;
import static org.junit.Assert.*;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RoseTcpPluginTest {
    /**
     * The numeric text form of the loopback address.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    private static String connect(int id, int port) {
        return "{id:" + id + ",host:'" + HOST + "',port:" + port + "}";
    }

    private static String send(int id, String text) {
        // NO_WRAP keeps the base64 on one line inside the quoted literal.
        return "{id:" + id + ",data:'" + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "'}";
    }

    private static String read(Socket peer, int n) throws Exception {
        byte[] buf = new byte[n];
        InputStream in = peer.getInputStream();
        // Loops because a single read may return fewer bytes than asked for.
        for (int off = 0; off < n; ) off += in.read(buf, off, n - off);
        return new String(buf, StandardCharsets.UTF_8);
    }

    private static boolean has(String listener, int id) {
        // Any event whose "id" equals the socket id counts.
        return events(listener).stream().anyMatch(e -> e.optInt("id") == id);
    }

    @Test
    public void connectSendReceiveAndClose() throws Exception {
        // Backlog 5 lets connections wait in the queue until accept is called.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            MainActivity activity = start();
            String connected = listen(activity, "RoseTcp", "connect");
            String data = listen(activity, "RoseTcp", "data");
            String ended = listen(activity, "RoseTcp", "end");
            resolved(activity, "RoseTcp", "connect", connect(1, server.getLocalPort()));
            try (Socket peer = server.accept()) {
                // The test waits for the connect event, not just the resolved call, before it
                // sends.
                waitFor(() -> has(connected, 1));
                resolved(activity, "RoseTcp", "send", send(1, "hello"));
                assertEquals("hello", read(peer, 5));
                peer.getOutputStream().write("world".getBytes(StandardCharsets.UTF_8));
                waitFor(() -> has(data, 1));
                JSONObject chunk = events(data).get(0);
                // Incoming bytes arrive base64-encoded in the event's data field.
                assertEquals("world", new String(Base64.decode(chunk.getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
                resolved(activity, "RoseTcp", "close", "{id:1}");
                waitFor(() -> has(ended, 1));
                // After close, the peer reads end of stream, -1.
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }

    @Test
    public void peerCloseEndsRefusedPortErrsAndReconnectReplaces() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            MainActivity activity = start();
            String ended = listen(activity, "RoseTcp", "end");
            String errors = listen(activity, "RoseTcp", "error");
            resolved(activity, "RoseTcp", "connect", connect(1, server.getLocalPort()));
            // Accepting and then closing at once makes the peer hang up, which must raise end for
            // id 1.
            server.accept().close();
            waitFor(() -> has(ended, 1));

            int closedPort;
            // Bound and then closed straight away, so nothing is likely listening on the port and
            // the connect is refused.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = closed.getLocalPort();
            }
            resolved(activity, "RoseTcp", "connect", connect(2, closedPort));
            waitFor(() -> has(errors, 2));

            resolved(activity, "RoseTcp", "connect", connect(3, server.getLocalPort()));
            try (Socket first = server.accept()) {
                // Connecting id 3 again replaces the first socket: first reads -1, end fires for
                // 3, and later sends go to the new socket.
                resolved(activity, "RoseTcp", "connect", connect(3, server.getLocalPort()));
                try (Socket second = server.accept()) {
                    assertEquals(-1, first.getInputStream().read());
                    waitFor(() -> has(ended, 3));
                    resolved(activity, "RoseTcp", "send", send(3, "again"));
                    assertEquals("again", read(second, 5));
                }
            }
        }
    }

    @Test
    public void rejectsMissingArgumentsUnknownIdsAndBadBase64() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            MainActivity activity = start();
            // host is missing from these options.
            assertEquals("connect requires id, host and port", rejected(activity, "RoseTcp", "connect", "{id:1,port:1}"));
            // Sending on an id that was never connected is rejected.
            assertEquals("socket 9 is not open", rejected(activity, "RoseTcp", "send", send(9, "x")));
            resolved(activity, "RoseTcp", "connect", connect(1, server.getLocalPort()));
            // "A" is a single character, too short to be valid base64.
            assertEquals("send payload is not valid base64", rejected(activity, "RoseTcp", "send", "{id:1,data:'A'}"));
        }
    }
}
