package com.velrelin.yuwei.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.dialog.AlertDialog;

/**
 * Base of the file browsers: the attached context, a handler on the main looper, a Back hook for
 * the hosting activity, and a one-button message dialog.
 */
public abstract class BaseFragment extends CustomFragment {

    protected Context mContext;
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Called by the hosting activity on Back; true when the fragment handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected void showMessage(String message) {
        new AlertDialog(getActivity()).builder().setCancelable(true).setMsg(message)
                .setPositiveButton(getString(R.string.confirm_know), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }
}
