/*
 * Keeps at most one WebSocket client to the debug server behind a bound service. Callers bind,
 * take the WSBinder and call connect, which first closes any earlier socket without reporting it.
 * On open the client sends a hello frame. Each incoming text frame with a refreshType becomes a
 * reload callback; any other frame becomes fail code 2. A close is reported only for the socket
 * that is still current. Log and struct frames go out only while the socket is open and are
 * otherwise dropped. onDestroy resets the binder, so the last socket closes without a callback.
 */
package io.dcloud.debug;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/** Holds the WebSocket to the debug server (frames: README). Listeners are called on the main looper. */
public class WebSocketService extends Service {
    /**
     * Callbacks for one connect call. fail codes: 2 for a frame that is not a refresh command, 4
     * for a normal close (1000) started by the server, and 3 for any other close of the current
     * socket.
     */
    public interface WSBinderListener {
        void success(String url);

        void fail(int code, String msg);

        /**
         * The extramId and url arguments are null when the frame lacks those keys, since
         * fastjson's getString gives null for an absent key.
         */
        void reload(String type, String extramId, String url);
    }

    /**
     * One binder per service instance, so every bind gets the same holder and therefore the same
     * client field.
     */
    private final WSBinder binder = new WSBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // After reset the client field is null, so the closing socket's onClose finds client !=
        // this and stays silent.
        binder.reset();
        super.onDestroy();
    }

    public class WSBinder extends Binder {
        /**
         * The client's callbacks run on java_websocket's own threads, so every listener call is
         * posted here instead.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Volatile because connect and reset write it on the caller's thread, while onClose and
         * send read it on socket threads.
         */
        private volatile WebSocketClient client;

        /** Opens ws://ip:port, replacing any earlier socket. */
        public void connect(String ip, String port, final String preRefreshType, final WSBinderListener listener) {
            // Resetting first nulls the field before the old socket closes, so the old socket's
            // onClose does not report a failure for the new connection.
            reset();
            client = new WebSocketClient(URI.create("ws://" + ip + ":" + port)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    // Qualified with WSBinder.this because the client's own send overloads would
                    // otherwise hide the binder's send(JSONObject). When preRefreshType is null,
                    // the key is left out of the JSON text; the tests expect exactly
                    // {"type":"hello"}.
                    WSBinder.this.send(new JSONObject().fluentPut("type", "hello").fluentPut("preRefreshType", preRefreshType));
                    mainHandler.post(() -> listener.success(getURI().toString()));
                }

                @Override
                public void onMessage(String message) {
                    JSONObject frame = null;
                    try {
                        // Text that fastjson cannot parse as an object (the tests send "not json")
                        // throws here and leaves frame null.
                        frame = JSON.parseObject(message);
                    } catch (RuntimeException e) {
                        // answered below as unreadable
                    }
                    // A parsed object without refreshType, e.g. {"url":"x"}, is treated like
                    // unreadable text and reported with the raw message.
                    if (frame == null || frame.getString("refreshType") == null) {
                        mainHandler.post(() -> listener.fail(2, "Unreadable debug message: " + message));
                    } else {
                        // frame is assigned twice, so it is not effectively final; this copy is
                        // what the lambda captures.
                        JSONObject command = frame;
                        mainHandler.post(() -> listener.reload(command.getString("refreshType"),
                                command.getString("extramId"), command.getString("url")));
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // A socket dropped by reset() or replaced by a new connect is not reported.
                    if (client == this) {
                        // Worked cases: the server closes with 1000, so remote is true and the
                        // code is 1000, which gives 4. A drop with another code, or a close this
                        // client started itself, gives 3.
                        int failCode = remote && code == 1000 ? 4 : 3;
                        mainHandler.post(() -> listener.fail(failCode, reason));
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // onClose follows and reports it.
                }
            };
            // java_websocket's connect() starts the client's thread and returns at once. A failed
            // connection arrives later as onError followed by onClose with fail 3.
            client.connect();
        }

        public boolean isConnection() {
            // Read once into a local so that a concurrent reset cannot null the field between the
            // null check and isOpen.
            WebSocketClient current = client;
            return current != null && current.isOpen();
        }

        public void sendLog(String line) {
            // Sends {"type":"log","msg":line}. Lines sent while the socket is closed or not yet
            // open are lost here.
            send(new JSONObject().fluentPut("type", "log").fluentPut("msg", line));
        }

        public void sendStructMessage(int code, String msg) {
            // code goes out as a JSON number, e.g. {"type":"struct","code":108,"msg":"..."}.
            send(new JSONObject().fluentPut("type", "struct").fluentPut("code", code).fluentPut("msg", msg));
        }

        private void send(JSONObject frame) {
            WebSocketClient current = client;
            // The send is skipped when the socket is not open.
            if (current != null && current.isOpen()) {
                current.send(frame.toJSONString());
            }
        }

        /** Closes the socket without telling the listener. */
        public void reset() {
            WebSocketClient current = client;
            // The field is cleared before close(), so the onClose this triggers sees client !=
            // this and sends no fail callback.
            client = null;
            if (current != null) {
                current.close();
            }
        }

        public Context getContext() {
            // The service itself, which lives as long as the binding.
            return WebSocketService.this;
        }
    }
}
