/*
 * Handles spinner selections for an AudioPlayerTestNew, restarting playback only when the player's
 * clikplayelist flag is set and the position changes. It reads and writes the player's fields
 * directly.
 */
package com.lanvedex.play.fragment;

import android.view.View;
import android.widget.AdapterView;

 public class AudioPlayerSelectionListener implements AdapterView.OnItemSelectedListener {

     private final AudioPlayerTestNew audioPlayer;

     public AudioPlayerSelectionListener(AudioPlayerTestNew audioPlayer) {
         this.audioPlayer = audioPlayer;
     }

     @Override
     public void onNothingSelected(AdapterView<?> parent) {
     }

     @Override
     public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

         if (audioPlayer.clikplayelist && audioPlayer.selectedPosition != position && audioPlayer.playlistManager != null) {
             try {
                 audioPlayer.selectedPosition = position;

                 // Restart playback only while the same title is still current
                 if (audioPlayer.oldTitle.equals(audioPlayer.newTitle) && audioPlayer.playlistManager != null && audioPlayer.playlistManager.getCurrentItem() != null) {
                     audioPlayer.startPlayback(true);
                 }
             } catch (Exception ignore) {
             }
         }
         // The flag is cleared after every callback, so one set flag covers only the next
         // selection. The position is recorded even without a restart, so a repeat of the same
         // index does nothing.
         audioPlayer.clikplayelist = false;
         audioPlayer.selectedPosition = position;
     }
 }
