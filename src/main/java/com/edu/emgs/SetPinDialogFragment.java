/*
 * Shows a dialog that asks for a four-digit PIN and passes it to the caller through PinCallback.
 * The input is limited to four characters and the Proceed button is enabled only when exactly four
 * are present; pressing it writes "authenticated" as true into the "MyPref" preferences and then
 * hands the typed PIN to the callback. Cancel closes the dialog, while back and outside taps do
 * not. It must be built with the title and callback constructor, because an instance recreated
 * with the empty constructor closes itself in onCreate.
 */
package com.edu.emgs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class SetPinDialogFragment extends DialogFragment {
    /**
     * String resource id used as the dialog title.
     */
    private int title;
    /**
     * Receives the PIN when Proceed is pressed; null marks an instance recreated by the system.
     */
    public PinCallback callback;

    public SetPinDialogFragment() {
    }

    public SetPinDialogFragment(int title, PinCallback callback) {
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system with the empty constructor, it has no title and no caller to
        // take the PIN, so it closes instead of showing.
        if (callback == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View pinView  = requireActivity().getLayoutInflater().inflate(R.layout.set_pin_dialog, null);
        EditText et = pinView.findViewById(R.id.pin_input);
        // Caps the input at four characters, so any further typing is rejected.
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(R.drawable.alert)
                .setView(pinView)
                .setPositiveButton(R.string.pinProceed, (dialog, which) -> {
                    // The preference is written before the callback receives the PIN.
                    SharedPreferences sharedPref = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("authenticated", true);
                    editor.apply();
                    callback.onPinNextPressed(et.getText().toString());
                })
                .setNegativeButton("Cancel", null);
        // Back presses and outside taps cannot close the dialog; only its two buttons can.
        setCancelable(false);
        AlertDialog dialog = builder.create();
        // The dialog is shown here because its positive button is not available from getButton
        // until then.
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Proceed starts disabled, since the field starts empty.
        positiveButton.setEnabled(false);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabled only at exactly four characters: "123" leaves Proceed disabled, "1234"
                // enables it, and deleting a digit disables it again.
                boolean enabled = et.length() == 4;
                positiveButton.setEnabled(enabled);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return dialog;
    }

    /**
     * Implemented by the caller to receive the four-character PIN.
     */
    public interface PinCallback {
        void onPinNextPressed(String pin);
    }
}
