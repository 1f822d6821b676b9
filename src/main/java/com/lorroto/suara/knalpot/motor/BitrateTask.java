package com.lorroto.suara.knalpot.motor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the bitrate of a remote sound file from its first bytes. Executed with the file's uri; a
 * file that cannot be had, or is neither WAV nor MP3, gives a null ItemInfo.
 */
final class BitrateTask extends InfoTask<String> {
    private static final int[] MPEG1_LAYER3 =
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3 =
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    BitrateTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ItemInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return fileInfo(readBitrate(connection.getInputStream()));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The info of a readable file of the given bitrate; null when the bitrate is unknown. */
    static ItemInfo fileInfo(int bitrate) {
        if (bitrate <= 0) {
            return null;
        }
        ItemInfo info = new ItemInfo();
        info.online = 1;
        info.bitrate = bitrate;
        return info;
    }

    /**
     * The bitrate in kbps of a WAV file (from its fmt chunk) or of an MP3 file (from its first
     * frame header, after any ID3v2 tag); 0 for anything else.
     */
    static int readBitrate(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        in.mark(12);
        if (TrackInfo.isWave(in)) {
            if (TrackInfo.nextChunk(in, "fmt ") < 12) {
                return 0;
            }
            byte[] fmt = new byte[12];
            in.readFully(fmt);
            // The byte rate follows format, channels and sample rate.
            return ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getInt(8) * 8 / 1000;
        }
        in.reset();
        byte[] id3 = new byte[10];
        in.mark(10);
        in.readFully(id3);
        if (id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
            // The tag's size is stored in 7 bits a byte.
            TrackInfo.skip(in, (id3[6] & 0x7f) << 21 | (id3[7] & 0x7f) << 14
                    | (id3[8] & 0x7f) << 7 | (id3[9] & 0x7f));
        } else {
            in.reset();
        }
        // A frame header: 11 set sync bits, version, layer (01 is layer III), bitrate index.
        for (int i = 0, previous = 0, b; i < 65536 && (b = in.read()) >= 0; i++, previous = b) {
            if (previous == 0xff && (b & 0xe6) == 0xe2) {
                int index = in.read() >> 4;
                if (index > 0 && index < 15) {
                    return (((b >> 3) & 3) == 3 ? MPEG1_LAYER3 : MPEG2_LAYER3)[index];
                }
            }
        }
        return 0;
    }
}
