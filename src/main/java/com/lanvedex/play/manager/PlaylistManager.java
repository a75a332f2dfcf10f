package com.lanvedex.play.manager;

import android.app.Application;

import com.lanvedex.play.data.MediaItem;
import com.lanvedex.play.helper.AudioApi;
import com.lanvedex.play.playlistcore.api.MediaPlayerApi;
import com.lanvedex.play.playlistcore.manager.BasePlaylistManager;
import com.lanvedex.play.service.MediaService;

import java.util.List;

/**
 * The app's one playlist manager (held by MainApp); its requests go to MediaService.
 */
public class PlaylistManager extends BasePlaylistManager<MediaItem> {

    /**
     * The chapters of the loaded book, served by the media browser.
     */
    private List<MediaItem> mediaItems;

    public PlaylistManager(Application application) {
        super(application, MediaService.class);
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public void addAudioApi(AudioApi audioApi) {
        getMediaPlayers().add(audioApi);
    }

    /**
     * The AudioApi that MediaService added, or null while the service is not running.
     */
    public AudioApi getAudioApi() {
        for (MediaPlayerApi<MediaItem> mediaPlayer : getMediaPlayers()) {
            if (mediaPlayer instanceof AudioApi) {
                return (AudioApi) mediaPlayer;
            }
        }
        return null;
    }
}
