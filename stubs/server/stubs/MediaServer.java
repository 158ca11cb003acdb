/* Stand-in for the servers the app plays from (podcast audio, artwork, radio stream), which can't be had here (see README). */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * A small HTTP server on this machine's loopback address. It serves /podcast.wav (a WAV file of
 * PODCAST_SECONDS), /artwork.png (SLOW_MS late as /artwork.png?lenta), and /radio (with any
 * query): an endless stream that, to a client that sends Icy-MetaData: 1, answers icy-metaint and
 * puts StreamTitle='Cancion N' after every ICY_METAINT bytes, N going up every TITLE_BLOCKS blocks.
 * Anything else is 404.
 */
public class MediaServer implements Closeable {
    public static final int PODCAST_SECONDS = 5;
    public static final int ICY_METAINT = 1000;
    public static final int TITLE_BLOCKS = 5;
    public static final int SLOW_MS = 1000;
    private static final int SAMPLE_RATE = 8000;

    private final ServerSocket serverSocket;

    public MediaServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(client));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url(String path) {
        return "http://" + serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort() + path;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = in.readLine().split(" ")[1];
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            OutputStream out = socket.getOutputStream();
            if (path.equals("/podcast.wav")) {
                send(out, "audio/wav", wav());
            } else if (path.startsWith("/artwork.png")) {
                if (path.endsWith("?lenta")) Thread.sleep(SLOW_MS);
                send(out, "image/png", png());
            } else if (path.startsWith("/radio")) {
                stream(out, icy);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException | RuntimeException | InterruptedException e) {
            // the client went away
        }
    }

    private static void send(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /** A square wave, 8-bit mono PCM, PODCAST_SECONDS long. */
    private static byte[] wav() {
        int size = SAMPLE_RATE * PODCAST_SECONDS;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + size, 4);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2); // PCM
        writeInt(wav, 1, 2); // mono
        writeInt(wav, SAMPLE_RATE, 4);
        writeInt(wav, SAMPLE_RATE, 4); // bytes per second
        writeInt(wav, 1, 2); // bytes per frame
        writeInt(wav, 8, 2); // bits per sample
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, size, 4);
        for (int i = 0; i < size; i++) {
            wav.write((i / 10) % 2 == 0 ? 0x40 : 0xC0);
        }
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(200, 80, 40));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Sends ICY_METAINT bytes about ten times a second until the client goes away. */
    private static void stream(OutputStream out, boolean icy) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Radio stub\r\n"
                + (icy ? "icy-metaint: " + ICY_METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // The audio blocks are all zero bytes sent as audio/mpeg. A real MP3 radio stream carries
        // MPEG audio frames, and these blocks hold none, so a player gets no sound it can decode.
        // Only the byte count between the titles is kept as a station would send it.
        byte[] audio = new byte[ICY_METAINT];
        for (int block = 0; ; block++) {
            out.write(audio);
            if (icy) {
                byte[] text = ("StreamTitle='Cancion " + (block / TITLE_BLOCKS + 1) + "';").getBytes(StandardCharsets.UTF_8);
                int length = (text.length + 15) / 16;
                byte[] metadata = new byte[1 + length * 16];
                metadata[0] = (byte) length;
                System.arraycopy(text, 0, metadata, 1, text.length);
                out.write(metadata);
            }
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
