/*
 * Shows the installed version and the legal text. The version comes from looking up this app's own
 * package in the PackageManager, and the legal text is a fixed string resource.
 */
package com.edu.emgs;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * "About the App": the installed version and the legal text. Back returns to Settings.
 */
public class LegalInfoFragment extends MyFragment {

    /**
     * Home is 1, so this -1 does not make MainActivity pick Home's web view or show the share
     * item.
     */
    public static final int INDEX = -1;
    public static final String TITLE = "About the App";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_legal_info, container, false);

        // Stays empty when the package lookup fails, so the label then reads only "Version ".
        String version = "";
        try {
            version = requireActivity().getPackageManager()
                    .getPackageInfo(requireActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) v.findViewById(R.id.legal_version)).setText("Version " + version);
        ((TextView) v.findViewById(R.id.legal_text)).setText(R.string.legal_text);
        return v;
    }

    @Override
    public void backPressed(MainActivity activity) {
        // Goes back to a new SettingsFragment rather than popping a back stack.
        activity.goTo(new SettingsFragment());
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
