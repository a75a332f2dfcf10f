package com.lanvedex.play.helper;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.lanvedex.play.MainApp;
import com.lanvedex.play.data.MediaItem;
import com.lanvedex.play.manager.PlaylistManager;
import com.lanvedex.play.playlistcore.api.MediaPlayerApi;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

/**
 * The app's audio player: an ExoPlayer whose media come through MainApp.buildDataSourceFactory(),
 * so downloaded chapters are read from the download cache and the rest from the network. It must
 * be created on the main thread, which then receives all its callbacks.
 */
public class AudioApi implements MediaPlayerApi<MediaItem> {

    private final SimpleExoPlayer exoPlayer;
    private final ProgressiveMediaSource.Factory mediaSourceFactory;
    private Listener listener;

    /**
     * The manager is not needed here; MediaService adds the new player to it.
     */
    public AudioApi(Context context, Application application, PlaylistManager playlistManager) {
        mediaSourceFactory = new ProgressiveMediaSource.Factory(((MainApp) application).buildDataSourceFactory());
        exoPlayer = new SimpleExoPlayer.Builder(context).build();
        // ExoPlayer requests and follows audio focus itself.
        exoPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_SPEECH)
                .build(), true);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (listener == null) return;
                if (state == Player.STATE_READY) {
                    listener.onReady();
                } else if (state == Player.STATE_ENDED) {
                    listener.onCompletion();
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (listener != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                    listener.onReady();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onSeekProcessed() {
                if (listener != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                    listener.onReady();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    @Override
    public void playItem(MediaItem item, long positionMs, boolean playWhenReady) {
        String uri = item.getDownloaded() ? item.getDownloadedMediaUri() : item.getMediaUrl();
        exoPlayer.setMediaSource(mediaSourceFactory.createMediaSource(
                com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(uri))), positionMs);
        exoPlayer.setPlayWhenReady(playWhenReady);
        exoPlayer.prepare();
    }

    @Override
    public void play() {
        // After stop() or an error the player is idle and has to prepare the item again.
        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE) {
            exoPlayer.prepare();
        }
        exoPlayer.play();
    }

    @Override
    public void pause() {
        exoPlayer.pause();
    }

    @Override
    public void stop() {
        exoPlayer.stop();
    }

    @Override
    public void release() {
        listener = null;
        exoPlayer.release();
    }

    @Override
    public void seekTo(long positionMs) {
        exoPlayer.seekTo(positionMs);
    }

    @Override
    public boolean isPlaying() {
        int state = exoPlayer.getPlaybackState();
        return exoPlayer.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING);
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        long duration = exoPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The player's audio session id, for the equalizer's Equalizer and BassBoost.
     */
    public int getAudioSessionId() {
        return exoPlayer.getAudioSessionId();
    }
}
