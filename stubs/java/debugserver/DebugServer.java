// Stand-in for the debug server on the developer's computer: a WebSocket server on 127.0.0.1 that
// prints each frame the app sends and sends the app the commands typed on stdin.
package debugserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class DebugServer extends WebSocketServer {
    public final List<String> frames = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public DebugServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static DebugServer open(int port) throws InterruptedException {
        DebugServer server = new DebugServer(port);
        server.start();
        server.started.await();
        return server;
    }

    public void command(String line) {
        for (WebSocket app : getConnections()) {
            if (line.equals("close")) {
                app.close(1000, "debugging stopped");
            } else {
                boolean refresh = line.equals("current") || line.equals("reload") || line.equals("restart");
                app.send(refresh ? "{\"refreshType\":\"" + line + "\"}" : line);
            }
        }
    }

    @Override
    public void onStart() {
        System.out.println("debug server on ws://127.0.0.1:" + getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("app connected");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println(message);
        frames.add(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("app disconnected");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
        started.countDown();
    }

    public static void main(String[] args) throws Exception {
        DebugServer server = open(Integer.parseInt(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.command(line);
        }
        server.stop();
    }
}
