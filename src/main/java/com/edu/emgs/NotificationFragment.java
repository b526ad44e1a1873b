/*
 * Reads all stored notifications from the database and builds two parallel lists, one of titles
 * and one of formatted dates, which HistoryListAdapter shows with an empty-state view. A tap uses
 * the tapped position to index the same notification list the rows were built from, then opens the
 * detail screen through MainActivity.
 */
package com.edu.emgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.edu.emgs.adapter.HistoryListAdapter;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.NotificationModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The stored notifications, newest first, as title and date rows. A row opens
 * NotificationDetailFragment with "n_id" = that notification's notification_id.
 */
public class NotificationFragment extends MyFragment {

    public static final int INDEX = -1;
    public static final String TITLE = "Notifications";
    /**
     * Day, short month, year, 12-hour time and AM/PM marker; Locale.US keeps the month and marker
     * in English whatever the device language is.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, h:mm aa", Locale.US);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notification, container, false);

        // getAllNotification already orders by creation time, newest first.
        final ArrayList<NotificationModel> notifications = new DatabaseHandler(getActivity()).getAllNotification();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> dates = new ArrayList<>();
        for (NotificationModel n : notifications) {
            titles.add(n.getTitle());
            // A null creation time still adds an empty string, so dates stays the same length as
            // titles and each row has its own date.
            dates.add(n.getCreatedatetime() == null ? "" : df.format(n.getCreatedatetime()));
        }

        ListView list = v.findViewById(R.id.notification_list);
        // With no stored notifications the list hides and notification_empty shows instead.
        list.setEmptyView(v.findViewById(R.id.notification_empty));
        list.setAdapter(new HistoryListAdapter(getActivity(), titles, dates));
        list.setOnItemClickListener((parent, view, position, id) -> {
            NotificationDetailFragment fragment = new NotificationDetailFragment();
            Bundle bundle = new Bundle();
            // The position indexes notifications directly because the rows were added in that
            // list's order.
            bundle.putInt("n_id", notifications.get(position).getNotification_id());
            fragment.setArguments(bundle);
            ((MainActivity) requireActivity()).goTo(fragment);
        });
        return v;
    }

    @Override
    public int getIndex() {
        return INDEX;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }
}
