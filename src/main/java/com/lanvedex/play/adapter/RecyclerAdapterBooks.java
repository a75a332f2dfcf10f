/*
 * Shows a list of book rows in a RecyclerView, draws null entries as loading rows, and asks an
 * OnLoadMoreListener for more data when scrolling reaches the end. The constructor adds the scroll
 * listener and prepares an interstitial ad. setSample gives the adapter the list it both shows and
 * edits, and setLoaded must be called after each page arrives so paging can fire again. Binding a
 * row sets its colour from the theme preferences, loads its cover with Glide, and sends taps
 * either to a player fragment through selectHref or to a detail fragment for the author. The mode
 * value main adds extras: in modes 9 and 10 a popup menu deletes the book from a Realm file and
 * clears its preference keys, and mode 4 always uses the default image.
 */
package com.lanvedex.play.adapter;

import static com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions.withCrossFade;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.play.R;
import com.lanvedex.play.fragment.AudioPlayerTestNew;
import com.lanvedex.play.fragment.detailFragment;
import com.lanvedex.play.helper.ThemeColors;
import com.lanvedex.play.model.book;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;

import java.util.Collections;
import java.util.List;

public class RecyclerAdapterBooks extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Activity used for preferences, ad creation, popup menus, Glide requests and the Realm.init
     * fallback.
     */
    public final FragmentActivity mContext;


    /**
     * Mode selector compared against 4, 9 and 10 throughout binding and in selectHref. It is
     * final, so every row of one adapter follows the same mode.
     */
    public final Integer main;
    /**
     * View type for book rows. getItemViewType returns 1 for null entries, which
     * onCreateViewHolder turns into a loading row.
     */
    public final int VIEW_TYPE_ITEM = 0;
    /**
     * Default shared preferences, where per-book keys built from the book url are cleared or reset
     * on delete.
     */
    public final SharedPreferences sPref;
    /**
     * Realm configuration rebuilt on each delete tap, for the file of the current mode. Every
     * row's popup writes to this one field.
     */
    public RealmConfiguration myConfig;
    /**
     * Rows to display. A null entry stands for the loading row, and the delete callbacks remove
     * entries from this list in place.
     */
    public List<RecyclerItem> listItems;
    /**
     * Row background colour, read from theme preferences in the constructor and read again on
     * every bind.
     */
    public int color;
    /**
     * Runs the transactions that replace R.id.fragment_first with the player or detail fragment.
     */
    public final FragmentManager fragmentManager;
    /**
     * Stays null if creating the ad threw, which selectHref checks before showing it.
     */
    public PublisherInterstitialAd mInterstitialAd;

    /**
     * Set to true as soon as the end of the list is reached and stays true until setLoaded, so one
     * page request is not repeated on every scroll event.
     */
    public boolean loading;
    public OnLoadMoreListener onLoadMoreListener;
    /**
     * Refreshed from the layout manager on each onScrolled call.
     */
    public int lastVisibleItem, totalItemCount;
    /**
     * Number of rows from the end that triggers paging. With 1, the trigger fires once the last
     * row becomes visible.
     */
    public final int visibleThreshold = 1;


    /**
     * The recyclerView must already have its layout manager. Without a LinearLayoutManager (or a
     * subclass), no scroll listener is added and onLoadMore is never called.
     */
    public RecyclerAdapterBooks(final RecyclerView recyclerView,
                                Integer main,
                                FragmentActivity mContext,
                                FragmentManager fragmentManager) {

        this.fragmentManager = fragmentManager;
        this.mContext = mContext;

        // Any failure while creating or loading the interstitial is swallowed, so the adapter
        // still works without an ad.
        try {
            mInterstitialAd = new PublisherInterstitialAd(this.mContext);
            mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID");
            mInterstitialAd.loadAd(builder.build());

        } catch (Exception ign) {

        }

        sPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        // Fallback colour, kept only when no preferences object is returned. Otherwise index 1 of
        // the ThemeColors array is used.
        color = -14210504;
        if (sharedPreferences != null) {
            color = ThemeColors.getColors(sharedPreferences)[1];
        }
        this.main = main;
        //Размеры экрана
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // The layout manager is captured once here and read on every scroll event.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Counts are read fresh on each scroll, so rows appended after a page load are
                    // seen on the next event.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 20 rows and last visible position 19, 20 <= 19 + 1 holds and
                    // paging fires; at position 18, 20 <= 19 fails. With no rows, position -1
                    // gives 0 <= 0, so an empty list also triggers.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            try {
                                // Exceptions from the listener are swallowed, and loading is still
                                // set to true below.
                                onLoadMoreListener.onLoadMore();
                            } catch (Exception ign) {

                            }
                        }
                        // Set even when no listener is attached or the call threw, so paging stays
                        // blocked until setLoaded is called.
                        loading = true;
                    }
                }
            });
        }

        // Immutable empty list until setSample, so getItemCount returns 0 and nothing is bound.
        this.listItems = Collections.emptyList();

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 inflates a book row and anything else inflates
        // the loading row.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.books_item, parent, false);
            return new UserViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(view);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row. Callers add null to show a spinner at the end of the
        // list.
        return listItems.get(position) == null ? 1 : VIEW_TYPE_ITEM;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Book rows get the full bind. Loading rows only have their spinner set to indeterminate.
        if (holder instanceof RecyclerAdapterBooks.UserViewHolder) {
            final UserViewHolder userViewHolder = (UserViewHolder) holder;

            try {

                // The item captured here is what every click handler and delete callback of this
                // row uses, not the position.
                final RecyclerItem item = listItems.get(position);
                if (item != null) {
                    // Preferences are read on each bind, so a theme colour change reaches rows
                    // bound after it without rebuilding the adapter.
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    color = -14210504;
                    if (sharedPreferences != null) {
                        color = ThemeColors.getColors(sharedPreferences)[1];
                    }
                    // Each view is coloured in its own try, so a view missing from the layout
                    // skips only that one view.
                    try {
                        userViewHolder.linearLayoutanother2.setBackgroundColor(color);
                    } catch (Exception ign) {

                    }
                    try {
                        userViewHolder.linearLayout.setBackgroundColor(color);
                    } catch (Exception ign) {

                    }
                    try {

                        userViewHolder.linearLayoutanother.setBackgroundColor(color);
                    } catch (Exception ign) {

                    }
                    try {
                        userViewHolder.imageButton.setBackgroundColor(color);
                    } catch (Exception ign) {

                    }

                    // Mode 9 shows the more button, whose menu deletes the book from the
                    // read_list_news.realm file and clears its playback keys.
                    if (main == 9) {
                        userViewHolder.imageButton.setVisibility(View.VISIBLE);
                        userViewHolder.imageButton.setOnClickListener(view -> {
                            PopupMenu popupMenu = new PopupMenu(mContext, userViewHolder.imageButton);
                            popupMenu.inflate(R.menu.menu_item);
                            popupMenu.setOnMenuItemClickListener(menuItem -> {
                                switch (menuItem.getItemId()) {
                                    case R.id.delete:
                                        try {
                                            // Building the configuration can throw when Realm has
                                            // not been initialised yet. The fallback calls
                                            // Realm.init and builds it again.
                                            myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                                        } catch (Exception e) {
                                            try {
                                                Realm.init(mContext);
                                                myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();

                                            } catch (Exception ign) {
                                                Crashlytics.logException(ign);
                                            }
                                        }
                                        try {
                                            // Opened on the binding thread and closed in the
                                            // success or error callback below, or in the catch if
                                            // the transaction cannot be started.
                                            final Realm realm = Realm.getInstance(myConfig);
                                            try {
                                                final String url = item.getUrl();
                                                // The delete runs on a background Realm, and the
                                                // callbacks that follow run back on this thread,
                                                // where the list and adapter can be changed.
                                                realm.executeTransactionAsync(bgRealm -> {
                                                    // An empty Realm is skipped without querying.
                                                    // findFirst deletes at most one stored book per tap.
                                                    if (!bgRealm.isEmpty()) {
                                                        // The stored book whose urlBook is this url.
                                                        final RealmObject storedBook = bgRealm.where(book.class).equalTo("urlBook", url).findFirst();
                                                        if (storedBook != null) {
                                                            storedBook.deleteFromRealm();
                                                        }
                                                    }
                                                }, () -> {
                                                    // A null url is normalised to an empty string, and
                                                    // an empty prefix skips all preference removal.
                                                    String keyPrefix = url;
                                                    if (keyPrefix == null || keyPrefix.isEmpty()) {
                                                        keyPrefix = "";
                                                    }

                                                    // Example: for url "u", the keys u_reading,
                                                    // u_songList, u_songPosit and u_songDur are removed
                                                    // if present. Each removal is its own apply.
                                                    if (!keyPrefix.isEmpty()) {
                                                        if (sPref.contains(keyPrefix + "_reading")) {
                                                            sPref.edit().remove(keyPrefix + "_reading").apply();
                                                        }
                                                        if (sPref.contains(keyPrefix + "_songList")) {
                                                            sPref.edit().remove(keyPrefix + "_songList").apply();
                                                        }

                                                        if (sPref.contains(keyPrefix + "_songPosit")) {
                                                            sPref.edit().remove(keyPrefix + "_songPosit").apply();
                                                        }

                                                        if (sPref.contains(keyPrefix + "_songDur")) {
                                                            sPref.edit().remove(keyPrefix + "_songDur").apply();
                                                        }
                                                    }
                                                    // The row's index now, which an earlier removal may
                                                    // have moved from the bound position.
                                                    final int at = listItems.indexOf(item);
                                                    // indexOf returns -1 when the item is no longer in
                                                    // the list, and then the list and adapter are left
                                                    // alone.
                                                    if (at >= 0) {
                                                        try {
                                                            listItems.remove(at);
                                                        } catch (Exception ign) {

                                                        }

                                                        try {
                                                            notifyItemRemoved(at);
                                                        } catch (Exception ign) {

                                                        }

                                                        try {
                                                            // Rebinds the rows from the removed index onward so
                                                            // their contents match the shifted list.
                                                            notifyItemRangeChanged(at, listItems.size());
                                                        } catch (Exception ign) {

                                                        }
                                                    }
                                                    // The success callback runs after the delete is
                                                    // committed, so closing here ends the instance
                                                    // opened above.
                                                    if (!realm.isClosed()) {
                                                        realm.close();
                                                    }
                                                }, error -> {
                                                    if (!realm.isClosed()) {
                                                        realm.close();
                                                    }
                                                });
                                            } catch (Exception ign) {
                                                // If starting the transaction throws, neither
                                                // callback runs, so the instance is closed here
                                                // instead.
                                                Crashlytics.logException(ign);
                                                if (!realm.isClosed()) {
                                                    realm.close();
                                                }
                                            }
                                        } catch (Exception ignore) {
                                            Crashlytics.logException(ignore);
                                        }
                                        break;
                                }
                                // Returning false reports the menu click as not consumed, for the
                                // delete entry as well as any other.
                                return false;
                            });
                            popupMenu.show();
                        });
                    }
                    // Mode 10 follows the same steps as mode 9 against favorit_list_new.realm.
                    // Instead of removing keys, it resets the favourite flag.
                    if (main == 10) {
                        userViewHolder.imageButton.setVisibility(View.VISIBLE);
                        userViewHolder.imageButton.setOnClickListener(view -> {
                            PopupMenu popupMenu = new PopupMenu(mContext, userViewHolder.imageButton);
                            popupMenu.inflate(R.menu.menu_item);
                            popupMenu.setOnMenuItemClickListener(menuItem -> {
                                switch (menuItem.getItemId()) {
                                    case R.id.delete:
                                        try {
                                            myConfig = new RealmConfiguration.Builder().name("favorit_list_new.realm").build();
                                        } catch (Exception e) {
                                            try {
                                                Realm.init(mContext);
                                                myConfig = new RealmConfiguration.Builder().name("favorit_list_new.realm").build();

                                            } catch (Exception ign) {
                                                Crashlytics.logException(ign);
                                            }

                                        }
                                        try {
                                            final Realm realm = Realm.getInstance(myConfig);
                                            try {
                                                final String url = item.getUrl();
                                                realm.executeTransactionAsync(bgRealm -> {
                                                    if (!bgRealm.isEmpty()) {
                                                        final RealmObject storedBook = bgRealm.where(book.class).equalTo("urlBook", url).findFirst();
                                                        if (storedBook != null) {
                                                            storedBook.deleteFromRealm();
                                                        }
                                                    }
                                                }, () -> {
                                                    String keyPrefix = url;
                                                    if (keyPrefix == null || keyPrefix.isEmpty()) {
                                                        keyPrefix = "";
                                                    }
                                                    if (!keyPrefix.isEmpty()) {
                                                        // Example: for url "u", u_favorite is written as 0
                                                        // rather than removed.
                                                        sPref.edit().putInt(keyPrefix + "_favorite", 0).apply();
                                                    }
                                                    // Looked up again at callback time, because earlier
                                                    // deletions may have shifted this row.
                                                    final int at = listItems.indexOf(item);
                                                    if (at >= 0) {
                                                        listItems.remove(at);
                                                        notifyItemRemoved(at);
                                                        notifyItemRangeChanged(at, listItems.size());
                                                    }
                                                    if (!realm.isClosed()) {
                                                        realm.close();
                                                    }
                                                }, error -> {
                                                    if (!realm.isClosed()) {
                                                        realm.close();
                                                    }
                                                });
                                            } catch (Exception ign) {
                                                Crashlytics.logException(ign);
                                                if (!realm.isClosed()) {
                                                    realm.close();
                                                }
                                            }
                                        } catch (Exception ignore) {
                                            Crashlytics.logException(ignore);
                                        }
                                        break;
                                }
                                return false;
                            });
                            popupMenu.show();
                        });
                    }


                    // The load text shows only in modes 9 and 10 and only when it is non-empty.
                    // Every other case hides it, so a recycled row does not keep a stale value.
                    if (main == 9 || main == 10) {
                        if (item.getLoadprocent() != null && !item.getLoadprocent().isEmpty()) {
                            userViewHolder.loadprc.setVisibility(View.VISIBLE);
                            userViewHolder.loadprc.setText(item.getLoadprocent());
                        } else {
                            userViewHolder.loadprc.setVisibility(View.GONE);
                        }
                    } else {
                        userViewHolder.loadprc.setVisibility(View.GONE);

                    }
                    // The cover spinner is shown at the start of each bind, and the Glide listener
                    // below hides it when loading succeeds or fails.
                    if (userViewHolder.progressBar.getVisibility() == View.GONE) {
                        userViewHolder.progressBar.setVisibility(View.VISIBLE);
                    }

                    final String autor1 = item.getAutor1();
                    // Title text and the title and row click handlers are set on every row, so a
                    // recycled row keeps none of another book's. A null author just hides the
                    // author view.
                    try {
                        userViewHolder.titleBook.setText(item.getTitle());
                        userViewHolder.titleBook.setOnClickListener(view -> {

                            // The url is trimmed first, so a url of only spaces opens nothing.
                            if (item.getUrl() != null && !item.getUrl().trim().isEmpty()) {
                                selectHref(item.getAutor1Href(), item.getUrl(), item.getTitle(), autor1, item.getKratkoe(), item.getUrlImage());
                            }
                        });
                    } catch (Exception ign) {

                    }


                    // Tapping the row does the same as tapping the title: it opens the player only
                    // for a non-blank url.
                    userViewHolder.linearLayout.setOnClickListener(view -> {

                        if (item.getUrl() != null && !item.getUrl().trim().isEmpty()) {
                            selectHref(item.getAutor1Href(), item.getUrl(), item.getTitle(), autor1, item.getKratkoe(), item.getUrlImage());
                        }
                    });

                    // The author view is hidden for both a null and an empty author. Only a
                    // non-empty author gets text and a click handler.
                    if (autor1 != null) {

                        if (!autor1.isEmpty()) {
                            if (userViewHolder.autor1.getVisibility() == View.GONE) {
                                userViewHolder.autor1.setVisibility(View.VISIBLE);
                            }
                            userViewHolder.autor1.setText(autor1);
                            userViewHolder.autor1.setOnClickListener(view -> {

                                // Opens the author's detail screen using the author link and name,
                                // added to the back stack under "detail".
                                final Fragment fragment = new detailFragment();
                                final Bundle bundle = new Bundle();
                                bundle.putString("href", item.getAutor1Href());

                                bundle.putString("title", autor1);
                                fragment.setArguments(bundle);
                                fragmentManager.beginTransaction()
                                        .replace(R.id.fragment_first, fragment)
                                        .addToBackStack("detail")
                                        .commitAllowingStateLoss();
                            });


                        } else {
                            userViewHolder.autor1.setVisibility(View.GONE);

                        }

                    } else {
                        userViewHolder.autor1.setVisibility(View.GONE);

                    }

                    // Mode 4, and any row without a cover url, falls to the else branch with the
                    // circle-cropped default image.
                    if (main != 4 && item.getUrlImage() != null && !item.getUrlImage().isEmpty()) {

                        try {

                            // Decoded as a bitmap at an override size of 150 by 220, with the
                            // default art shown if loading fails.
                            Glide.with(mContext)
                                    .asBitmap()
                                    .load(item.getUrlImage())
                                    .transition(withCrossFade())
                                    .apply(new RequestOptions()
                                            .override(150, 220)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .error(R.drawable.default_album_art))
                                    .listener(new RequestListener<Bitmap>() {

                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            // Returning false lets Glide continue normally,
                                            // setting the image or the error drawable on the
                                            // target.
                                            if (userViewHolder.progressBar.getVisibility() == View.VISIBLE) {
                                                userViewHolder.progressBar.setVisibility(View.GONE);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            if (userViewHolder.progressBar.getVisibility() == View.VISIBLE) {
                                                userViewHolder.progressBar.setVisibility(View.GONE);
                                            }
                                            return false;
                                        }
                                    })
                                    .into(userViewHolder.imageBook);

                        } catch (Exception ign) {
                            // The failing cover url is attached to the logged exception.
                            Crashlytics.setString("URL", item.getUrlImage());
                            Crashlytics.logException(ign);
                        }


                    } else {
                        // Loads the bundled default art, circle-cropped, with the same listener so
                        // the spinner is hidden either way.
                        try {
                            Glide.with(mContext)
                                    .asBitmap()
                                    .load(R.drawable.default_album_art)
                                    .transition(withCrossFade())
                                    .apply(new RequestOptions()
                                            .override(150, 220)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .transform(new CircleCrop()))
                                    .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            if (userViewHolder.progressBar.getVisibility() == View.VISIBLE) {
                                                userViewHolder.progressBar.setVisibility(View.GONE);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            if (userViewHolder.progressBar.getVisibility() == View.VISIBLE) {
                                                userViewHolder.progressBar.setVisibility(View.GONE);
                                            }
                                            return false;
                                        }
                                    })
                                    .into(userViewHolder.imageBook);


                        } catch (Exception ign) {

                            Crashlytics.logException(ign);

                        }
                    }

                    // Tapping the cover also opens the player, under the same non-blank url rule
                    // as the title and row.
                    userViewHolder.imageBook.setOnClickListener(view -> {

                        if (item.getUrl() != null && !item.getUrl().trim().isEmpty()) {
                            selectHref(item.getAutor1Href(), item.getUrl(), item.getTitle(), autor1, item.getKratkoe(), item.getUrlImage());
                        }
                    });


                }

            } catch (Exception ign) {
                // Logs the previous row's title under this key. The position > 0 check avoids
                // reading index -1.
                Crashlytics.setString("HHJGHJG", position > 0 && listItems.get(position - 1) != null ? listItems.get(position - 1).getTitle() : "");
                Crashlytics.logException(ign);
            }
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @SuppressLint("InflateParams")
    private void selectHref(final String autor1Href,
                            final String href, final String title,
                            final String autor, final String kratkoe,
                            final String urlImage) {

        final Bundle bundle = new Bundle();
        // The interstitial is shown only if it finished loading. The fragment swap below happens
        // whether or not it is shown.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        // The player is told whether it was opened from mode 4 through the bookseria flag.
        if (main == 4) {
            bundle.putBoolean("bookseria", true);
        } else {
            bundle.putBoolean("bookseria", false);
        }

        bundle.putString("href", href);
        bundle.putString("title", title);

        bundle.putString("kratkoe", kratkoe);
        bundle.putString("autor", autor);
        bundle.putString("urlimage", urlImage);
        bundle.putString("autor1Url", autor1Href);

        final Fragment fragment = new AudioPlayerTestNew();
        fragment.setArguments(bundle);
        // Replaces the main container with the player, tagged "booksPlayer" and added to the back
        // stack. commitAllowingStateLoss lets this commit even after the activity state is saved.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_first, fragment, "booksPlayer")
                .addToBackStack("booksPlayer_new")
                .commitAllowingStateLoss();
    }

    @Override
    public int getItemCount() {
        // Handles a null list passed to setSample by reporting zero rows.
        return listItems == null ? 0 : listItems.size();
    }

    /**
     * Must be called once a requested page has been added. Until then the scroll listener does not
     * call onLoadMore again.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Keeps the caller's list reference itself, so the caller and the delete callbacks change the
     * same list.
     */
    public void setSample(List<RecyclerItem> sample) {
        this.listItems = sample;

        try {
            notifyDataSetChanged();
        } catch (Exception ign) {

        }
    }

    /**
     * Holds the spinner of a loading row, made indeterminate on bind.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public final ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);

        }
    }

    /**
     * Looks up each row's views once, when the holder is created, so binding reuses them without
     * searching again.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView autor1;
        public final TextView titleBook;
        public final ImageView imageBook;
        public final ProgressBar progressBar;
        public final LinearLayout linearLayout;
        public final ImageView imageButton;
        public final LinearLayout linearLayoutanother, linearLayoutanother2;
        public final TextView loadprc;

        public UserViewHolder(View view) {
            super(view);
            autor1 = view.findViewById(R.id.autor1);
            titleBook = view.findViewById(R.id.titleBokk);
            imageBook = view.findViewById(R.id.imageBook);
            progressBar = view.findViewById(R.id.progressBar2);
            linearLayout = view.findViewById(R.id.linerbook);
            imageButton = view.findViewById(R.id.imageButtonMore);
            linearLayoutanother = view.findViewById(R.id.liner_anotehr);
            linearLayoutanother2 = view.findViewById(R.id.liner_anotehr2);
            loadprc = view.findViewById(R.id.textViewLoading);
        }
    }
}
