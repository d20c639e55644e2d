/*
 * Binds a server socket to the first site-local IPv4 address and answers each connection on one
 * daemon thread. GET or HEAD of /cast/<playlist file name> gets the file as an HLS playlist;
 * anything else gets 404. The static active field holds at most one server: startActive closes the
 * previous socket, and that ends its accept loop.
 */
package com.garvato.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Serves one ad-free playlist file over HTTP on the phone's LAN address, so that a TV on the same
 * network can fetch it. Starting a new one stops the one before.
 */
final class CastPlaylistServer {
    /**
     * Replaced only inside the synchronized startActive.
     */
    private static CastPlaylistServer active;
    private final File playlist;
    private final ServerSocket socket;
    private final String url;

    private CastPlaylistServer(File playlist) throws IOException {
        this.playlist = playlist;
        String host = lanAddress();
        // Port 0 lets the system choose a free port, with a backlog of 16. The server listens only
        // on the chosen address.
        socket = new ServerSocket(0, 16, InetAddress.getByName(host));
        url = "http://" + host + ":" + socket.getLocalPort() + "/cast/" + playlist.getName();
        // A daemon thread does not keep the process alive after other threads end.
        Thread thread = new Thread(this::serve, "cast-playlist-server");
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized CastPlaylistServer startActive(File playlist) throws IOException {
        if (active != null) active.stop();
        active = new CastPlaylistServer(playlist);
        return active;
    }

    String getUrl() { return url; }

    void stop() {
        try { socket.close(); } catch (IOException ignored) {}
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                // A client that sends nothing for 10 seconds makes reads throw. The catch drops
                // that client and the loop continues.
                client.setSoTimeout(10_000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String requestLine = reader.readLine();
                // Header lines are read and discarded up to the blank line that ends the request.
                for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) { }
                // A client that closed before sending a line gives no parts, and so a 404.
                String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
                // For example "GET /cast/list.m3u8 HTTP/1.1" matches a playlist file named
                // list.m3u8, as long as the file still exists.
                boolean found = parts.length >= 2 && ("GET".equals(parts[0]) || "HEAD".equals(parts[0]))
                        && parts[1].equals("/cast/" + playlist.getName()) && playlist.isFile();
                // The file is read again for each request, so a rewritten playlist is served as it
                // is now.
                byte[] body = found ? Files.readAllBytes(playlist.toPath()) : "not found".getBytes(StandardCharsets.US_ASCII);
                String head = "HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Type: "
                        + (found ? "application/vnd.apple.mpegurl" : "text/plain") + "\r\nContent-Length: " + body.length
                        + "\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n";
                OutputStream out = client.getOutputStream();
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                // HEAD gets the same headers, including the body's Content-Length, but no body.
                if (!"HEAD".equals(parts.length > 0 ? parts[0] : "")) out.write(body);
                out.flush();
            } catch (IOException ignored) {
                // A broken client connection or the closed socket; the loop condition decides.
            }
        }
    }

    /** The first site-local IPv4 address of an interface that is up, else loopback. */
    private static String lanAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses()))
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
            }
        } catch (Exception ignored) {}
        // The fallback is reachable only from the phone itself.
        return "127.0.0.1";
    }
}
