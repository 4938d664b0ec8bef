package device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the subtitler device: a TCP server on 127.0.0.1 that prints each carriage-return
 * terminated command it receives and answers it with the line "OK command".
 */
public class SubtitlerDevice {
    /** Run as: SubtitlerDevice PORT */
    public static void main(String[] _args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(_args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket _client) {
        try (Socket client = _client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                if (b != '\r') {
                    command.write(b);
                    continue;
                }
                String text = command.toString(StandardCharsets.UTF_8);
                command.reset();
                System.out.println(text);
                out.write(("OK " + text + "\r").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            System.out.println("connection closed");
        } catch (Exception e) {
            System.out.println("connection failed: " + e.getMessage());
        }
    }
}
