// Stand-in for the plug-in's backend: a WebSocket server on a loopback port named on the command
// line. It prints each message the plug-in sends and sends each line typed on standard input to
// the plug-in; it holds none of the backend's logic.
package backend;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Backend extends WebSocketServer {

    public Backend(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(Integer.parseInt(args[0]));
        backend.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = reader.readLine()) != null; ) {
            backend.broadcast(line);
        }
        backend.stop();
    }

    @Override
    public void onStart() {
        System.out.println("Listening on port " + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("Connected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("Closed: " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("Error: " + ex);
    }
}
