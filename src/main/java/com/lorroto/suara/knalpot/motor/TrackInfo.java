package com.lorroto.suara.knalpot.motor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A sound file's artist, album and year, from its tags.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";

    /**
     * Reads the tags of a WAV file: its LIST/INFO chunk (IART artist, IPRD album, ICRD year).
     * Null for a file that is no WAV file or has no such chunk.
     */
    static TrackInfo read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (!isWave(in)) {
            return null;
        }
        for (int size; (size = nextChunk(in, "LIST")) >= 4; ) {
            byte[] list = new byte[size];
            in.readFully(list);
            if (!"INFO".equals(new String(list, 0, 4, StandardCharsets.US_ASCII))) {
                continue;
            }
            TrackInfo info = new TrackInfo();
            ByteBuffer items = ByteBuffer.wrap(list, 4, size - 4).order(ByteOrder.LITTLE_ENDIAN);
            while (items.remaining() >= 8) {
                String id = new String(list, items.position(), 4, StandardCharsets.US_ASCII);
                int length = items.getInt(items.position() + 4);
                int start = items.position() + 8;
                if (length < 0 || length > list.length - start) {
                    break;
                }
                // Each value ends with a NUL and is padded to an even length.
                int end = start;
                while (end < start + length && list[end] != 0) {
                    end++;
                }
                String value = new String(list, start, end - start, StandardCharsets.UTF_8);
                if ("IART".equals(id)) {
                    info.artist = value;
                } else if ("IPRD".equals(id)) {
                    info.album = value;
                } else if ("ICRD".equals(id)) {
                    info.year = value;
                }
                items.position(Math.min(list.length, start + length + (length & 1)));
            }
            return info;
        }
        return null;
    }

    /** Reads the 12-byte RIFF header; true when it opens a WAVE file. */
    static boolean isWave(DataInputStream in) throws IOException {
        byte[] head = new byte[12];
        in.readFully(head);
        return "RIFF".equals(new String(head, 0, 4, StandardCharsets.US_ASCII))
                && "WAVE".equals(new String(head, 8, 4, StandardCharsets.US_ASCII));
    }

    /** Skips to the next chunk named id and returns its size; -1 at the end of the file. */
    static int nextChunk(DataInputStream in, String id) throws IOException {
        byte[] head = new byte[8];
        while (true) {
            try {
                in.readFully(head);
            } catch (EOFException e) {
                return -1;
            }
            int size = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (id.equals(new String(head, 0, 4, StandardCharsets.US_ASCII))) {
                return size;
            }
            if (!skip(in, (size & 0xffffffffL) + (size & 1))) {
                return -1;
            }
        }
    }

    /** False when the stream ends first. */
    static boolean skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                return false;
            }
            count -= skipped;
        }
        return true;
    }
}
