/*
 * Abstract fragment base: subclasses must implement updateTabView, while the other three methods
 * are empty hooks.
 */
package com.velrelin.yuwei.fragment;

import android.support.v4.app.Fragment;

public abstract class CustomFragment extends Fragment {
    public abstract void updateTabView();

    public void setWorkMode(int mode){

    }
    public void resetSmbConnect(){

    }

    public void setExistTfcard(boolean existtfcard){

    }
}
