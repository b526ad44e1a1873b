package com.edu.emgs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;

/**
 * Asks for the 4-digit PIN before a card is shown. The listener runs only when the typed PIN
 * equals the stored one ("PIN" in MyPref, else the stored student's pin, both decrypted); a wrong
 * PIN keeps the dialog open with an error on the field.
 */
public class PinDialogFragment extends DialogFragment {
    private int title;
    private DialogInterface.OnClickListener listener;
    private String pinVal;
    private EditText et;

    public PinDialogFragment() {
    }

    /**
     * pinVal is put in the field, so a PIN typed before a rotation is not lost.
     */
    public PinDialogFragment(int title, DialogInterface.OnClickListener listener, String pinVal) {
        this.title = title;
        this.listener = listener;
        this.pinVal = pinVal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View pinView = requireActivity().getLayoutInflater().inflate(R.layout.set_pin_dialog, null);
        et = pinView.findViewById(R.id.pin_input);
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        et.setText(pinVal);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(R.drawable.alert)
                .setView(pinView)
                .setPositiveButton(R.string.pinProceed, null)
                .setNegativeButton("Cancel", null)
                .create();
        setCancelable(false);
        // The button's own handler is replaced once shown, so a wrong PIN does not close the dialog.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            if (et.getText().toString().equals(storedPin())) {
                listener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                dismiss();
            } else {
                et.setError("Wrong PIN");
            }
        }));
        return dialog;
    }

    private String storedPin() {
        String pin = Tools.decrypt(requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("PIN", null));
        if (pin == null) {
            Student student = new DatabaseHandler(getActivity()).getStudent(1);
            if (student != null) {
                pin = Tools.decrypt(student.getPin());
            }
        }
        return pin;
    }

    /**
     * The PIN typed so far, saved by the caller across a rotation.
     */
    public String getPinVal() {
        return et != null ? et.getText().toString() : pinVal;
    }
}
