/*
 * Turns a list of directory names into list rows, each a folder icon and the name over a striped
 * background. getView recycles rows through a ViewHolder stored in the row's tag, so lookups by id
 * happen only when a row is first inflated.
 */
package com.lanvedex.play.custompref;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanvedex.play.R;

import java.util.ArrayList;

/**
 * Adapter to display listview rows
 */

public class ArrayAdapterDirectory extends ArrayAdapter<String> {
    public final Context mContext;
    public final ArrayList<String> mList;
    public final int mResource;

    static class ViewHolder {
        public TextView text;
        public ImageView image;
        public LinearLayout object;
    }

    public ArrayAdapterDirectory(@NonNull Context context, int resource, @NonNull ArrayList<String> objects) {
        super(context, resource, objects);

        mContext = context;
        mList = objects;
        mResource = resource;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {
            // Requires the context passed in to be an Activity, otherwise this cast throws; the
            // dialog passes getActivity().
            LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
            rowView = layoutInflater.inflate(mResource, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.object = rowView.findViewById(R.id.dirObject);
            viewHolder.image = rowView.findViewById(R.id.dirIcon);
            viewHolder.text = rowView.findViewById(R.id.dirText);

            rowView.setTag(viewHolder);
        }

        //fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Both branches set a color because a recycled row keeps the background of the position it
        // last showed; even positions get a faint translucent tint, odd ones none.
        if (position % 2 == 0)
            holder.object.setBackgroundColor(0x10121212);
        else
            holder.object.setBackgroundColor(Color.TRANSPARENT);

        holder.text.setText(mList.get(position));
        // Every row shows the same folder icon, tinted opaque gray.
        holder.image.setImageResource(R.drawable.ic_folder);
        holder.image.setColorFilter(0xFF545454);


        return rowView;
    }
}
