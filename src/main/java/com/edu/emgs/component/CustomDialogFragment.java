package com.edu.emgs.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;

import java.util.Map;

/**
 * An alert with a title, message, icon and up to two buttons. Each button is an entry of button
 * text and click listener; a null listener makes the button just close the alert. The texts are
 * kept in the arguments, so a re-created or unparcelled dialog shows them again (listeners do not
 * survive; its buttons then just close).
 */
public class CustomDialogFragment extends DialogFragment implements Parcelable {

    private DialogInterface.OnClickListener positiveListener, negativeListener;

    public CustomDialogFragment() {
    }

    public CustomDialogFragment(String title, String message, int icon,
                                Map.Entry<String, DialogInterface.OnClickListener> positive,
                                Map.Entry<String, DialogInterface.OnClickListener> negative,
                                boolean cancelable) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("icon", icon);
        if (positive != null) {
            args.putString("positive", positive.getKey());
            positiveListener = positive.getValue();
        }
        if (negative != null) {
            args.putString("negative", negative.getKey());
            negativeListener = negative.getValue();
        }
        setArguments(args);
        setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setIcon(args.getInt("icon"));
        if (args.getString("positive") != null) {
            builder.setPositiveButton(args.getString("positive"), positiveListener);
        }
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), negativeListener);
        }
        return builder.create();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(getArguments());
        dest.writeInt(isCancelable() ? 1 : 0);
    }

    public static final Creator<CustomDialogFragment> CREATOR = new Creator<CustomDialogFragment>() {
        @Override
        public CustomDialogFragment createFromParcel(Parcel in) {
            CustomDialogFragment dialog = new CustomDialogFragment();
            dialog.setArguments(in.readBundle(CustomDialogFragment.class.getClassLoader()));
            dialog.setCancelable(in.readInt() == 1);
            return dialog;
        }

        @Override
        public CustomDialogFragment[] newArray(int size) {
            return new CustomDialogFragment[size];
        }
    };
}
