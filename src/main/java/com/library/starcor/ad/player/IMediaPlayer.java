package com.library.starcor.ad.player;

/**
 * A player the SDK's MediaPlayerFactory hands out; the SDK's built classes call no member of it.
 */
public interface IMediaPlayer {
}
