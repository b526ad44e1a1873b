/*
 * Lists the check-in history stored in preferences and opens a chosen entry in
 * HistoryDetailFragment. onCreateView reads the stored text and shows or hides the empty-history
 * message. It then turns each JSON entry into a title row and a date row for HistoryListAdapter. A
 * tap sends the row id as the index the detail screen parses, and both close and back lead to
 * CheckInFragment.
 */
package com.edu.emgs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.edu.emgs.adapter.HistoryListAdapter;
import com.edu.emgs.component.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryFragment extends MyFragment implements AdapterView.OnItemClickListener {
    /**
     * Ends at the index of the last entry read by the loop in onCreateView.
     */
    int historyIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);

        Button btnClose = v.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(l -> close());

        SharedPreferences pref = requireActivity().getApplicationContext().getSharedPreferences("CheckInHistory", Context.MODE_PRIVATE);
        String storedHistory = pref.getString("CheckInHistory", null);
        System.out.println("Info CheckInHistory before"+storedHistory);

        // Null or empty text counts as no history; any other text hides the message, even if it
        // later fails to parse.
        if(storedHistory == null || storedHistory.length()==0){
            TextView tvNoHistory  = v.findViewById(R.id.tvNoHistory);
            tvNoHistory.setVisibility(View.VISIBLE);
        }else{
            TextView tvNoHistory  = v.findViewById(R.id.tvNoHistory);
            tvNoHistory.setVisibility(View.GONE);

        }

        ArrayList<String> title = new ArrayList<String>();
        ArrayList<String> dates = new ArrayList<String>();
        try {
            // The stored comma-joined objects are wrapped in [ ] to form one array. A null stored
            // value becomes [null], whose entry is not an object, so the first read throws and
            // both lists stay empty.
            JSONArray jsonArray = new JSONArray("["+storedHistory+"]");
            for (int i = 0; i < jsonArray.length(); i++) {
                System.out.println("count==" + i);
                historyIndex=i;
                String qr_type = jsonArray.getJSONObject(i).getString("qr_type");
                String qr_location =jsonArray.getJSONObject(i).getString("qr_location");
                String qr_rep;
                String created_at =jsonArray.getJSONObject(i).getString("created_at");
                // Liaison entries must carry qr_rep; if it is missing, the throw leaves the loop
                // for the catch below, and only the rows built before it are kept.
                if(qr_type.contains("airport_liaison")){
                    qr_rep =jsonArray.getJSONObject(i).getString("qr_rep");
                    title.add("Handover to ("+qr_location+") representative"+" ("+qr_rep+")");
   
                }else{
                    title.add("Check-in at "+qr_location);
 
                }
                // title and dates are filled in step, so row i of both lists describes entry i.
                dates.add(created_at);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        HistoryListAdapter adapter = new HistoryListAdapter(getActivity(), title, dates);
        final ListView listView = v.findViewById(R.id.list_featured);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The row id l is passed as text under qrdata, which HistoryDetailFragment parses as the
        // history index.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            HistoryDetailFragment historyDetailFragment = new HistoryDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("qrdata", String.valueOf(l));
            historyDetailFragment.setArguments(bundle);
            MainActivity activity = (MainActivity)requireActivity();
            activity.goTo(historyDetailFragment);
        });
        Utility.setListViewHeightBasedOnChildren(listView);

        return v;
    }

    /**
     * Back leads to the check-in screen, the same as close.
     */
    @Override
    public void backPressed(MainActivity activity) {
        activity.goTo(new CheckInFragment());
    }

    public void close() {
        MainActivity activity = (MainActivity)requireActivity();
        activity.goTo(new CheckInFragment());
    }
    private static AlertDialog showDialog(final Context context, CharSequence title,
                                          CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context);
        downloadDialog.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {

                        }
                    }
                })
                .setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        return downloadDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(position==0 && historyIndex >0){
            HistoryDetailFragment historyDetailFragment = new HistoryDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("qrdata", String.valueOf(0));
            historyDetailFragment.setArguments(bundle);
            MainActivity activity = (MainActivity)requireActivity();
            activity.goTo(historyDetailFragment);
        }
    }
}
