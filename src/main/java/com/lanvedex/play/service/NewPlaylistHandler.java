/*
 * Drives one media player for the manager's current item and mirrors each state change to the
 * manager's listeners, the media session and a notification. startItemPlayback takes the manager's
 * first player, makes this object its listener and starts the item. The player's onReady,
 * onCompletion and onError callbacks then move the state on. playbackState is assigned only in
 * setPlaybackState, which restarts a 1000 ms progress poll while playing, refreshes the session
 * and notification, and then tells the manager. setup must come first, because it supplies the
 * service and the session.
 */
package com.lanvedex.play.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.lanvedex.play.playlistcore.api.MediaPlayerApi;
import com.lanvedex.play.playlistcore.api.PlaylistItem;
import com.lanvedex.play.playlistcore.components.image.ImageProvider;
import com.lanvedex.play.playlistcore.components.playlisthandler.PlaylistHandler;
import com.lanvedex.play.playlistcore.data.PlaybackState;
import com.lanvedex.play.playlistcore.manager.BasePlaylistManager;

/**
 * Plays the manager's current item through the manager's first media player. Every state and item
 * change goes to the manager's listeners, the media session and the playback notification; the
 * service is in the foreground while playing. Runs on the main thread.
 */
public class NewPlaylistHandler<I extends PlaylistItem> extends PlaylistHandler<I> implements MediaPlayerApi.Listener {
    /**
     * setup creates this channel on API 26 and later, where a notification needs a channel.
     */
    public static final String CHANNEL_ID = "playback_channel";
    public static final int NOTIFICATION_ID = 1;
    private static final long PROGRESS_INTERVAL_MS = 1000;
    /**
     * The actions that session controllers are told they may use, sent with each state in
     * updateMediaControls.
     */
    private static final long SESSION_ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final BasePlaylistManager<I> playlistManager;
    private final ImageProvider<I> imageProvider;
    /**
     * Bound to the main looper, so the progress poll runs on the same thread as every other call
     * here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run; setPlaybackState removes it on every state change and posts
     * it again only for PLAYING, so at most one chain runs.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private Service service;
    private MediaSessionCompat mediaSession;
    private MediaPlayerApi<I> mediaPlayer;
    /**
     * The item last started; it is kept after stop, so the session still shows it.
     */
    private I currentItem;
    /**
     * Starts STOPPED, so the first play() goes through startItemPlayback.
     */
    private PlaybackState playbackState = PlaybackState.STOPPED;
    /**
     * True after startForeground, so stopForeground(false) on pause or error runs only once after
     * playing.
     */
    private boolean foreground;

