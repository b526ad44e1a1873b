package com.edu.emgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.edu.emgs.adapter.HistoryListAdapter;
import com.edu.emgs.component.Utility;
import com.edu.emgs.model.ApplicationIssues;
import com.edu.emgs.model.History;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The result of an application status check. AppSummaryFragment shows the "StatusInfo" summary as
 * a child with the same arguments; below it come the status "history" and, when the server sent
 * any, the "application_issues".
 */
public class AppStatusBaseFragment extends MyFragment {

    public static final String TITLE = AppStatusFragment.TITLE;
    private static final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, h:mm aa", Locale.US);

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_status_base, container, false);
        Bundle args = requireArguments();

        // Newest first, as the server sends them; the remark goes under the date.
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> lines = new ArrayList<>();
        for (History h : (ArrayList<History>) args.getSerializable("history")) {
            titles.add(h.getStatus());
            lines.add(h.getRemark().length() == 0 ? h.getDate() : h.getDate() + "\n" + h.getRemark());
        }
        ListView history = v.findViewById(R.id.app_history_list);
        history.setAdapter(new HistoryListAdapter(getActivity(), titles, lines));
        Utility.setListViewHeightBasedOnChildren(history);

        // AppStatusFragment leaves the key out when the reply has no issues array.
        ArrayList<ApplicationIssues> issues = (ArrayList<ApplicationIssues>) args.getSerializable("application_issues");
        if (issues == null || issues.isEmpty()) {
            v.findViewById(R.id.app_issues_title).setVisibility(View.GONE);
        } else {
            titles = new ArrayList<>();
            lines = new ArrayList<>();
            for (ApplicationIssues i : issues) {
                titles.add(i.getLabel() + ": " + i.getStatus());
                lines.add(i.getComment() + "\nUpdated " + df.format(i.getUpdated_at()));
            }
            ListView list = v.findViewById(R.id.app_issues_list);
            list.setAdapter(new HistoryListAdapter(getActivity(), titles, lines));
            Utility.setListViewHeightBasedOnChildren(list);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored child manager already holds the summary.
        if (savedInstanceState == null) {
            AppSummaryFragment summary = new AppSummaryFragment();
            summary.setArguments(new Bundle(requireArguments()));
            getChildFragmentManager().beginTransaction().replace(R.id.app_summary_container, summary).commit();
        }
    }

    @Override
    public void backPressed(MainActivity activity) {
        activity.goTo(new AppStatusFragment());
    }

    @Override
    public int getIndex() {
        return AppStatusFragment.INDEX;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }
}
