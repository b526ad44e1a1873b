package com.edu.emgs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Asks for the code that was mailed to the student. The listener runs only when the typed code
 * equals the expected one; otherwise the field shows an error and the dialog stays open.
 */
public class EmailVerificationDialogFragment extends DialogFragment {
    private int title;
    private DialogInterface.OnClickListener listener;
    private String code;

    public EmailVerificationDialogFragment() {
    }

    public EmailVerificationDialogFragment(int title, DialogInterface.OnClickListener listener, String code) {
        this.title = title;
        this.listener = listener;
        this.code = code;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View codeView = requireActivity().getLayoutInflater().inflate(R.layout.email_verification_dialog, null);
        EditText et = codeView.findViewById(R.id.email_code_input);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage("Enter the verification code sent to your email.")
                .setView(codeView)
                .setPositiveButton("Verify", null)
                .setNegativeButton("Cancel", null)
                .create();
        setCancelable(false);
        // Replaces the button's own handler, so a wrong code does not close the dialog.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            if (et.getText().toString().trim().equals(code)) {
                listener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                dismiss();
            } else {
                et.setError("Wrong verification code");
            }
        }));
        return dialog;
    }
}
