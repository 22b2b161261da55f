// Stand-in for androidx.media3:media3-exoplayer-rtsp RtspMediaSource (module not served on Maven Central): an RTSP source that cannot connect and fails through the player's error path.
package androidx.media3.exoplayer.rtsp;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {

    /**
     * Unlike media3's factory, this one does not implement MediaSource.Factory, so it cannot be
     * passed where one is expected.
     */
    public static final class Factory {
        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem);
        }
    }

    private final MediaItem mediaItem;
    @Nullable
    private IOException error;

    private RtspMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        // No RTSP client in this build: the source never gets a timeline and reports this error
        // when the player checks the source, so playback ends in onPlayerError.
        MediaItem.LocalConfiguration conf = mediaItem.localConfiguration;
        error = new IOException("RTSP is not supported: " + (conf == null ? mediaItem.mediaId : conf.uri));
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Periods are only created after a timeline was published, which this source never does.
        throw new IllegalStateException("RTSP source has no timeline");
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
    }

    @Override
    protected void releaseSourceInternal() {
        error = null;
    }
}
