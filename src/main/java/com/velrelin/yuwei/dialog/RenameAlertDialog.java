/*
 * Follows the same order as dialog.AlertDialog: builder() creates the Dialog and finds every view,
 * so it must come first, and each setter returns this. Unlike AlertDialog, the buttons' visibility
 * is left to the layout. The positive button reports the edited text through OnRenameListener,
 * while the negative button passes on a plain view click. Both dismiss the dialog before calling
 * their listener.
 */
package com.velrelin.yuwei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.util.StringUtils;

/**
 * Rename dialog built like dialog.AlertDialog: title, message, a name field prefilled with the
 * current name, and two buttons. The positive button hands the trimmed name to its listener.
 */
public class RenameAlertDialog {

    /**
     * Receives the field text with surrounding whitespace trimmed; it can be empty, because the
     * dialog does no checking of the name.
     */
    public interface OnRenameListener {
        void onRename(String name);
    }

    private Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private EditText edtName;
    private Button btnPos;
    private Button btnNeg;

    public RenameAlertDialog(Context context) {
        this.context = context;
    }

    public RenameAlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.rename_alert_dialog, null);
        txtTitle = (TextView) view.findViewById(R.id.rename_title);
        txtMsg = (TextView) view.findViewById(R.id.rename_msg);
        edtName = (EditText) view.findViewById(R.id.rename_edit);
        btnPos = (Button) view.findViewById(R.id.rename_positive);
        btnNeg = (Button) view.findViewById(R.id.rename_negative);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }

    public RenameAlertDialog setTitle(String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public RenameAlertDialog setMsg(String msg) {
        txtMsg.setText(msg);
        // Unlike AlertDialog.setMsg, an empty or null message hides its view here.
        txtMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        return this;
    }

    /** Prefills the field and selects the name without its extension. */
    public RenameAlertDialog setFileName(String fileName) {
        edtName.setText(fileName);
        String name = StringUtils.getNameFromFilename(fileName);
        // If the helper returns an empty name, the whole text is selected instead. Example:
        // "photo.jpg" with a helper result of "photo" selects positions 0 to 5.
        edtName.setSelection(0, TextUtils.isEmpty(name) ? fileName.length() : name.length());
        return this;
    }

    public RenameAlertDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public RenameAlertDialog setPositiveButton(String text, final OnRenameListener listener) {
        btnPos.setText(text);
        // Each call replaces any click listener set earlier on this button.
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    // The text is read when the button is clicked, so it reflects the user's
                    // edits; "  a.txt " arrives as "a.txt".
                    listener.onRename(edtName.getText().toString().trim());
                }
            }
        });
        return this;
    }

    public RenameAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        btnNeg.setText(text);
        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, matching the positive button.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
