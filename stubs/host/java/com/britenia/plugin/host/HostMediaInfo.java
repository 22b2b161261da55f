// Stand-in for the device's media framework reading a local clip: tells Robolectric's MediaPlayer the length of a local MP4 file (its mvhd box), so a clip the plugin cached plays for its own length.
package com.britenia.plugin.host;

import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class HostMediaInfo implements ShadowMediaPlayer.MediaInfoProvider {
    /** Asked only for sources the host did not name with media(url, ms); null leaves them unknown (an error). */
    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        File file = new File(s.startsWith("file:") ? Uri.parse(s).getPath() : s);
        try {
            long ms = file.isFile() ? mp4DurationMs(Files.readAllBytes(file.toPath())) : -1;
            return ms > 0 ? new ShadowMediaPlayer.MediaInfo((int) ms, 0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Duration of an MP4 from its movie header: version 0 holds 32-bit timescale and duration, version 1 64-bit ones. */
    static long mp4DurationMs(byte[] data) {
        for (int i = 4; i + 32 <= data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                ByteBuffer b = ByteBuffer.wrap(data, i + 4, data.length - i - 4);
                int version = b.get() & 0xff;
                b.position(b.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = b.getInt() & 0xffffffffL;
                long duration = version == 1 ? b.getLong() : b.getInt() & 0xffffffffL;
                return timescale > 0 ? duration * 1000 / timescale : -1;
            }
        }
        return -1;
    }
}
