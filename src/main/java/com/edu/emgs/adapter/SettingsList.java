package com.edu.emgs.adapter;

import android.content.Context;

import com.edu.emgs.model.FeaturedList;

/**
 * The settings menu adapter: the same icon and title rows as FeaturedList.
 */
public class SettingsList extends FeaturedList {

    public SettingsList(Context context, String[] titles, Integer[] icons) {
        super(context, titles, icons);
    }
}
