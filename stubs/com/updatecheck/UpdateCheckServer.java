/*
 * Stand-in for the maker's update-check server, which FileUtils.getUpdateUrl() names (left
 * encoded) and which is not reachable from here. It listens on 127.0.0.1 and answers every
 * request with one JSON reply of the form FileUtils.UpdateCheckCallback reads. Point the app at
 * it with the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
package com.updatecheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class UpdateCheckServer extends Thread {
    private final ServerSocket serverSocket;
    private final String reply;

    public UpdateCheckServer(int port, String reply) throws IOException {
        serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        this.reply = reply;
        setDaemon(true);
    }

    /** A reply that offers version verCode of this same package, without an upgrade. */
    public static String updateReply(int verCode) {
        return "{\"verCode\":" + verCode + ",\"doUpgrade\":0,\"newPackName\":\"\","
                + "\"dialogMessage\":\"A new version of the clock is ready.\",\"actionText\":\"UPDATE\",\"dialogTitle\":\"Update\"}";
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null && line.length() > 0) {
                }
                byte[] body = reply.getBytes("UTF-8");
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // closed or a broken request: go on with the next one
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}
