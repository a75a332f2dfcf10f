/*
 * Lists sections as tappable rows, all tinted with one colour. The list starts empty; setSample
 * swaps in a new list and redraws every row. Tapping a row with a non-blank URL hands it to
 * selectHref. For one specific store URL, selectHref opens the page through an ACTION_VIEW intent.
 * For any other URL, it replaces R.id.fragment_first with a detailFragment carrying the href and
 * title, pushed onto the back stack.
 */
package com.lanvedex.play.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.play.R;
import com.lanvedex.play.fragment.detailFragment;
import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.List;

public class RecyclerAdapterRazdels extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<RecyclerItem> listItems;
    public final FragmentManager fragmentManager;
    public FragmentActivity fragmentActivity;
    public int color;

    public RecyclerAdapterRazdels(FragmentManager fragmentManager, int color, FragmentActivity mainActivity) {
        this.fragmentManager = fragmentManager;
        fragmentActivity = mainActivity;
        // The list is empty until setSample is called, so no rows show at first.
        this.listItems = Collections.emptyList();
        this.color = color;
    }

    private void selectHref(String href, String title, String razdel) {
        // Only an exact match of this URL, with an activity present, leaves the app. Every other
        // URL, or a null activity, opens the detail screen.
        if (fragmentActivity != null & !TextUtils.isEmpty(href) && href.equals("https://play.google.com/store/apps/details?id=org.radio.app")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.radio.app"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fragmentActivity.startActivity(intent);
        } else {
            final detailFragment fragment = new detailFragment();
            final Bundle args = new Bundle();

            // detailFragment is given these three keys. razdel gets whatever the caller passes,
            // and the bind code passes the title.
            args.putString("href", href);
            args.putString("title", title);
            args.putString("razdel", razdel);

            fragment.setArguments(args);
            // Added to the back stack under "detail" so Back returns to the list.
            // commitAllowingStateLoss lets the commit go through after the activity has saved its
            // state, at the cost of losing it if that state is restored.
            fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("detail").commitAllowingStateLoss();
        }
    }

    @Override
    public int getItemCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof UserViewHolder) {
            final UserViewHolder userButtonViewHolder = (UserViewHolder) holder;
            try {
                final RecyclerItem recyclerItem  =listItems.get(position);

                final String txtTitle = recyclerItem.getTitle();

                userButtonViewHolder.txtTitle.setText(txtTitle);
                try {
                    // Every row gets the same adapter-wide colour. A failure here does not stop
                    // the click listener from being set.
                    userButtonViewHolder.relativeLayout.setBackgroundColor(color);
                } catch (Exception e) {
                }
                try {
                    userButtonViewHolder.relativeLayout.setOnClickListener(view -> {
                        // Rows whose URL is blank after trimming ignore taps.
                        if (!recyclerItem.getUrl().trim().isEmpty() && !recyclerItem.getUrl().trim().equals("")) {
                            selectHref(recyclerItem.getUrl(), recyclerItem.getTitle(), recyclerItem.getTitle());
                        }
                    });
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView txtTitle;
        public final RelativeLayout relativeLayout;

        public UserViewHolder(final View v) {
            super(v);
            txtTitle = v.findViewById(R.id.razdel_item_title);
            relativeLayout = v.findViewById(R.id.razdleliner);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.razdel_item, parent, false);
        return new UserViewHolder(view);
    }

    public void setSample(List<RecyclerItem> list) {
        this.listItems = list;
        // Rebinds every row against the new list.
        notifyDataSetChanged();
    }
}
