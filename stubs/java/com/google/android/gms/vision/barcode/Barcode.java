// Plain stand-in for Google Play services' vision Barcode: this machine has no Play services app.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/** A read barcode; Parcelable so it can travel in an Intent extra. */
public class Barcode implements Parcelable {
    /** The barcode's text. */
    public String displayValue;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(displayValue);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            Barcode barcode = new Barcode();
            barcode.displayValue = in.readString();
            return barcode;
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
