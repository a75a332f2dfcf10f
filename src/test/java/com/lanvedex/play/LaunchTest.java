/*
 * Launches MainActivity under Robolectric with different saved preferences and checks which screen
 * the launch lands on. With no stored state it shows the genre list; with a stored new-books count
 * it opens a detailFragment; with a stored last-read book it opens the play list. Each test writes
 * the default SharedPreferences before host.launch(), so the values are in place when the activity
 * starts and reads them.
 */
package com.lanvedex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanvedex.play.fragment.detailFragment;
import com.lanvedex.play.fragment.listBook;
import com.lanvedex.play.fragment.mainFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void startShowsGenresWithRadioRowInTheSavedColour() {
        // The colour saved under "secundario" is expected on each genre row's divider background,
        // and is checked here on the Adventure row.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putInt("secundario", Color.BLUE).apply();
        MainActivity activity = host.launch();
        host.screen(mainFragment.class);
        RecyclerView genres = host.list(R.id.new_razdel);
        // 51 is the full genre count, so the rows are read only once the adapter has filled
        // completely.
        host.waitFor("genres", () -> genres.getAdapter() != null && genres.getAdapter().getItemCount() == 51);
        List<String> rows = AppHost.rowTexts(genres, R.id.razdel_item_title);
        assertEquals("Adventure", rows.get(0));
        View adventure = AppHost.rowWithText(genres, R.id.razdel_item_title, "Adventure");
        assertEquals(Color.BLUE, ((ColorDrawable) adventure.findViewById(R.id.razdleliner).getBackground()).getColor());
        // Index 7 is the in-app radio row placed among the genres, while indexes 0 and 50 pin both
        // ends of the list.
        assertEquals("Radio Online (app)", rows.get(7));
        assertEquals("Westerns", rows.get(50));
        assertEquals("Audiobooks", activity.getTitle().toString());
        // The navigation drawer menu must hold exactly 10 items.
        assertEquals(10, ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());
    }

    @Test
    public void newBooksCountOpensNewBooksList() {
        // A count of 2 with two newline-separated titles sends the start to a detailFragment whose
        // href argument is the site root instead of the genre list.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putInt("Book_count", 2).putString("NewBooks", "A\nB").apply();
        host.launch();
        detailFragment detail = host.screen(detailFragment.class);
        assertEquals("http://www.loyalbooks.com", detail.getArguments().getString("href"));
    }

    @Test
    public void lastBookOpensPlayList() {
        // Both the href and the title of the last book are stored; the launch then opens listBook
        // with razdel "play_list" and pushes it onto the back stack, as the entry count shows.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString("lastreadinghttp", "http://www.loyalbooks.com/book/The_Silver_Compass")
                .putString("lastreadingtitle", "The Silver Compass").apply();
        host.launch();
        listBook list = host.screen(listBook.class);
        assertEquals("play_list", list.getArguments().getString("razdel"));
        assertTrue(host.activity().getSupportFragmentManager().getBackStackEntryCount() > 0);
    }
}
