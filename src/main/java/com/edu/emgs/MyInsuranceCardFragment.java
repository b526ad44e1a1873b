/*
 * Builds the insurance card from one DatabaseHandler read each time the view is created. Text
 * fields are passed through Tools.decrypt before display, and the passport is upper-cased with an
 * English locale. The start and void dates are formatted with the shared day/month/year pattern.
 * Each view creation also sends one screen hit on the app-wide tracker.
 */
package com.edu.emgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The stored student's insurance card: name, passport, insurance type and amount, and the dates
 * the cover starts and ends. ProfileFragment opens it only when "hasInsurance" is set.
 */
public class MyInsuranceCardFragment extends MyFragment {

    /**
     * Serves both as the screen title from getTitle and as the analytics screen name.
     */
    public static final String TITLE = "My Insurance Card";
    public static final int INDEX = -1;
    /**
     * Gives a two-digit day and month and a four-digit year, always with US locale rules.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_insurance_card, container, false);

        // The stored student is always row 1; its text fields are stored encrypted.
        Student student = new DatabaseHandler(getActivity()).getStudent(1);
        ((TextView) v.findViewById(R.id.insurance_name)).setText("Name: " + Tools.decrypt(student.getFullName()));
        ((TextView) v.findViewById(R.id.insurance_passport)).setText("Passport number: " + Tools.decrypt(student.getTravelDoc()).toUpperCase(Locale.ENGLISH));
        ((TextView) v.findViewById(R.id.insurance_type)).setText("Insurance: " + Tools.decrypt(student.getInsType()));
        ((TextView) v.findViewById(R.id.insurance_amount)).setText("Amount: " + Tools.decrypt(student.getInsAmount()));
        ((TextView) v.findViewById(R.id.insurance_start)).setText("Start date: " + df.format(student.getInsStart()));
        ((TextView) v.findViewById(R.id.insurance_void)).setText("Void date: " + df.format(student.getInsVoid()));

        // This is the same tracker instance that HomeFragment uses, made on first use. The screen
        // name is set before sending, so the hit is tagged "My Insurance Card".
        Tracker t = ((EMGSapplication) requireActivity().getApplication())
                .getTracker(EMGSapplication.TrackerName.APP_TRACKER);
        t.setScreenName(TITLE);
        t.send(new HitBuilders.AppViewBuilder().build());
        return v;
    }

    @Override
    public void backPressed(MainActivity activity) {
        // Goes back to ProfileFragment, the screen that opens this card.
        activity.goTo(new ProfileFragment());
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public int getIndex() {
        return INDEX;
    }
}
