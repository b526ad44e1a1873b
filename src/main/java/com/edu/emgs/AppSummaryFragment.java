/*
 * Shows the summary of one application from the StatusInfo parcelable passed in the fragment
 * arguments under "StatusInfo", as AppStatusFragment's results do. A donut ring shows the
 * completeness in the reply's colour. Tapping the percentage row logs an analytics screen view and
 * opens a dialog that renders the explanation text as HTML.
 */
package com.edu.emgs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.edu.emgs.model.StatusInfo;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AppSummaryFragment extends Fragment {

    public final static String TITLE="Contact Us";
    StatusInfo student_info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_summary, container, false);
        TextView student_name;
        TextView student_passport;
        TextView student_no;
        TextView student_type;
        TextView student_status;

        // The arguments and the parcelable must both be present, or the lines below throw
        // NullPointerException.
        student_info = getArguments().getParcelable("StatusInfo");

        String complete = student_info.getComplete()+"";
        final DonutProgress donutProgress;
        donutProgress = v.findViewById(R.id.donut_progress_1);
        donutProgress.setProgress(student_info.getComplete());
        // The colour comes without '#', which is added before parsing. "C30E2E" in any case turns
        // the label into REJECTED in that colour; otherwise a completeness of 75 shows "75%" in
        // black. A malformed colour makes Color.parseColor throw IllegalArgumentException.
        if(student_info.getProgress_color().equalsIgnoreCase("C30E2E")){
            donutProgress.setText("REJECTED");
            donutProgress.setTextColor(Color.parseColor("#"+student_info.getProgress_color()));
        }else {
            donutProgress.setText(complete + "%");
            donutProgress.setTextColor(Color.parseColor("#000000"));
        }
        donutProgress.setFinishedStrokeWidth(30f);
        donutProgress.setUnfinishedStrokeWidth(30f);
        donutProgress.setFinishedStrokeColor(Color.parseColor("#"+student_info.getProgress_color()));
        donutProgress.setTextSize(70f);
        donutProgress.setStartingDegree(270);
        student_name= v.findViewById(R.id.summary_name_val);
        student_name.setText(student_info.getFullName());
        student_passport= v.findViewById(R.id.summary_passport_val);
        student_passport.setText(student_info.getPassportNumber());
        student_no= v.findViewById(R.id.summary_number_val);
        student_no.setText(student_info.getAppNumber());
        student_type= v.findViewById(R.id.summary_type_val);
        student_type.setText(student_info.getAppType());
        student_status= v.findViewById(R.id.summary_status_val);
        student_status.setText(student_info.getAppStatus());

        LinearLayout llPercent = v.findViewById(R.id.lin_layer_percent);

        llPercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap records one screen view under this name before the dialog opens.
                Tracker t = ((EMGSapplication) getActivity().getApplication()).getTracker(
                        EMGSapplication.TrackerName.APP_TRACKER);
                t.setScreenName("Percentage mean button");
                t.send(new HitBuilders.AppViewBuilder().build());

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialog = inflater.inflate(R.layout.dialog_percent, null);
                WebView wbDesc = dialog.findViewById(R.id.wbv_percent_desc);
                // Newlines are removed and the text is wrapped in a justified paragraph without
                // escaping, so any markup in the description is rendered.
                String summary = "<p align=\"justify\" style=\"font-size:14;\"> "+ student_info.getPercent_desc().replace("\n","") +"</p>";
                wbDesc.loadData(summary, "text/html",  "utf-8");
                // The Close button has a null listener, so it only dismisses the dialog.
                builder
                        .setView(dialog)
                        .setTitle("What does the percentage mean?")
                        .setPositiveButton("Close",null)
                        .show();


            }
        });

        return v;
    }
}
