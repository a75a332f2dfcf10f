/*
 * Shows a grid of books for one listing page, author page or search query, and adds further pages
 * as the user scrolls. onCreateView reads the href, title and query arguments, sets the author and
 * search flags, and sizes the grid from preferences. It then either starts AsyncTaskHelper to
 * fetch and scrape the HTML page or, for searches, asks ApiClient for JSON results.
 * AsyncTaskHelper reads the page count from the first page and collects parallel lists of titles,
 * links, images and authors; its onPostExecute filters them into listItems, the list the adapter
 * shows. Reaching the end of the list triggers the adapter's load-more listener, which raises
 * currentPage, appends a null placeholder and starts another fetch; that fetch's onPostExecute
 * removes the placeholder again.
 */
package com.lanvedex.play.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.play.MainActivity;
import com.lanvedex.play.R;
import com.lanvedex.play.adapter.RecyclerAdapterBooks;
import com.lanvedex.play.adapter.RecyclerItem;
import com.lanvedex.play.api.ApiClient;
import com.lanvedex.play.helper.Navigator;
import com.lanvedex.play.helper.Util;
import com.lanvedex.play.model.Booknew;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.internal.http2.ConnectionShutdownException;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class detailFragment extends Fragment {

    /**
     * Page address from the "href" argument. doInBackground rewrites it to an absolute address if
     * it starts with "/". It is the base for every page request and the value logged under the
     * Crashlytics "TITLE" key.
     */
    public String http;
    public String title;
    public RecyclerView listRazdel;
    /**
     * Total number of pages, read from the pagination bar of the first fetched page. It stays 1
     * when the page has no pagination bar, and it is set to 1 for search results.
     */
    public int page = 1;
    /**
     * Page most recently requested. The load-more listener increments it before each fetch, so the
     * check currentPage < page stops further loading once the last page has been requested.
     */
    public int currentPage = 1;
    public RecyclerAdapterBooks mAdapter;
    public FragmentActivity content;
    public RelativeLayout gifImageView;
    /**
     * Message shown as a red toast after a load; the background task and the search callbacks set
     * it. An empty string means there is no error.
     */
    public String error = "";
    /**
     * Items shown by the adapter. During a load-more fetch, its last entry is a null placeholder
     * that onPostExecute removes before appending the new page. As a field of the fragment, it
     * keeps its items when the view is recreated, and onCreateView relies on that to skip
     * refetching.
     */
    public final List<RecyclerItem> listItems = new ArrayList<>();
    public TextView numberProgressBar;
    public SharedPreferences pm;
    /**
     * True when there are no further pages. It is null until the first page or search result has
     * been processed, and it is always set together with page.
     */
    public Boolean onepage;
    /**
     * True when href starts with the author-page prefix; it switches scraping to the author page
     * markup.
     */
    public Boolean autorenable = false;
    /**
     * True for a search href with a non-empty query. Results then come from the JSON search API in
     * a single batch, and load-more is disabled.
     */
    public Boolean search = false;
    public String query = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Relies on the activity's menu already holding the report item, and makes it visible
        // while this fragment is shown.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Turns a link taken from a page or API result into an absolute address. The input is trimmed
     * first, and anything already starting with "http" is returned unchanged. A protocol-relative
     * value gains the "http:" scheme, a root path is prefixed with the site root, and a bare name
     * is placed under the site's book path. A null argument throws, and the callers either catch
     * that or check for null beforehand.
     */
    private String changeUrl(String texblock) {

        String textblockreplace = texblock.trim();

        if (!textblockreplace.startsWith("http")) {
            if (textblockreplace.startsWith("//")) {
                textblockreplace = "http:" + textblockreplace;
            } else if (textblockreplace.startsWith("/")) {
                textblockreplace = "http://www.loyalbooks.com" + textblockreplace;
            } else {
                textblockreplace = "http://www.loyalbooks.com/book/" + textblockreplace;
            }
        }

        return textblockreplace;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);

        // content is null if the fragment is not attached. Preferences then stay null, and the
        // column count falls back to width detection.
        content = getActivity();

        if (content != null) {
            pm = PreferenceManager.getDefaultSharedPreferences(content);
        }

        // "href" is the page to show, "title" is the activity title, and "query" is the search
        // text. A missing query leaves the field null, which the TextUtils.isEmpty check below
        // treats as empty.
        final Bundle bundle = getArguments();

        if (bundle != null) {
            http = bundle.getString("href");
            title = bundle.getString("title");
            try {
                query = bundle.getString("query");
            } catch (Exception e) {
                query = "";
            }

            // Author pages use different markup, so this flag selects the "a.list-author" scraping
            // path in doInBackground.
            if (http != null && !http.isEmpty() && http.startsWith("http://www.loyalbooks.com/author?author=")) {
                autorenable = true;
            }

            // A search href alone is not enough: without a query, the page is scraped like any
            // other listing.
            if (http != null && !http.isEmpty() && http.startsWith("http://www.loyalbooks.com/search?q=") && !TextUtils.isEmpty(query)) {
                search = true;
            }

            if (content != null) {
                content.setTitle(title);
            }
        }

        final FragmentManager supportFragmentManager = content.getSupportFragmentManager();

        numberProgressBar = view.findViewById(R.id.progressBarJurnal);
        gifImageView = view.findViewById(R.id.animeDeatil);
        listRazdel = view.findViewById(R.id.detail_razdel);

        // The "grid_columns" preference is stored as a string. The default "-1", or enabled
        // automatic detection (which defaults to true), means the count is computed from the
        // screen width. For example, "3" with detection turned off gives three columns.
        int columnSize;
        if (pm != null) {
            columnSize = Integer.parseInt(pm.getString("grid_columns", "-1"));
            if (columnSize == -1 || pm.getBoolean("grid_columns_automatic_detection", true)) {
                columnSize = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
            }
        } else {
            columnSize = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
        }
        listRazdel.setLayoutManager(new GridLayoutManager(getActivity(), columnSize));
        listRazdel.setHasFixedSize(true);

        mAdapter = new RecyclerAdapterBooks(listRazdel, 5, content, supportFragmentManager);
        // Runs when the adapter asks for more items. Only listing and author pages load further
        // pages, and only while currentPage < page. For example, with page = 5 and currentPage =
        // 1, it sets currentPage to 2 and appends the null placeholder, and the started task
        // requests page 2.
        mAdapter.setOnLoadMoreListener(() -> {
            if (listItems.size() > 0 && !search) {
                if (currentPage < page && page > 1 && !onepage) {
                    currentPage++;
                    listItems.add(null);
                    mAdapter.setSample(listItems);
                    new AsyncTaskHelper().execute();
                }
            }
        });
        listRazdel.setAdapter(mAdapter);

        // There are three cases. Nothing loaded and no search starts the scraping task. Nothing
        // loaded for a search calls the JSON API. Items already present after the view was
        // recreated are shown again without a new request.
        if (listItems.size() == 0 && !search) {
            new AsyncTaskHelper().execute();
        } else if (listItems.size() == 0) { // search
            final ArrayList<Booknew> books = new ArrayList<>();
            // The call is enqueued, so onResponse or onFailure runs later. Each parsing step is
            // wrapped, so a malformed body or element only yields fewer books or none.
            Call<JsonElement> call = ApiClient.getApiService(content).searchBooks(query);
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {

                    if (response.body() != null) {
                        JsonElement jsonElement = null;
                        try {
                            // Results are expected under a "search" member holding an array. Any
                            // other shape leaves jsonElement null and leads to the empty-list
                            // toast below.
                            jsonElement = response.body().getAsJsonObject().get("search");
                        } catch (Exception e) {

                        }
                        if (jsonElement != null && jsonElement.isJsonArray()) {
                            JsonArray jsonArray = null;
                            try {
                                jsonArray = jsonElement.getAsJsonArray();
                            } catch (Exception e) {

                            }
                            Gson gson = new Gson();
                            if (jsonArray != null && jsonArray.size() > 0) {
                                for (JsonElement element : jsonArray) {
                                    try {
                                        Booknew book = gson.fromJson(element, Booknew.class);
                                        books.add(book);
                                    } catch (Exception e) {

                                    }
                                }
                                if (books.size() > 0) {
                                    // Search results arrive in one batch, so paging is switched
                                    // off.
                                    page = 1;
                                    onepage = true;
                                    for (Booknew book : books) {
                                        String author = "";
                                        try {
                                            author = book.getAuthor();
                                        } catch (Exception e) {

                                        }
                                        String autorHref = "";
                                        if (author != null && !author.isEmpty()) {
                                            // The author link is the author page with spaces
                                            // replaced by '+'; for example, "Jane Austen" becomes
                                            // the author value "Jane+Austen".
                                            autorHref = "http://www.loyalbooks.com/author?author=" + author.trim().replaceAll(" ", "+");
                                        }
                                        String title = "";
                                        try {
                                            title = book.getTitle();
                                        } catch (Exception e) {

                                        }
                                        String hrefChapter = "";
                                        try {
                                            hrefChapter = book.getBookUrl();
                                        } catch (Exception e) {

                                        }
                                        if (hrefChapter != null && !hrefChapter.isEmpty()) {
                                            hrefChapter = changeUrl(hrefChapter);
                                        }
                                        String image = "";
                                        try {
                                            image = changeUrl(book.getImage());
                                        } catch (Exception e) {

                                        }
                                        // Books without a link or an image are dropped. So are
                                        // books whose image is the bullet image or the
                                        // default-book image.
                                        if (hrefChapter != null && !hrefChapter.isEmpty() && image != null && !image.isEmpty() && !image.contains("bullet.png") && !image.contains("default-book-small")) {
                                            listItems.add(new RecyclerItem(autorHref, author, "", image, hrefChapter, title));
                                            try {
                                                mAdapter.notifyItemInserted(listItems.size() - 1);
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                    // Setting the adapter again after setSample makes the grid
                                    // rebind against the complete list.
                                    mAdapter.setSample(listItems);
                                    listRazdel.setAdapter(mAdapter);
                                    if (gifImageView != null)
                                        if (gifImageView.getVisibility() == View.VISIBLE)
                                            gifImageView.setVisibility(View.GONE);
                                    if (numberProgressBar != null) {
                                        if (numberProgressBar.getVisibility() == View.VISIBLE)
                                            numberProgressBar.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }

                    // Reached on every response, including ones with no body or no usable books.
                    // An empty list then shows the no-new-book message.
                    if (listItems.size() == 0) {
                        error = content.getResources().getString(R.string.no_new_book);
                        if (error != null && !error.equals("")) {
                            Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            // The message view lookup is wrapped because the toast may have no
                            // view; in that case, the text keeps its default color.
                            try {
                                TextView v = toast.getView().findViewById(android.R.id.message);
                                if (v != null) v.setTextColor(Color.RED);
                            } catch (Exception e) {

                            }
                            toast.show();
                        }
                    }

                    // The loaders are hidden whatever the response contained.
                    if (gifImageView != null)
                        if (gifImageView.getVisibility() == View.VISIBLE)
                            gifImageView.setVisibility(View.GONE);
                    if (numberProgressBar != null) {
                        if (numberProgressBar.getVisibility() == View.VISIBLE)
                            numberProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                    // On a network or conversion failure, hides the loaders, shows the same
                    // no-new-book message, and logs the throwable together with the page href.
                    if (gifImageView != null)
                        if (gifImageView.getVisibility() == View.VISIBLE)
                            gifImageView.setVisibility(View.GONE);
                    if (numberProgressBar != null) {
                        if (numberProgressBar.getVisibility() == View.VISIBLE)
                            numberProgressBar.setVisibility(View.GONE);
                    }
                    error = content.getResources().getString(R.string.no_new_book);
                    if (error != null && !error.equals("")) {
                        Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        try {
                            TextView v = toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setTextColor(Color.RED);
                        } catch (Exception e) {

                        }
                        toast.show();
                    }
                    Crashlytics.logException(t);
                    Crashlytics.setString("TITLE", http);
                }
            });
        } else {
            // The view was recreated with items already loaded, so this hides the loaders and
            // hands the retained list to the new adapter.
            if (gifImageView != null)
                if (gifImageView.getVisibility() == View.VISIBLE)
                    gifImageView.setVisibility(View.GONE);
            if (numberProgressBar != null) {
                if (numberProgressBar.getVisibility() == View.VISIBLE)
                    numberProgressBar.setVisibility(View.GONE);
            }
            if (listItems.size() > 0) {
                mAdapter.setSample(listItems);
            }
        }

        return view;
    }

    /**
     * Fetches and scrapes one page in the background. doInBackground fills five lists so that
     * index i in each one describes the same book entry. Every field has a catch that appends ""
     * instead of skipping, which keeps the lists aligned. The returned title list is not used by
     * onPostExecute, which reads the lists directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {

        public final ArrayList<String> arrayHrev = new ArrayList<>();
        public final ArrayList<String> arrayTitle = new ArrayList<>();
        public final ArrayList<String> arrayHrefImage = new ArrayList<>();
        public final ArrayList<String> arrayAutor = new ArrayList<>();
        public final ArrayList<String> arrayAutorHref = new ArrayList<>();
        /**
         * Navigator is obtained from content when the task object is created on the main thread,
         * before doInBackground runs.
         */
        public final Navigator nav = Navigator.getInstance(content);
        public Element link = null;
        public String html = null;


        @Override
        public ArrayList<String> doInBackground(String... params) {

            // Rewriting the field itself means that later pages reuse the absolute address.
            if (http.startsWith("/")) {
                http = "http://www.loyalbooks.com" + http;
            }

            String url = http.trim();

            // The first page is requested without a page parameter. For pages 2 and later,
            // "page=N" is added to the base URL's query ("?page=N", or "&page=N" after a query).
            if (currentPage > 1 && page > 1 && currentPage <= page) {
                url = url + (url.contains("?") ? "&" : "?") + "page=" + currentPage;
            }

            try {

                // nav.get performs the request. Its network exceptions are caught at the bottom of
                // the method and turned into the connection error message.
                html = nav.get(url);

                if (html != null && !html.isEmpty()) {

                    try {
                        link = Jsoup.parse(html).body();
                    } catch (Exception e) {

                    }

                    if (link != null) {

                        // The page count is read only on the first fetch; later fetches keep the
                        // value found here.
                        if (page == 1 && currentPage == 1) {
                            try {
                                // The last "p.paginate-bar.bold" element carries the page count
                                // text. If no such element exists, the page is treated as a single
                                // page.
                                Elements pageBar = link.select("p.paginate-bar.bold");
                                Element last = pageBar.last();
                                if (last != null) {
                                    String textLast = last.text();
                                    if (textLast != null && !textLast.isEmpty()) {
                                        onepage = false;
                                        // "Page 1 of 5" strips to "5", so load-more stops after
                                        // requesting page 5. Text that is not a number after
                                        // stripping is treated as a single page.
                                        textLast = textLast.replace("Page 1 of ", "").trim();
                                        page = Integer.parseInt(textLast);
                                    } else {
                                        page = 1;
                                        onepage = true;
                                    }
                                } else {
                                    onepage = true;
                                    page = 1;
                                }
                            } catch (NumberFormatException | NullPointerException e) {
                                onepage = true;
                                page = 1;
                            }
                        }

                        // On an author page, every book shares one author, so the fragment's title
                        // and href are recorded as the author name and link for each entry.
                        if (autorenable) { // page autor
                            try {
                                Elements elementsTable = link.select("a.list-author");
                                for (Element element : elementsTable) {
                                    try {
                                        // Each element adds exactly one entry to every list. A
                                        // failed field adds "" so that later indices still match.
                                        String bookTitle = element.select("p").first().text();
                                        arrayTitle.add(bookTitle);
                                    } catch (Exception e) {
                                        arrayTitle.add("");
                                    }
                                    try {
                                        String hrefChapter = element.attr("href");
                                        if (hrefChapter != null && !hrefChapter.isEmpty()) {
                                            hrefChapter = changeUrl(hrefChapter);
                                            arrayHrev.add(hrefChapter);
                                        } else {
                                            arrayHrev.add("");
                                        }
                                    } catch (Exception e) {
                                        arrayHrev.add("");
                                    }

                                    try {
                                        String image = element.select("img").first().attr("src");
                                        image = changeUrl(image);
                                        arrayHrefImage.add(image);
                                    } catch (Exception e) {
                                        arrayHrefImage.add("");
                                    }

                                    arrayAutor.add(title);
                                    arrayAutorHref.add(http);
                                }
                            } catch (Exception e) {
                                error = content.getResources().getString(R.string.no_new_book);
                                Crashlytics.logException(e);
                                Crashlytics.setString("TITLE", http);
                            }
                        } else { // page search or other
                            try {
                                // On listing and search pages, each "a.list-link" holds its title
                                // in "font.title", its image in "img" and its author in
                                // "font.author".
                                Elements elementsTable = link.select("a.list-link");
                                for (Element element : elementsTable) {
                                    try {
                                        String bookTitle = element.select("font.title").first().text();
                                        arrayTitle.add(bookTitle);
                                    } catch (Exception e) {
                                        arrayTitle.add("");
                                    }
                                    try {
                                        String hrefChapter = element.attr("href");
                                        if (hrefChapter != null && !hrefChapter.isEmpty()) {
                                            hrefChapter = changeUrl(hrefChapter);
                                            arrayHrev.add(hrefChapter);
                                        } else {
                                            arrayHrev.add("");
                                        }
                                    } catch (Exception e) {
                                        arrayHrev.add("");
                                    }

                                    try {
                                        String image = element.select("img").first().attr("src");
                                        image = changeUrl(image);
                                        arrayHrefImage.add(image);
                                    } catch (Exception e) {
                                        arrayHrefImage.add("");
                                    }

                                    String autorHref;
                                    String autor = "";
                                    try {
                                        autor = element.select("font.author").first().text();
                                    } catch (Exception e) {

                                    }

                                    try {
                                        // The author link is built the same way as in the search
                                        // callback, with spaces in the name turned into '+'.
                                        if (!autor.isEmpty()) {
                                            arrayAutor.add(autor);
                                            autorHref = "http://www.loyalbooks.com/author?author=" + autor.trim().replaceAll(" ", "+");
                                            arrayAutorHref.add(autorHref);
                                        } else {
                                            arrayAutor.add("");
                                            arrayAutorHref.add("");
                                        }
                                    } catch (Exception e) {
                                        arrayAutor.add("");
                                        arrayAutorHref.add("");
                                    }
                                }
                            } catch (Exception e) {
                                error = content.getResources().getString(R.string.no_new_book);
                                Crashlytics.logException(e);
                                Crashlytics.setString("TITLE", http);
                            }
                        }
                    } else {
                        // A body that Jsoup could not parse is reported as a connection error, the
                        // same as an empty response.
                        error = content.getResources().getString(R.string.error_inte);
                    }
                } else {
                    error = content.getResources().getString(R.string.error_inte);
                }
            } catch (SocketTimeoutException | HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_inte);
            } catch (Exception e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_crach);
            }

            return arrayTitle;
        }

        @Override
        public void onPostExecute(ArrayList<String> result) {

            if (content != null) {
                content.setTitle(title);
            }
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE)
                gifImageView.setVisibility(View.GONE);
            if (numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            if (error != null && !error.equals("")) {

                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);

                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setTextColor(Color.RED);
                } catch (Exception e) {

                }
                toast.show();
            }

            // Load-more with results. For example, 20 books plus the placeholder give a size of
            // 21. Removing the placeholder leaves 20, which is also the placeholder's former
            // position passed to notifyItemRemoved.
            if (currentPage > 1 && arrayTitle.size() > 0) {
                if (listItems.size() > 0) {
                    listItems.remove(listItems.size() - 1);
                }
                mAdapter.notifyItemRemoved(listItems.size());
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        String hrefChapter = arrayHrev.get(i);
                        String image = arrayHrefImage.get(i);
                        // Entries are skipped when the link is empty or contains "/paid/", or when
                        // the image is empty, the bullet image or the default-book image. Only
                        // entries that pass this check reach listItems.
                        if (hrefChapter != null && !hrefChapter.isEmpty() && !hrefChapter.contains("/paid/") && image != null && !image.isEmpty() && !image.contains("bullet.png")) {
                            if (image.contains("default-book-small")) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        continue;
                    }
                    try {
                        listItems.add(new RecyclerItem(arrayAutorHref.get(i), arrayAutor.get(i), "", arrayHrefImage.get(i), arrayHrev.get(i), arrayTitle.get(i)));
                        mAdapter.notifyItemInserted(listItems.size() - 1);
                    } catch (Exception e) {

                    }
                }
                // setLoaded is called after every load-more fetch, both here and in the
                // empty-result branch below.
                mAdapter.setLoaded();
            } else {
                // Covers the first page, and also a later page that returned no entries.
                if (arrayTitle.size() > 0) {
                    for (int i = 0; i < arrayTitle.size(); i++) {

                        try {
                            String hrefChapter = arrayHrev.get(i);
                            String image = arrayHrefImage.get(i);
                            if (hrefChapter != null && !hrefChapter.isEmpty() && !hrefChapter.contains("/paid/") && image != null && !image.isEmpty() && !image.contains("bullet.png")) {
                                if (image.contains("default-book-small")) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            continue;
                        }

                        try {
                            listItems.add(new RecyclerItem(arrayAutorHref.get(i), arrayAutor.get(i), "", arrayHrefImage.get(i), arrayHrev.get(i), arrayTitle.get(i)));
                            mAdapter.notifyItemInserted(listItems.size() - 1);
                        } catch (Exception e) {

                        }
                    }
                    mAdapter.setSample(listItems);
                    listRazdel.setAdapter(mAdapter);
                } else if (listItems.size() == 0) {
                    error = content.getResources().getString(R.string.error_inte);
                    Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) v.setTextColor(Color.RED);
                    } catch (Exception e) {

                    }
                    toast.show();
                }
                // A later page that returned no entries still has to drop its null placeholder, so
                // the list does not keep a null entry.
                if (currentPage > 1) {
                    if (listItems.size() > 0) {
                        listItems.remove(listItems.size() - 1);
                    }
                    mAdapter.notifyItemRemoved(listItems.size());
                    mAdapter.setLoaded();
                }
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // The cast assumes the host activity is MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.setColorToBars();

        if (pm != null) {
            // A mismatch between the static MainActivity.darkTheme and the "dark_theme" preference
            // restarts the app, so a theme change made while this fragment was hidden takes
            // effect.
            if (MainActivity.darkTheme != pm.getBoolean("dark_theme", false)) {
                Util.getInstance().restartApp(getContext());
            }
        }

        // The title is set again because the shared activity title may have been changed while
        // this fragment was not shown.
        if (getActivity() != null)
            getActivity().setTitle(title);
    }
}
