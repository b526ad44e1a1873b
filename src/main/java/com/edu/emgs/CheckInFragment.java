package com.edu.emgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The digital check-in screen: the student's name and passport, a scan button and the way to the
 * check-in history. The scan and its result (QR checks, clinic guidance, check-in) are
 * HistoryDetailFragment's.
 */
public class CheckInFragment extends HistoryDetailFragment {

    public static final int INDEX = -1;
    public static final String TITLE = "Check-in";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkin, container, false);
        ((TextView) v.findViewById(R.id.name)).setText(App.NAME);
        ((TextView) v.findViewById(R.id.passport_no)).setText(App.PASSPORT_NO);
        v.findViewById(R.id.btnScanQR).setOnClickListener(l -> gotoDigitalCheckIn());
        v.findViewById(R.id.btnHistory).setOnClickListener(l ->
                ((MainActivity) requireActivity()).goTo(new HistoryFragment()));
        return v;
    }

    @Override
    public void backPressed(MainActivity activity) {
        activity.goTo(new HomeFragment());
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
