/*
 * Shows saved notes in a RecyclerView, each with a title, a playback time and a one-based list
 * number. Binding reads each RecyclerItemNote from the list the caller supplied. The delete button
 * strips that note's entry from the string stored under bookfolder + "_newnotes" and removes the
 * note from the same list. Tapping a row has the PlaylistManager select the note's list index and
 * play from its time. formatMs is a static helper that turns milliseconds into that time text
 * through one shared Formatter.
 */
package com.lanvedex.play.adapter;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.play.R;
import com.lanvedex.play.manager.PlaylistManager;
import com.crashlytics.android.Crashlytics;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class RecyclerAdapterNotes extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * formatter writes into this builder, so formatMs must clear it before each format call or the
     * results would pile up.
     */
    public static final StringBuilder formatBuilder = new StringBuilder();
    /**
     * The locale is read once, when the class loads, so later locale changes do not affect
     * formatted times.
     */
    @SuppressLint("ConstantLocale")
    public static final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * This is the caller's list itself, not a copy, so removals made by the delete button are seen
     * by the caller too.
     */
    public final List<RecyclerItemNote> listItems;
    public final PlaylistManager playlistManager;
    public String bookfolder;
    public SharedPreferences sharedPreferences;

    public RecyclerAdapterNotes(PlaylistManager playlistManager, List<RecyclerItemNote> listItems, String bookfolder, SharedPreferences sharedPreferences) {
        this.listItems = listItems;
        this.playlistManager = playlistManager;
        this.bookfolder = bookfolder;
        this.sharedPreferences = sharedPreferences;
    }

    public static String formatMs(long ms) {

        if (ms < 0) {
            return "--:--";
        }

        // Splits whole seconds into parts: 3,725,000 ms gives 3725 s, so seconds 5, minutes 2 and
        // hours 1, shown as "1:02:05". 65,000 ms gives hours 0 and "01:05". Hours wrap modulo 24.
        ms /= 1000;
        final long seconds = ms % 60;
        ms /= 60;
        final long minutes = ms % 60;
        ms /= 60;
        final long hours = ms % 24;

        try {
            formatBuilder.setLength(0);
            if (hours > 0) {
                return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            }
        } catch (Exception e) {
        }
        // Reached when hours is 0 or the hour format threw; the builder was already cleared above.
        return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    @Override
    public int getItemCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof UserViewHolder) {
            final UserViewHolder userViewHolder = (UserViewHolder) holder;

            try {
                final RecyclerItemNote recyclerItemNote = listItems.get(position);

                final String txtTitle = recyclerItemNote.getTitle();

                userViewHolder.txtTitle.setText(txtTitle);
                // The note's position is in milliseconds and is shown through formatMs.
                userViewHolder.txtNumberPosition.setText(formatMs(recyclerItemNote.getPosition()));

                try {
                    // listposition is zero-based, so 0 shows as "1". A null index fails the
                    // unboxing, and the view keeps its previous text.
                    userViewHolder.txtListNumber.setText(Long.toString(recyclerItemNote.getListposition() + 1).trim());
                } catch (Exception e) {
                }

                userViewHolder.imageButton.setOnClickListener(view -> {
                    // The stored string is edited only when preferences exist, the folder is
                    // non-empty and the key is present. The list removal below happens either way.
                    if (sharedPreferences != null && bookfolder != null && !bookfolder.isEmpty() && sharedPreferences.contains(bookfolder + "_newnotes")) {
                        final String storageSaveNote = sharedPreferences.getString(bookfolder + "_newnotes", "");

                        if (storageSaveNote != null && !storageSaveNote.isEmpty()) {
                            // Drop this note's serialized entry from the stored notes string
                            sharedPreferences.edit().putString(bookfolder + "_newnotes", storageSaveNote.replace(txtTitle + "_****_" + recyclerItemNote.getPosition() + "_*****_" + recyclerItemNote.getListposition(), "")).apply();
                        }
                    }

                    // The note's index now, which an earlier removal may have moved from the
                    // bound position; a note already gone sends no notices.
                    final int at = listItems.indexOf(recyclerItemNote);
                    if (at < 0) {
                        return;
                    }
                    try {
                        listItems.remove(at);
                    } catch (Exception e) {
                    }

                    try {
                        // Reports the removal at the note's current index so the row animates out
                        // and later rows shift up.
                        notifyItemRemoved(at);
                    } catch (Exception e) {
                    }

                    try {
                        // Asks rows from that index onward to rebind, passing the new list size as
                        // the count.
                        notifyItemRangeChanged(at, listItems.size());
                    } catch (Exception e) {
                    }
                });

                userViewHolder.clicliner.setOnClickListener(view -> {
                    // A tap does nothing unless a current item exists and the note has a time. The
                    // list index is set before play is called with the note's time, and each
                    // call's failure is swallowed without stopping the other.
                    if (playlistManager != null && playlistManager.getCurrentItem() != null && recyclerItemNote.getPosition() != null) {
                        try {
                            playlistManager.setCurrentPosition(recyclerItemNote.getListposition());
                        } catch (Exception e) {
                        }

                        try {
                            playlistManager.play(recyclerItemNote.getPosition(), false);
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
                // A failure anywhere in binding is logged to Crashlytics and leaves the row partly
                // bound.
                Crashlytics.logException(e);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item, parent, false);
        return new UserViewHolder(view);
    }

    /**
     * Looks up the row's views once, so binding only sets text and listeners.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView txtTitle;
        public final TextView txtNumberPosition;
        public final TextView txtListNumber;
        public final LinearLayout clicliner;
        public final ImageButton imageButton;

        public UserViewHolder(final View v) {
            super(v);

            imageButton = v.findViewById(R.id.imageButton3);
            txtTitle = v.findViewById(R.id.note_item_title);
            txtNumberPosition = v.findViewById(R.id.time_number_item);
            txtListNumber = v.findViewById(R.id.listposit_number_item);
            clicliner = v.findViewById(R.id.linernoteplayer);
        }
    }
}
