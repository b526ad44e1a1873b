/*
 * Shows three notification switches and keeps each one in step with a row in the settings table,
 * keyed by option name. A switch counts as on when its row exists with an id above zero. Turning a
 * switch on adds a row with value "yes", and turning it off deletes that row. The first switch
 * gates the other two: while it is off they stay disabled, though their own rows are left in
 * place. Initial states are set before the listeners are attached, so loading the screen writes
 * nothing to the database.
 */
package com.edu.emgs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Settings;

import java.util.Date;

import org.json.JSONObject;

public class SettingsNotificationFragment extends MyFragment
{
    Switch notification_on_off, notification_subscribe_connect, notification_subscribe_emgs;
    /**
     * Rows loaded once in onCreateView. A null value means the option has no row.
     */
    Settings st_notification_on_off,st_notification_subscribe_connect,st_notification_subscribe_emgs;
    DatabaseHandler db;
    private JSONObject jsonObject;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_notification, container, false);
        notification_on_off = v.findViewById(R.id.notification_on_off);
        notification_subscribe_connect = v.findViewById(R.id.notification_subscribe_connect);
        notification_subscribe_emgs = v.findViewById(R.id.notification_subscribe_emgs);
        db = new DatabaseHandler(getActivity());
        st_notification_on_off = db.getSettings("notification_on_off");
        st_notification_subscribe_connect = db.getSettings("notification_subscribe_connect");
        st_notification_subscribe_emgs = db.getSettings("notification_subscribe_emgs");

        // When the master switch is off, both subscription switches are also disabled, so they
        // cannot be changed until it is turned on.
        if(st_notification_on_off != null && st_notification_on_off.getId() > 0)
        {
            notification_on_off.setChecked(true);
        }
        else
        {
            notification_on_off.setChecked(false);
            notification_subscribe_connect.setEnabled(false);
            notification_subscribe_emgs.setEnabled(false);
        }

        // The subscription switches take their checked state from their own rows even when
        // disabled. For example, a stored connect row with no master row shows as checked but
        // greyed out.
        notification_subscribe_connect.setChecked(st_notification_subscribe_connect != null && st_notification_subscribe_connect.getId() > 0);
        notification_subscribe_emgs.setChecked(st_notification_subscribe_emgs != null && st_notification_subscribe_emgs.getId() > 0);

        // Captured once per view, so every row added while this screen is open gets the same
        // create time, not the time of the tap.
        Date now = new Date();
        notification_on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Settings setting = new Settings();
                Log.d("notification", "notification_on_off");
                // A row is added only when none exists, which keeps one row per option. Turning
                // the switch on while a row already exists changes nothing.
                if (notification_on_off.isChecked() && db.hasSettings("notification_on_off")==false)
                {
                    setting.setOption("notification_on_off");
                    setting.setValue("yes");
                    setting.setCreateDateTime(now);

                    try {
                        db.addSettings(setting);
                        System.out.println("Settings notification_on_off Saved");
                        // The subscription switches are enabled only once the row was added
                        // without an exception.
                        notification_subscribe_connect.setEnabled(true);
                        notification_subscribe_emgs.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!notification_on_off.isChecked() && db.hasSettings("notification_on_off")) {

                    // Deletes by the stored row's id. The subscription switches are disabled only
                    // when deleteSettings returns true, so a delete that reports false leaves them
                    // usable.
                    Settings st = db.getSettings("notification_on_off");
                    try {
                        boolean result = db.deleteSettings(st.getId());
                        if (result)
                        {
                            notification_subscribe_connect.setEnabled(false);
                            notification_subscribe_emgs.setEnabled(false);
                            System.out.println("Setting notification_on_off deleted");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });


        notification_subscribe_connect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings setting = new Settings();
                Log.d("notification", "notification_subscribe_connect");
                // Uses the same add-or-delete logic as the master switch, for the connect option,
                // and does not touch the other switches.
                if (notification_subscribe_connect.isChecked() && db.hasSettings("notification_subscribe_connect")==false) {
                    setting.setOption("notification_subscribe_connect");
                    setting.setValue("yes");
                    setting.setCreateDateTime(now);

                    try {
                        db.addSettings(setting);
                        System.out.println("Settings notification_subscribe_connect Saved");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!notification_subscribe_connect.isChecked() && db.hasSettings("notification_subscribe_connect")) {

                    Settings st = db.getSettings("notification_subscribe_connect");
                    try {
                        boolean result = db.deleteSettings(st.getId());
                        if (result)
                        {
                            System.out.println("Setting notification_subscribe_connect deleted");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        notification_subscribe_emgs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Settings setting = new Settings();
                Log.d("notification", "notification_subscribe_emgs");
                // Uses the same add-or-delete logic for the emgs option.
                if (notification_subscribe_emgs.isChecked() && db.hasSettings("notification_subscribe_emgs")==false) {
                    setting.setOption("notification_subscribe_emgs");
                    setting.setValue("yes");
                    setting.setCreateDateTime(now);
                    try {
                        db.addSettings(setting);
                        System.out.println("Settings notification_subscribe_emgs Saved");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!notification_subscribe_emgs.isChecked() && db.hasSettings("notification_subscribe_emgs")) {

                    Settings st = db.getSettings("notification_subscribe_emgs");
                    try {
                        boolean result = db.deleteSettings(st.getId());
                        if (result)
                        {
                            System.out.println("Setting notification_subscribe_emgs deleted");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void backPressed(MainActivity main)
    {
        // Back opens a new SettingsFragment through MainActivity.goTo.
        main.goTo(new SettingsFragment());
    }


}