    protected NewPlaylistHandler(Context context, Class<? extends Service> serviceClass,
                                 BasePlaylistManager<I> playlistManager, ImageProvider<I> imageProvider) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.playlistManager = playlistManager;
        this.imageProvider = imageProvider;
    }

    @Override
    public void setup(Service service, MediaSessionCompat mediaSession) {
        this.service = service;
        this.mediaSession = mediaSession;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void startItemPlayback(long positionMs, boolean startPaused) {
        I item = playlistManager.getCurrentItem();
        // With no current item or no registered player nothing changes, and the previous item and
        // player stay in place.
        if (item == null || playlistManager.getMediaPlayers().isEmpty()) {
            return;
        }
        currentItem = item;
        mediaPlayer = playlistManager.getMediaPlayers().get(0);
        // The listener is set on each start, so this player's callbacks come here whichever item
        // it plays.
        mediaPlayer.setListener(this);
        // The duration is unknown until the player reports it, so 0 is stored until the next
        // progress read.
        playlistManager.getCurrentProgress().update(positionMs, 0);
        imageProvider.updateImages(item);
        mediaSession.setActive(true);
        // The last argument means play at once, which is the inverse of startPaused.
        mediaPlayer.playItem(item, positionMs, !startPaused);
        // Listeners learn of the new item before the state becomes PREPARING.
        playlistManager.onPlaylistItemChanged(item, playlistManager.isNextAvailable(), playlistManager.isPreviousAvailable());
        // If the state is already PREPARING this call does nothing, so the session and
        // notification keep the earlier item until onReady.
        setPlaybackState(PlaybackState.PREPARING);
    }

    @Override
    public void play() {
        // After stop, or before any start, the current item restarts at the stored position, for
        // example 90000 ms from the last progress read.
        if (mediaPlayer == null || playbackState == PlaybackState.STOPPED) {
            startItemPlayback(playlistManager.getCurrentProgress().getPosition(), false);
        } else {
            mediaPlayer.play();
        }
    }

    /**
     * Both kinds of pause act the same here.
     */
    @Override
    public void pause(boolean transientPause) {
        // Ignored in STOPPED; in any other state, even PREPARING, the player is paused and the
        // state becomes PAUSED.
        if (mediaPlayer == null || playbackState == PlaybackState.STOPPED) {
            return;
        }
        mediaPlayer.pause();
        setPlaybackState(PlaybackState.PAUSED);
    }

    @Override
    public void togglePlayback() {
        // Decides by the player's isPlaying, not by playbackState, so a preparing player counts as
        // not playing and gets play().
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pause(false);
        } else {
            play();
        }
    }

    @Override
    public void next() {
        // At the last item nothing happens; otherwise the following item starts from 0 and plays.
        if (playlistManager.isNextAvailable()) {
            playlistManager.next();
            startItemPlayback(0, false);
        }
    }

    @Override
    public void previous() {
        if (playlistManager.isPreviousAvailable()) {
            playlistManager.previous();
            startItemPlayback(0, false);
        }
    }

    @Override
    public void seek(long positionMs) {
        // A seek before any item has started is dropped.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.seekTo(positionMs);
        // The target is stored at once, so the next session update shows it before the player
        // reports its own position.
        playlistManager.getCurrentProgress().update(positionMs, mediaPlayer.getDuration());
        // Only PLAYING and PAUSED move to SEEKING; a seek while PREPARING keeps that state.
        if (playbackState == PlaybackState.PLAYING || playbackState == PlaybackState.PAUSED) {
            setPlaybackState(PlaybackState.SEEKING);
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // Moving to STOPPED removes the notification and the foreground through
        // updateMediaControls; if the state is already STOPPED nothing is refreshed.
        setPlaybackState(PlaybackState.STOPPED);
    }

    @Override
    public void onReady() {
        // The player's isPlaying chooses between the two states, which covers items started with
        // startPaused.
        setPlaybackState(mediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
    }

    /**
     * Goes on to the next chapter; after the last one playback stops.
     */
    @Override
    public void onCompletion() {
        // next() starts the following item at 0; at the last item the state becomes STOPPED.
        if (playlistManager.isNextAvailable()) {
            next();
        } else {
            setPlaybackState(PlaybackState.STOPPED);
        }
    }

    @Override
    public void onError() {
        setPlaybackState(PlaybackState.ERROR);
    }

    private void updateProgress() {
        // With no player, the stored progress keeps its last values.
        if (mediaPlayer != null) {
            playlistManager.getCurrentProgress().update(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        }
    }

    /**
     * Progress is read first, so the listeners (which save it) see the current values.
     */
    private void setPlaybackState(PlaybackState state) {
        // Repeated states are dropped, so listeners and the notification change only on real
        // transitions.
        if (state == playbackState) {
            return;
        }
        playbackState = state;
        // Any running poll is cancelled first, and only PLAYING starts a new one after one
        // interval.
        handler.removeCallbacks(progressUpdater);
        if (state != PlaybackState.PREPARING) {
            updateProgress();
        }
        if (state == PlaybackState.PLAYING) {
            handler.postDelayed(progressUpdater, PROGRESS_INTERVAL_MS);
        }
        // The session is refreshed before listeners run, so a listener that reads the session sees
        // the new state.
        updateMediaControls();
        playlistManager.onPlaybackStateChanged(state);
    }

    @Override
    public void updateMediaControls() {
        // Nothing is shown before setup or before any item has started.
        if (currentItem == null || service == null) {
            return;
        }
        // The speed is 1 only while PLAYING, so controllers advance the position only then.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(SESSION_ACTIONS)
                .setState(getSessionState(), playlistManager.getCurrentProgress().getPosition(),
                        playbackState == PlaybackState.PLAYING ? 1f : 0f)
                .build());
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(currentItem.getId()))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentItem.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentItem.getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentItem.getArtist())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playlistManager.getCurrentProgress().getDuration())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, imageProvider.getRemoteViewArtwork())
                .build());

        if (playbackState == PlaybackState.STOPPED) {
            // stopForeground(true) removes a foreground notification, and cancel also removes one
            // that was posted with notify.
            service.stopForeground(true);
            foreground = false;
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return;
        }
        Notification notification = buildNotification();
        if (playbackState == PlaybackState.PLAYING) {
            // Called on each update while playing; each call replaces the posted notification.
            service.startForeground(NOTIFICATION_ID, notification);
            foreground = true;
            return;
        }
        // In PREPARING or SEEKING the service stays in the foreground; leaving it with false keeps
        // the notification for notify to update.
        if (foreground && (playbackState == PlaybackState.PAUSED || playbackState == PlaybackState.ERROR)) {
            service.stopForeground(false);
            foreground = false;
        }
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification);
    }

    private int getSessionState() {
        switch (playbackState) {
            case PLAYING:
                return PlaybackStateCompat.STATE_PLAYING;
            case PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            case STOPPED:
                return PlaybackStateCompat.STATE_STOPPED;
            case ERROR:
                return PlaybackStateCompat.STATE_ERROR;
            default:
                // PREPARING, SEEKING and RETRIEVING all show as buffering.
                return PlaybackStateCompat.STATE_BUFFERING;
        }
    }

    /**
     * Title = book (getTitle), text = chapter (getAlbum); the buttons send the manager's request
     * actions to the service.
     */
    private Notification buildNotification() {
        // The play or pause button follows the player's isPlaying, not playbackState.
        boolean playing = mediaPlayer != null && mediaPlayer.isPlaying();
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(imageProvider.getNotificationIconRes())
                .setLargeIcon(imageProvider.getLargeNotificationImage())
                .setContentTitle(currentItem.getTitle())
                .setContentText(currentItem.getAlbum())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, "Previous",
                        getRequestIntent(BasePlaylistManager.ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", getRequestIntent(BasePlaylistManager.ACTION_PLAY_PAUSE))
                .addAction(android.R.drawable.ic_media_next, "Next",
                        getRequestIntent(BasePlaylistManager.ACTION_NEXT))
                .setStyle(new MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    private PendingIntent getRequestIntent(String action) {
        Intent intent = new Intent(context, serviceClass).setAction(action);
        // Request code 0 for every action still gives one PendingIntent per action, since intents
        // with different actions do not match, and FLAG_UPDATE_CURRENT reuses it.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The constructor is protected, so code outside the package that is not a subclass creates
     * instances through build.
     */
    public static class Builder<I extends PlaylistItem> {
        private final Context context;
        private final Class<? extends Service> serviceClass;
        private final BasePlaylistManager<I> playlistManager;
        private final ImageProvider<I> imageProvider;

        public Builder(Context context, Class<? extends Service> serviceClass,
                       BasePlaylistManager<I> playlistManager, ImageProvider<I> imageProvider) {
            this.context = context;
            this.serviceClass = serviceClass;
            this.playlistManager = playlistManager;
            this.imageProvider = imageProvider;
        }

        public NewPlaylistHandler<I> build() {
            return new NewPlaylistHandler<>(context, serviceClass, playlistManager, imageProvider);
        }
    }
}
