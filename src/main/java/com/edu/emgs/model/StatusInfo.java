/*
 * Carries an application's status summary between screens as a Parcelable whose fields are all
 * final. writeToParcel packs the nine strings into one array followed by the int, and CREATOR
 * unpacks them in the same order through the constructor. The array's order, the indexes s[0] to
 * s[8] and the constructor's parameters must therefore change together.
 */
package com.edu.emgs.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The summary of an application's status that AppStatusFragment hands to the status screens.
 * progress_color is a hex colour without '#'; complete is the percent done.
 */
public class StatusInfo implements Parcelable {

    private final String fullName, passportNumber, appNumber, appType, appStatus, remark,
            medical_status, progress_color, percent_desc;
    private final int complete;

    public StatusInfo(String fullName, String passportNumber, String appNumber, String appType,
                      String appStatus, String remark, String medical_status,
                      String progress_color, String percent_desc, int complete) {
        this.fullName = fullName;
        this.passportNumber = passportNumber;
        this.appNumber = appNumber;
        this.appType = appType;
        this.appStatus = appStatus;
        this.remark = remark;
        this.medical_status = medical_status;
        this.progress_color = progress_color;
        this.percent_desc = percent_desc;
        this.complete = complete;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPassportNumber() {
        return passportNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getAppType() {
        return appType;
    }

    public String getAppStatus() {
        return appStatus;
    }

    public String getProgress_color() {
        return progress_color;
    }

    public String getPercent_desc() {
        return percent_desc;
    }

    public int getComplete() {
        return complete;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array follows the constructor's string order, so remark and medical_status sit at
        // indexes 5 and 6.
        dest.writeStringArray(new String[] {fullName, passportNumber, appNumber, appType, appStatus,
                remark, medical_status, progress_color, percent_desc});
        // The int is written after the array, so it must be read after createStringArray.
        dest.writeInt(complete);
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds the object from a Parcel.
     */
    public static final Creator<StatusInfo> CREATOR = new Creator<StatusInfo>() {
        @Override
        public StatusInfo createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // in.readInt() is the last argument and runs after the array has been read, which
            // matches the write order.
            return new StatusInfo(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], in.readInt());
        }

        @Override
        public StatusInfo[] newArray(int size) {
            return new StatusInfo[size];
        }
    };
}
