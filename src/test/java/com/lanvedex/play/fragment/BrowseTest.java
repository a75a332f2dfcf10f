/*
 * Browses the catalogue through the app against the site held in AppHost.site: genre pages with
 * paging on scroll, an author page, toolbar and intent search, language rows, Top 100, and the
 * error shown when the site is stopped. openGenre launches, waits for the full 51-row genre list
 * and clicks a genre. drawer launches and selects a navigation item. Both return the fragment that
 * host.screen reports. titles reads row texts only after both listItems and the adapter reach the
 * expected count, so a list that is still loading is never read.
 */
package com.lanvedex.play.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanvedex.play.AppHost;
import com.lanvedex.play.MainActivity;
import com.lanvedex.play.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Catalogue pages, author page, search and languages against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The seven titles of Adventure page 1 that remain after filtering, in the order shown; the
     * Top 100 test expects the same list.
     */
    private static final List<String> ADVENTURE_PAGE_1 = Arrays.asList("The Silver Compass", "Harbour of Lanterns",
            "The Glass Mountain", "Winds over Karst", "The Copper Key", "Beyond the Salt Marsh", "A Voyage in Autumn");

    private detailFragment openGenre(String name) {
        host.launch();
        host.screen(mainFragment.class);
        RecyclerView genres = host.list(R.id.new_razdel);
        host.waitFor("genres", () -> genres.getAdapter() != null && genres.getAdapter().getItemCount() == 51);
        AppHost.rowWithText(genres, R.id.razdel_item_title, name).performClick();
        return host.screen(detailFragment.class);
    }

    /**
     * Generic over the screen type, so the same path serves languageFragment and detailFragment.
     */
    private <T extends Fragment> T drawer(int id, Class<T> screen) {
        MainActivity activity = host.launch();
        host.screen(mainFragment.class);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(id));
        return host.screen(screen);
    }

    private List<String> titles(detailFragment detail, int count) {
        host.waitFor(count + " books", () -> detail.listItems.size() == count && detail.listRazdel.getAdapter().getItemCount() == count);
        return AppHost.rowTexts(detail.listRazdel, R.id.titleBokk);
    }

    @Test
    public void genreShowsItsBooksAndScrollLoadsNextPage() {
        detailFragment detail = openGenre("Adventure");
        // the paid, no-cover and bullet entries of page 1 are left out
        host.waitFor("page 1", () -> detail.listItems.size() == 7);
        // Running the clock for 300 ms and then checking the size again shows that nothing arrives
        // after the first seven.
        host.run(300);
        assertEquals(7, detail.listItems.size());
        assertEquals("Adventure", host.activity().getTitle().toString());
        // Scrolling past the end loads the next page, whose rows follow page 1's: indexes 7 to 16
        // come from page 2.
        detail.listRazdel.scrollBy(0, 5000);
        List<String> rows = titles(detail, 17);
        assertEquals(ADVENTURE_PAGE_1, rows.subList(0, 7));
        assertEquals("The Lost Caravan", rows.get(7));
        assertEquals("Island of Clocks", rows.get(16));
        // "Page 1 of 3": the last page comes next, and then nothing more loads
        detail.listRazdel.scrollBy(0, 5000);
        assertEquals("The Last Expedition", titles(detail, 20).get(19));
        // A scroll beyond the last page must not add rows. The size stays 20 and listItems holds
        // no null entry.
        detail.listRazdel.scrollBy(0, 5000);
        host.run(300);
        assertEquals(20, detail.listItems.size());
        assertFalse(detail.listItems.contains(null));
    }

    @Test
    public void authorTextOpensAuthorsBooks() {
        detailFragment genre = openGenre("Adventure");
        host.waitFor("page 1", () -> genre.listItems.size() == 7);
        // The click goes to the author text inside the row, not to the row itself.
        AppHost.rowWithText(genre.listRazdel, R.id.titleBokk, "The Glass Mountain").findViewById(R.id.autor1).performClick();
        // The genre screen is also a detailFragment, so the wait also requires a different
        // fragment instance.
        host.waitFor("author page", () -> host.current() != genre && host.current() instanceof detailFragment);
        detailFragment author = host.screen(detailFragment.class);
        // The author's name is form-encoded into the query string, with the space written as "+".
        assertEquals("http://www.loyalbooks.com/author?author=Nora+Quill", author.http);
        List<String> rows = titles(author, 9);
        assertTrue(rows.containsAll(Arrays.asList("The Glass Mountain", "The Quiet House", "Der Stille Fluss")));
        assertEquals(Arrays.asList("Nora Quill", "Nora Quill"), AppHost.rowTexts(author.listRazdel, R.id.autor1).subList(0, 2));
        assertEquals("Nora Quill", host.activity().getTitle().toString());
        // "Page 1 of 2": page 2 of this address, which has a query already
        author.listRazdel.scrollBy(0, 5000);
        // The tenth title exists only on page 2, so it shows that page 2 was fetched.
        assertEquals("Evening Verses", titles(author, 10).get(9));
    }

    @Test
    public void searchFromToolbarAndSearchIntent() {
        MainActivity activity = host.launch();
        host.screen(mainFragment.class);
        host.waitFor("search view", () -> activity.searchView != null);
        // Submitting the query opens a detailFragment of results and records the query as a recent
        // suggestion.
        activity.searchView.setQuery("silver compass", true);
        detailFragment found = host.screen(detailFragment.class);
        assertEquals(Arrays.asList("The Silver Compass"), titles(found, 1));
        assertEquals(Arrays.asList("Ada Marlow"), AppHost.rowTexts(found.listRazdel, R.id.autor1));
        Uri recent = Uri.parse("content://com.lanvedex.play.helper.MySuggestionProvider/suggestions");
        // The test waits until the suggestion provider holds exactly one row for the submitted
        // query.
        host.waitFor("recent query", () -> {
            try (Cursor c = activity.getContentResolver().query(recent, null, null, null, null)) {
                return c != null && c.getCount() == 1;
            }
        });

        // newIntent delivers ACTION_SEARCH as the system would. A term with no matches still opens
        // an empty detailFragment titled with the term, and shows a toast.
        host.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zebra"));
        host.waitFor("no match toast", () -> "No books found".equals(ShadowToast.getTextOfLatestToast()));
        detailFragment none = host.screen(detailFragment.class);
        assertEquals("zebra", none.title);
        assertEquals(0, none.listItems.size());
        // One back stack entry means the results screen sits on the main screen.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // the system back leaves the results, and the next search is stacked again
        activity.onBackPressed();
        host.screen(mainFragment.class);
        activity.searchView.setQuery("old ballads", true);
        detailFragment anonymous = host.screen(detailFragment.class);
        // There is still one entry after back and a new search, so results screens do not pile up.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // books whose author the search gives as null still show their titles
        assertEquals(Arrays.asList("Old Ballads II", "Old Ballads"), titles(anonymous, 2));
    }

    @Test
    public void languageRowOpensItsBooks() {
        drawer(R.id.all_language, languageFragment.class);
        RecyclerView languages = host.list(R.id.new_razdel);
        // The language list is complete at 29 rows.
        host.waitFor("languages", () -> languages.getAdapter().getItemCount() == 29);
        AppHost.rowWithText(languages, R.id.razdel_item_title, "German").performClick();
        detailFragment detail = host.screen(detailFragment.class);
        assertEquals(Arrays.asList("Der Stille Fluss", "Die Sieben Lieder"), titles(detail, 2));
    }

    @Test
    public void top100FromDrawer() {
        detailFragment detail = drawer(R.id.all_top, detailFragment.class);
        assertEquals(ADVENTURE_PAGE_1, titles(detail, 7));
        assertEquals("Top 100", host.activity().getTitle().toString());
    }

    @Test
    public void siteDownShowsErrorToast() {
        AppHost.site.stop();
        AppHost.site = null; // the next test starts a new one
        // With the site stopped, the Top 100 load fails, so the error toast appears and the list
        // stays empty.
        detailFragment detail = drawer(R.id.all_top, detailFragment.class);
        host.waitFor("error toast", () -> "Check your Internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, detail.listItems.size());
    }
}
