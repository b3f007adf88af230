/*
 * Bridges JS calls to raw TCP sockets keyed by a numeric id. connect stores a new Conn in the
 * shared map, replacing and closing any earlier one with that id, and resolves at once. A
 * dedicated thread then connects and runs pump, which reads until end of stream or failure. send
 * decodes base64 and queues the write on that connection's single-thread writer, so writes keep
 * their order. finish runs once per Conn and turns the outcome into an end or error event; a close
 * requested from JS is reported as end.
 */
package com.gardeza.app;

import android.app.Activity;
import android.util.Base64;
import android.util.SparseArray;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Raw TCP client exposed to JS.
 *
 * <p>A socket is opened, pumped and torn down on request from the JS side; this plugin has no
 * knowledge of what any of the bytes mean.
 *
 * <p>Events are delivered as {@code connect} (the socket is connected), {@code data} (a base64
 * chunk), {@code end} (the socket closed) and {@code error} (anything else that went wrong).
 */
@CapacitorPlugin(name = "RoseTcp")
public class RoseTcpPlugin extends Plugin {
  private static final int READ_BUFFER = 0x4000; // 16 KiB
  private static final int CONNECT_TIMEOUT_MS = 10_000;

  /**
   * Guarded by synchronizing on the map itself, which also guards each Conn's done flag.
   */
  private final SparseArray<Conn> conns = new SparseArray<>();

  @PluginMethod
  public void connect(final PluginCall call) {
    final Integer idArg = call.getInt("id");
    final String host = call.getString("host");
    final Integer port = call.getInt("port");
    if (idArg == null || host == null || host.isEmpty() || port == null) {
      call.reject("connect requires id, host and port");
      return;
    }
    final int id = idArg;
    final Conn conn = new Conn(id);
    Conn previous;
    synchronized (conns) {
      previous = conns.get(id);
      conns.put(id, conn);
    }
    // closedByClient is set before closing so the old connection's thread, whose read or connect
    // then throws, reports end rather than error.
    if (previous != null) {
      previous.closedByClient = true;
      closeSocket(previous);
    }
    // Resolving means only that the attempt started; success or failure arrives later as a connect
    // or error event.
    call.resolve();

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Blocks up to ten seconds; a close from another thread makes it throw, and that failure
          // goes to finish.
          conn.socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
          conn.socket.setTcpNoDelay(true);
          // out is set only after the connection succeeds, so writes queued before this point fail
          // with "not connected" and finish the connection.
          conn.out = conn.socket.getOutputStream();
        } catch (Throwable failure) {
          finish(conn, failure);
          return;
        }
        emit("connect", conn.id, null, null);
        pump(conn);
      }
    }, "rose-tcp-" + id).start();
  }

  @PluginMethod
  public void send(final PluginCall call) {
    Integer idArg = call.getInt("id");
    String data = call.getString("data");
    if (idArg == null || data == null) {
      call.reject("send requires id and data");
      return;
    }
    Conn conn;
    synchronized (conns) {
      conn = conns.get(idArg);
    }
    if (conn == null) {
      call.reject("socket " + idArg + " is not open");
      return;
    }
    final byte[] bytes;
    try {
      bytes = Base64.decode(data, Base64.DEFAULT);
    } catch (IllegalArgumentException invalid) {
      call.reject("send payload is not valid base64");
      return;
    }
    // Resolves once the bytes are queued, before they are written; a write failure surfaces later
    // as an error event.
    call.resolve();

    conn.writer.execute(new Runnable() {
      @Override
      public void run() {
        try {
          OutputStream out = conn.out;
          if (out == null) {
            throw new IOException("socket " + conn.id + " is not connected");
          }
          out.write(bytes);
          out.flush();
        } catch (Throwable failure) {
          finish(conn, failure);
        }
      }
    });
  }

  @PluginMethod
  public void close(PluginCall call) {
    Integer idArg = call.getInt("id");
    if (idArg == null) {
      call.reject("close requires id");
      return;
    }
    Conn conn;
    synchronized (conns) {
      conn = conns.get(idArg);
    }
    if (conn != null) {
      // Closing the socket makes the blocked read in pump throw; finish then emits end because
      // closedByClient is set.
      conn.closedByClient = true;
      closeSocket(conn);
    }
    call.resolve();
  }

  /** Tears every socket down when the plugin is destroyed. */
  @Override
  protected void handleOnDestroy() {
    List<Conn> all = new ArrayList<>();
    synchronized (conns) {
      for (int i = 0; i < conns.size(); i++) {
        all.add(conns.valueAt(i));
      }
      conns.clear();
    }
    for (Conn conn : all) {
      conn.closedByClient = true;
      closeSocket(conn);
      // shutdownNow drops writes still queued, unlike the plain shutdown in finish.
      conn.writer.shutdownNow();
    }
    super.handleOnDestroy();
  }

  /** Reads until the peer closes the socket or it fails. */
  private void pump(Conn conn) {
    byte[] buffer = new byte[READ_BUFFER];
    try {
      InputStream in = conn.socket.getInputStream();
      int n;
      // read returns -1 at end of stream, which leaves the loop and reports end.
      while ((n = in.read(buffer)) >= 0) {
        if (n > 0) {
          // NO_WRAP keeps each chunk on one line, e.g. 3 bytes become 4 characters with no
          // trailing newline.
          emit("data", conn.id, "data", Base64.encodeToString(buffer, 0, n, Base64.NO_WRAP));
        }
      }
      finish(conn, null);
    } catch (Throwable failure) {
      finish(conn, failure);
    }
  }

  private void finish(Conn conn, Throwable cause) {
    boolean local;
    synchronized (conns) {
      // Makes finish run once even when pump and a queued write both fail.
      if (conn.done) {
        return;
      }
      conn.done = true;
      local = conn.closedByClient;
      // Identity check so a Conn replaced by a newer connect with the same id does not remove its
      // successor.
      if (conns.get(conn.id) == conn) {
        conns.remove(conn.id);
      }
    }
    closeSocket(conn);
    // Queued writes still run and fail on the closed socket, but their finish calls return early.
    conn.writer.shutdown();
    if (cause == null || local) {
      emit("end", conn.id, null, null);
    } else {
      String message = cause.getMessage();
      // Falls back to toString when the exception has no message.
      emit("error", conn.id, "message", message != null ? message : cause.toString());
    }
  }

  private static void closeSocket(Conn conn) {
    try {
      conn.socket.close();
    } catch (IOException ignored) {
      // Nothing to do if closing fails.
    }
  }

  /**
   * Delivers an event to JS listeners, on the UI thread when an activity is available.
   */
  private void emit(final String event, final int id, final String key, final String value) {
    final JSObject payload = new JSObject();
    payload.put("id", id);
    if (key != null) {
      payload.put(key, value);
    }
    Activity activity = getActivity();
    if (activity == null) {
      notifyListeners(event, payload);
      return;
    }
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        notifyListeners(event, payload);
      }
    });
  }

  private static final class Conn {
    final int id;
    final Socket socket = new Socket();
    final ExecutorService writer = Executors.newSingleThreadExecutor();
    volatile OutputStream out;
    volatile boolean closedByClient;
    /**
     * Plain field, read and written only while holding the conns lock.
     */
    boolean done;

    Conn(int id) {
      this.id = id;
    }
  }
}
