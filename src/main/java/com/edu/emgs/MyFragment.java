/*
 * Base type for every fragment MainActivity.goTo takes: subclasses override getIndex, which is 0
 * here, and backPressed, which by default sends the activity to HomeFragment.
 */
package com.edu.emgs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public class MyFragment extends Fragment implements Parcelable {

    public MyFragment(Parcel parcel){

    }

    public MyFragment(){

    }

    public int getIndex(){
        return 0;
    }

    public String getTitle(){
        return "";
    }

    public void backPressed(MainActivity context){
        context.goTo(new HomeFragment());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, and CREATOR builds a new empty instance, so no fragment state passes through
     * a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<MyFragment> CREATOR = new Creator<MyFragment>() {
        @Override
        public MyFragment createFromParcel(Parcel in) {
            return new MyFragment(in);
        }

        @Override
        public MyFragment[] newArray(int size) {
            return new MyFragment[size];
        }
    };
}
