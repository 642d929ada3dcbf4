package com.velrelin.yuwei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.velrelin.yuwei.R;

/**
 * Modal spinner with one line of text, shown while an app or firmware upgrade downloads, copies and
 * verifies. One instance per screen: getInstance hands back the same dialog for the same context.
 */
public class UpgradeLoadingDialog extends Dialog {

    private static UpgradeLoadingDialog instance;

    private final Context owner;
    private TextView msgView;
    private String msg = "";

    private UpgradeLoadingDialog(Context context) {
        super(context);
        owner = context;
    }

    public static UpgradeLoadingDialog getInstance(Context context) {
        if (instance == null || instance.owner != context) {
            instance = new UpgradeLoadingDialog(context);
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upgrade_loading);
        setCanceledOnTouchOutside(false);
        msgView = (TextView) findViewById(R.id.tv_upgrade_loading_msg);
        msgView.setText(msg);
    }

    public void setDoCancelable(boolean cancelable) {
        setCancelable(cancelable);
    }

    /**
     * May be called before the dialog is first shown; the text is kept until its view exists.
     */
    public void setMsg(String msg) {
        this.msg = msg;
        if (msgView != null) {
            msgView.setText(msg);
        }
    }
}
