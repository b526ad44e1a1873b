/*
 * ArrayAdapter supplies the count and titles, and getView fills each row's icon from the same
 * position. So icons must have at least as many entries as titles, or a later row's lookup runs
 * past the array's end.
 */
package com.edu.emgs.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.emgs.R;

/**
 * List adapter of menu rows, each an icon and a title (layout list_single); icons[i] goes with
 * titles[i].
 */
public class FeaturedList extends ArrayAdapter<String> {

    private final Integer[] icons;

    public FeaturedList(Context context, String[] titles, Integer[] icons) {
        super(context, R.layout.list_single, titles);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and both its icon and its title are set again, so
        // nothing from the earlier row carries over.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_single, parent, false);
        ((ImageView) row.findViewById(R.id.img)).setImageResource(icons[position]);
        ((TextView) row.findViewById(R.id.txt)).setText(getItem(position));
        return row;
    }
}
