/*
 * Shows the settings menu as a list and opens the screen for a tapped row through
 * MainActivity.goTo. onCreateView picks one of two parallel title and icon array pairs, and the
 * longer pair adds a final "Reset PIN" row. Tapping that row opens SetPinDialogFragment as a child
 * dialog. The dialog calls back onPinNextPressed, which stores the encrypted PIN in the "MyPref"
 * preferences and in the student database, then shows a success alert whose OK button goes to
 * MyDigitalIDFragment.
 */
package com.edu.emgs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.edu.emgs.adapter.SettingsList;
import com.edu.emgs.component.Tools;
import com.edu.emgs.component.Utility;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;

import java.util.AbstractMap;

public class SettingsFragment extends MyFragment implements AdapterView.OnItemClickListener,SetPinDialogFragment.PinCallback
{
    SettingsList adapter;
    ListView list;
    /**
     * The same preferences file that onCreateView reads "isVerfied" from and onPinNextPressed
     * writes "PIN" to.
     */
    private static final String PREF_NAME ="MyPref";
    /**
     * Row labels in display order. Each index must match the icon at the same index in imageId and
     * the case with that number in onItemClick.
     */
    public  static final String[] title = {
            "Notification",
            "About the App",
            "Terms & Conditions",
            "Privacy Policy",
            "EMGS Panel Clinics",
            "Contact EMGS",
            "FAQs"
    };
    /**
     * The same rows as title plus "Reset PIN" at index 7, which is the only index that reaches
     * popupPIN.
     */
    public static final String[] title2 = {
            "Notification",
            "About the App",
            "Terms & Conditions",
            "Privacy Policy",
            "EMGS Panel Clinics",
            "Contact EMGS",
            "FAQs",
            "Reset PIN"
    };

    /**
     * Icons paired by index with title, so both arrays have 7 entries.
     */
    public  static final Integer[] imageId = {
            R.drawable.ic_notifications_settings,
            R.drawable.ic_apps,
            R.drawable.ic_terms,
            R.drawable.ic_https,
            R.drawable.outline_local_hospital_24,
            R.drawable.outline_phone_in_talk_24,
            R.drawable.ic_live_help
    };
    /**
     * Icons paired by index with title2, so both arrays have 8 entries.
     */
    public static final Integer[] imageId2 = {
            R.drawable.ic_notifications_settings,
            R.drawable.ic_apps,
            R.drawable.ic_terms,
            R.drawable.ic_https,
            R.drawable.outline_local_hospital_24,
            R.drawable.outline_phone_in_talk_24,
            R.drawable.ic_live_help,
            R.drawable.ic_icon_reset
    };


    /**
     * Returns a fragment with an empty argument bundle.
     */
    public static SettingsFragment newInstance(String param1, String param2)
    {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        DatabaseHandler db = new DatabaseHandler(getActivity());
        // The student row with key 1. If it is null, the short menu is shown whatever the
        // preference says.
        Student student = db.getStudent(1);
        SharedPreferences prefs =  requireActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The "Reset PIN" entry is only offered to a verified student
        if(student != null && prefs.getBoolean("isVerfied", false)== true)
        {
            adapter = new SettingsList(getActivity(), title2, imageId2);
        }
        else {
            adapter = new SettingsList(getActivity(), title, imageId);
        }

        list= v.findViewById(R.id.list_featured);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        Utility.setListViewHeightBasedOnChildren(list);

        return v;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, final View view,final int position, long id)
    {
        MainActivity main = (MainActivity)requireActivity();
        // Defaults to this fragment, so index 7 (the PIN dialog) and any unlisted index pass the
        // current fragment to goTo below.
        MyFragment fragment = this;
        switch(position)
        {
            case 0:
                fragment = new SettingsNotificationFragment();
                break;
            case 1:
                fragment = new LegalInfoFragment();
                break;
            case 2:
                fragment = new TermsFragment();
                break;
            case 3:
                fragment = new PrivacyFragment();
                break;
            case 4:
                fragment = new FindClinicFragment();
                break;
            case 5:
                fragment = new FeedbackFragment();
                break;
            case 6:
                fragment = new FAQFragment();
                break;
            case 7:
                // A failure while opening the dialog is only logged, and goTo still runs
                // afterwards.
                try {
                    popupPIN();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
        main.goTo(fragment);
    }

    public void popupPIN()
    {
        // This fragment is passed as the PinCallback, so the entered PIN arrives in
        // onPinNextPressed.
        DialogFragment dialog = new SetPinDialogFragment(R.string.createPinDialogTitle, SettingsFragment.this);
        // Keeps the dialog instance across configuration changes. It is this fragment's child, so
        // it goes when this fragment (which takes the PIN) goes.
        dialog.setRetainInstance(true);
        dialog.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void onPinNextPressed(String pin)
    {
        try
        {
            // The PIN goes to preferences and to the database through Tools.encrypt. A failure in
            // either step is only logged, and the success alert below is shown regardless.
            SharedPreferences.Editor editor =  requireActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
            // Preferences are written with commit, which writes synchronously and finishes before
            // the database update.
            editor.putString("PIN",Tools.encrypt(pin));
            editor.commit();
            DatabaseHandler db = new DatabaseHandler(getActivity());
            db.updateStudentPIN(Tools.encrypt(pin));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // OK first dismisses the alert and then opens MyDigitalIDFragment.
        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> butOK = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), (dialog, which) -> {
            dialog.dismiss();
            ((MainActivity) getActivity()).goTo(new MyDigitalIDFragment());
        });
        MainActivity main = (MainActivity)requireActivity();
        main.displayAlert(getResources().getString(R.string.title_success_verified), getResources().getString(R.string.message_success_verified), R.drawable.success, null, butOK, false);
    }
}
