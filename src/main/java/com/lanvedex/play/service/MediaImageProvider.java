/*
 * Supplies the bitmaps and icon resources that the playlist media notification and its remote
 * views show for the current MediaItem. updateImages starts two Glide loads into two reused
 * targets, one for the thumbnail URL and one for the artwork URL. When a load finishes, its target
 * stores the bitmap in a field and calls the listener, and the getters then read those fields.
 * Until a thumbnail arrives, the large notification image falls back to a bitmap decoded from the
 * status icon resource.
 */
package com.lanvedex.play.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.lanvedex.play.data.MediaItem;
import com.lanvedex.play.playlistcore.components.image.ImageProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the album art used by the media notification.
 *
 * <p>This class uses Glide for loading the artwork.
 */
public class MediaImageProvider implements ImageProvider<MediaItem> {

  /**
   * Decoded once in the constructor and returned whenever no thumbnail has loaded yet.
   */
  @NonNull public final Bitmap defaultNotificationImage;

  @NonNull public final RequestManager glide;
  @NonNull public final OnImageUpdatedListener listener;

  @NonNull public final NotificationImageTarget notificationImageTarget;
  @NonNull public final RemoteViewImageTarget remoteViewImageTarget;

  /**
   * Both bitmaps are null until the first matching Glide load finishes. After that, each keeps the
   * latest loaded bitmap, which a failed or skipped load does not clear.
   */
  @Nullable public Bitmap notificationImage;
  @Nullable public Bitmap artworkImage;

  public MediaImageProvider(@NonNull Context context, @NonNull OnImageUpdatedListener listener) {
    this.notificationImageTarget = new NotificationImageTarget();
    this.remoteViewImageTarget = new RemoteViewImageTarget();

    // Binding Glide to the application context ties the loads to the app's lifetime rather than to
    // any activity.
    this.glide = Glide.with(context.getApplicationContext());
    this.listener = listener;

    this.defaultNotificationImage =
        BitmapFactory.decodeResource(context.getResources(), com.lanvedex.play.R.drawable.ic_stat_music);
  }

  @Override
  public int getNotificationIconRes() {
    return com.lanvedex.play.R.drawable.ic_stat_music;
  }

  @Nullable
  @Override
  public Bitmap getLargeNotificationImage() {
    Bitmap image = notificationImage;
    return image == null ? defaultNotificationImage : image;
  }

  @Override
  public int getRemoteViewIconRes() {
    return com.lanvedex.play.R.drawable.ic_stat_music;
  }

  @Nullable
  @Override
  public Bitmap getRemoteViewArtwork() {
    // Unlike the large image, this has no fallback. It returns null until an artwork load has
    // finished.
    return artworkImage;
  }


  @Override
  public void updateImages(@NotNull MediaItem item) {
    try {
      // The fallback drawable is used when the URL is null. Images are decoded at 144×144, and the
      // resized result is what goes into the disk cache.
      RequestOptions requestOptions =
              new RequestOptions()
                      .fallback(com.lanvedex.play.R.drawable.default_album_art)
                      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                      .override(144, 144);
      // applyDefaultRequestOptions changes the defaults of the shared RequestManager itself.
      // Because each target instance is reused, a new load into it replaces any request still
      // pending on that target.
      glide
              .applyDefaultRequestOptions(requestOptions)
              .asBitmap()
              .load(item.getThumbnailUrl())
              .into(notificationImageTarget);
    } catch (Exception e) {
    }

    try {
      RequestOptions requestOptions =
              new RequestOptions()
                      .fallback(com.lanvedex.play.R.drawable.default_album_art)
                      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                      .override(144, 144);

      glide
              .applyDefaultRequestOptions(requestOptions)
              .asBitmap()
              .load(item.getArtworkUrl())
              .into(remoteViewImageTarget);
    } catch (Exception e) {
    }
  }

  /**
   * Stores the loaded thumbnail for getLargeNotificationImage, then asks the listener to refresh.
   */
  private class NotificationImageTarget extends SimpleTarget<Bitmap> {
    @Override
    public void onResourceReady(
        @NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
      notificationImage = resource;
      listener.onImageUpdated();
    }
  }

  /**
   * Stores the loaded artwork for getRemoteViewArtwork, then asks the listener to refresh.
   */
  private class RemoteViewImageTarget extends SimpleTarget<Bitmap> {
    @Override
    public void onResourceReady(
        @NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
      artworkImage = resource;
      listener.onImageUpdated();
    }
  }

  /**
   * Called after either bitmap changes, possibly several times for one updateImages call, once per
   * finished load.
   */
  interface OnImageUpdatedListener {
    void onImageUpdated();
  }
}
