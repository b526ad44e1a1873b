package com.edu.emgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.NotificationModel;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One stored notification, found by its notification_id under "n_id", marked read once shown.
 * With a uri, its link opens the post in SinglePostFragment. Opened with no arguments (Back from
 * that post) it shows the notification it showed last.
 */
public class NotificationDetailFragment extends MyFragment {

    public static final int INDEX = -1;
    public static final String TITLE = "Notification";
    private static final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, h:mm aa", Locale.US);

    /**
     * notification_id of the notification last shown.
     */
    private static int lastId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notification_detail, container, false);

        if (getArguments() != null) {
            lastId = getArguments().getInt("n_id");
        }
        // The pending push is handled now, so MainActivity does not open it again on its next
        // start.
        EMGSapplication.NOTIFICATION_ID = 0;

        DatabaseHandler db = new DatabaseHandler(getActivity());
        final NotificationModel n = db.getNotificationByNotification_id(lastId);
        n.setStatus("read");
        db.updateNotificationStatus(n);

        ((TextView) v.findViewById(R.id.notification_title)).setText(n.getTitle());
        ((TextView) v.findViewById(R.id.notification_date)).setText(n.getCreatedatetime() == null ? "" : df.format(n.getCreatedatetime()));
        ((TextView) v.findViewById(R.id.notification_alert)).setText(n.getAlert());

        TextView link = v.findViewById(R.id.notification_link);
        if (n.getUri() != null && n.getUri().trim().length() > 0) {
            link.setOnClickListener(view -> {
                SinglePostFragment fragment = new SinglePostFragment();
                Bundle bundle = new Bundle();
                bundle.putString("post_link", n.getUri());
                fragment.setArguments(bundle);
                ((MainActivity) requireActivity()).goTo(fragment);
            });
        } else {
            link.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void backPressed(MainActivity activity) {
        activity.goTo(new NotificationFragment());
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
