// Part of the game server stand-in (see GameServer): the one public port on 127.0.0.1. It reads the
// head of each new connection and relays the connection unchanged to the REST server, or, for a
// WebSocket upgrade, to the multiplayer socket server (MatchServer); so both are reached through
// Config.api_base_url. A connection stays with the server its first request chose (WebSocket
// clients open a fresh connection for the upgrade).
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

class PortFront {
    private static final int MAX_HEAD = 64 * 1024;

    private final ServerSocket server;
    private final int httpPort;
    private volatile int socketPort;
    private volatile boolean stopped;

    PortFront(int port, int httpPort, int socketPort) throws IOException {
        this.httpPort = httpPort;
        this.socketPort = socketPort;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptLoop, "gameserver-front");
        accept.setDaemon(true);
        accept.start();
    }

    void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }

    int getPort() {
        return server.getLocalPort();
    }

    void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> relay(client), "gameserver-relay");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) {
                    System.err.println("Game server front: " + e);
                }
            }
        }
    }

    private void relay(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int matched = 0;
            while (matched < 4 && head.size() < MAX_HEAD && (b = in.read()) >= 0) {
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            if (head.size() == 0) {
                return;
            }
            String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            boolean upgrade = text.contains("\nupgrade: websocket") || text.contains("\nupgrade:websocket");
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), upgrade ? socketPort : httpPort)) {
                OutputStream toTarget = target.getOutputStream();
                toTarget.write(head.toByteArray());
                toTarget.flush();
                Thread back = new Thread(() -> pump(target, c), "gameserver-relay-back");
                back.setDaemon(true);
                back.start();
                pump(c, target);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the connection ended
        }
    }

    /** Copies from one socket to the other until the end, then ends the other's output. */
    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        }
        try {
            to.shutdownOutput();
        } catch (IOException e) {
            // already closed
        }
    }
}
