package com.edu.emgs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.edu.emgs.R;

import java.util.List;

/**
 * Check-in history rows (layout list_history): a title line over its date line. Item ids are
 * the positions (ArrayAdapter's getItemId), which HistoryFragment passes on as the entry index.
 */
public class HistoryListAdapter extends ArrayAdapter<String> {

    private final List<String> dates;

    public HistoryListAdapter(Context context, List<String> titles, List<String> dates) {
        super(context, R.layout.list_history, titles);
        this.dates = dates;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_history, parent, false);
        ((TextView) row.findViewById(R.id.history_title)).setText(getItem(position));
        ((TextView) row.findViewById(R.id.history_date)).setText(dates.get(position));
        return row;
    }
}
