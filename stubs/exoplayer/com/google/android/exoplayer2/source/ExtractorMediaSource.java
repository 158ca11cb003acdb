/* Stand-in for ExoPlayer 2, which is not served in the version the services call (see README). */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Media at an http(s) URL; the player reads its length from it.
 */
public class ExtractorMediaSource {
    private final Uri uri;
    private final DefaultHttpDataSourceFactory dataSourceFactory;

    private ExtractorMediaSource(Uri uri, DefaultHttpDataSourceFactory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Fetches the media and returns its duration in milliseconds: from a WAV header, or TIME_UNSET
     * for media without one, such as an endless stream. Blocks on the network.
     */
    public long readDurationMs() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", dataSourceFactory.userAgent);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            byte[] header = new byte[44];
            try {
                new DataInputStream(connection.getInputStream()).readFully(header);
            } catch (EOFException e) {
                return C.TIME_UNSET;
            }
            String riff = new String(header, 0, 4, "US-ASCII") + new String(header, 8, 4, "US-ASCII")
                    + new String(header, 36, 4, "US-ASCII");
            long byteRate = littleEndian(header, 28);
            long dataSize = littleEndian(header, 40);
            // Only a canonical 44-byte WAV header yields a length here; ExoPlayer also finds it in
            // other formats such as MP3.
            if (!riff.equals("RIFFWAVEdata") || byteRate == 0 || dataSize == 0xFFFFFFFFL) {
                return C.TIME_UNSET;
            }
            return dataSize * 1000 / byteRate;
        } finally {
            connection.disconnect();
        }
    }

    private static long littleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8
                | (bytes[offset + 2] & 0xFFL) << 16 | (bytes[offset + 3] & 0xFFL) << 24;
    }

    public static final class Factory {
        private final DefaultHttpDataSourceFactory dataSourceFactory;

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }
}
