/*
 * Builds the whole view tree in the constructor. It inflates a root without attaching it to the
 * activity's content frame, places the content by style and adds one clickable TextView per item.
 * show attaches the root and plays the enter animation; dismiss plays the exit animation and
 * detaches it. isShowing guards both, so repeated calls do nothing. An item click dismisses first,
 * then reports its position. The context must be an Activity, because the constructor casts it to
 * reach the window.
 */
package com.velrelin.yuwei.dialog.alertview;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrelin.yuwei.R;

/**
 * Action sheet (slides in at the bottom) or alert (fades in at the centre), laid over the
 * activity's content. Item positions passed to the listener: cancel is -1, the destructive items
 * are 0..n-1, the other items follow them.
 */
public class AlertView {

    public enum Style {
        ActionSheet, Alert
    }

    /**
     * Cancel is reported as -1 so it can never clash with item positions, which start at 0.
     */
    private static final int CANCELPOSITION = -1;

    private final Context context;
    private final OnItemClickListener onItemClickListener;
    private final ViewGroup decorView;
    private final ViewGroup rootView;
    private final LinearLayout contentContainer;
    private final int gravity;
    private boolean isShowing;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.onItemClickListener = onItemClickListener;
        // The gravity is kept in a field because it sets the content's placement and also selects
        // the animation resource in startAnimation.
        gravity = style == Style.ActionSheet ? Gravity.BOTTOM : Gravity.CENTER;

        // android.R.id.content is the frame that holds the activity's own layout, so a view added
        // here covers that layout.
        decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        // Passing decorView with attachToRoot false applies the root's layout attributes but
        // leaves the attaching to show.
        rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_alertview, decorView, false);
        contentContainer = (LinearLayout) rootView.findViewById(R.id.alertview_content);
        // The cast requires contentContainer's parent in layout_alertview to be a FrameLayout; any
        // other parent throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        params.gravity = gravity;
        contentContainer.setLayoutParams(params);

        LinearLayout items = (LinearLayout) contentContainer.findViewById(R.id.alertview_items);
        TextView tvTitle = (TextView) contentContainer.findViewById(R.id.alertview_title);
        TextView tvMsg = (TextView) contentContainer.findViewById(R.id.alertview_msg);
        tvTitle.setText(title);
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        tvMsg.setText(msg);
        tvMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);

        // Example: destructive {"Delete"} and others {"Share","Copy"} give Delete 0, Share 1, Copy
        // 2, and cancel -1. A null array adds nothing and does not shift the positions.
        int position = 0;
        if (destructive != null) {
            for (String text : destructive) {
                addItem(items, text, position++, R.layout.item_alertview_destructive);
            }
        }
        if (others != null) {
            for (String text : others) {
                addItem(items, text, position++, R.layout.item_alertview);
            }
        }
        // With a null cancel text, no cancel item is added at all.
        if (cancel != null) {
            // The sheet keeps its cancel button apart, below the items; the alert lists it last.
            ViewGroup parent = style == Style.ActionSheet
                    ? (ViewGroup) contentContainer.findViewById(R.id.alertview_cancel_container) : items;
            addItem(parent, cancel, CANCELPOSITION, R.layout.item_alertview_cancel);
        }
    }

    private void addItem(ViewGroup parent, String text, final int position, int layout) {
        TextView item = (TextView) LayoutInflater.from(context).inflate(layout, parent, false);
        item.setText(text);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets the callback show another AlertView straight away. The
                // callback also gets this instance, so one listener can serve several views.
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(AlertView.this, position);
                }
            }
        });
        parent.addView(item);
    }

    public void show() {
        // Without this guard, a second show would add rootView to decorView again, which throws
        // because a view can have only one parent.
        if (isShowing) {
            return;
        }
        isShowing = true;
        decorView.addView(rootView);
        startAnimation(true);
    }

    public void dismiss() {
        if (!isShowing) {
            return;
        }
        isShowing = false;
        startAnimation(false);
        decorView.removeView(rootView);
    }

    private void startAnimation(boolean in) {
        int res = AlertAnimateUtil.getAnimationResource(gravity, in);
        // A result of -1 means there is no animation for this gravity and direction, so the view
        // appears or disappears without one.
        if (res != -1) {
            Animation animation = AnimationUtils.loadAnimation(context, res);
            contentContainer.startAnimation(animation);
        }
    }
}
