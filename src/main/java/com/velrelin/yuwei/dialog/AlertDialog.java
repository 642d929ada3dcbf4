/*
 * Only builder() creates the Dialog and finds the views, so it must run before any setter or show;
 * otherwise they fail on null fields. Each setter returns this so calls can be chained. Both
 * buttons go through setButton, which wraps the caller's listener so the dialog is always
 * dismissed before that listener runs.
 */
package com.velrelin.yuwei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velrelin.yuwei.R;

/**
 * A message dialog built in steps: new AlertDialog(ctx).builder().setTitle(..).setMsg(..)
 * .setPositiveButton(..).show(). A button closes the dialog, then calls its listener; a button
 * without a text and listener stays hidden.
 */
public class AlertDialog {

    private Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private Button btnPos;
    private Button btnNeg;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        // The view is inflated with no parent because the Dialog becomes its parent through
        // setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        txtTitle = (TextView) view.findViewById(R.id.alert_title);
        txtMsg = (TextView) view.findViewById(R.id.alert_msg);
        btnPos = (Button) view.findViewById(R.id.alert_positive);
        btnNeg = (Button) view.findViewById(R.id.alert_negative);

        dialog = new Dialog(context);
        // Removing the title bar has to happen before setContentView, because requesting a window
        // feature after content is set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }

    public AlertDialog setTitle(String title) {
        txtTitle.setText(title);
        // An empty or null title hides the view so no blank gap is left; setMsg does not hide the
        // message this way.
        txtTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        txtMsg.setText(msg);
        return this;
    }

    public AlertDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(btnPos, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(btnNeg, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        // Visibility is set here, so a button given a null listener is still shown, and clicking
        // it only closes the dialog.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means a listener that opens another dialog does not do so on
                // top of this one.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
