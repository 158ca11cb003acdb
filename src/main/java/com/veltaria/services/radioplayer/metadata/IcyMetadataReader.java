package com.veltaria.services.radioplayer.metadata;

import com.veltaria.services.radioplayer.RadioPlayerEvent;
import com.veltaria.services.radioplayer.player.IRadioPlayerServiceListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's own ICY metadata on its own thread: it asks for it with Icy-MetaData: 1, skips
 * the icy-metaint audio bytes before each metadata block, and reports METADATA_UPDATE each time
 * StreamTitle changes, or METADATA_ERROR when the stream gives no metadata or can't be read.
 */
public class IcyMetadataReader extends Thread {

    /**
     * Lazy, so a title ends at the first "';"; a title containing that pair is cut short there.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final String url;
    private final IRadioPlayerServiceListener listener;
    private volatile boolean finished = false;

    public IcyMetadataReader(String url, IRadioPlayerServiceListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Request headers must be set before connecting; the getHeaderFieldInt call below
            // opens the connection.
            connection.setRequestProperty("Icy-MetaData", "1");
            // A missing or non-numeric header gives 0.
            int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaint <= 0) {
                throw new IOException("El stream no envia metadatos");
            }
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // Audio bytes between metadata blocks, read and dropped; with icy-metaint 16000, each
            // block follows 16000 audio bytes.
            byte[] audio = new byte[metaint];
            String title = null;
            while (!finished) {
                in.readFully(audio);
                // The length byte counts 16-byte units: 2 gives a 32-byte block, 255 gives 4080,
                // and 0 gives an empty block with no title.
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
                // Checked again after the blocking reads, so no title is reported once finish has
                // been called.
                if (!finished && matcher.find() && !matcher.group(1).equals(title)) {
                    title = matcher.group(1);
                    listener.onEventoRecibido(RadioPlayerEvent.METADATA_UPDATE, new Object[]{new CurrentMetadata(title)});
                }
            }
        } catch (IOException e) {
            // A read that fails after finish is not reported as an error.
            if (!finished) {
                listener.onEventoRecibido(RadioPlayerEvent.METADATA_ERROR, new Object[0]);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Stops reading when the next metadata block arrives; nothing is reported after this.
     */
    public void finish() {
        finished = true;
    }

    private static class CurrentMetadata implements ICurrentMetadata, Serializable {
        private final String title;

        CurrentMetadata(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}
