/*
 * Caches the views of one inflated row so a recycled row is filled again without searching its
 * view tree. get() either inflates a row whose tag is the new holder or returns the holder found
 * in a recycled row's tag. getView() then finds each id once, and the chained setters let
 * convert() set several views in one statement.
 */
package com.ralnorex.library.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One inflated row of a CustomAdapter; it keeps the views it has looked up by id.
 */
public class ViewHolder {

    /**
     * Views found so far, keyed by id; SparseArray maps int keys without boxing them.
     */
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        // attachToRoot is false: the parent only supplies layout params, and the list attaches the
        // row itself.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /** Reuses the holder of a recycled row, or inflates a new one. */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        // No row, or a row tagged with something else, gets a fresh inflation instead of a cast
        // that would fail.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            return new ViewHolder(context, parent, layoutId);
        }
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // The cast is unchecked, so the caller's target type must match the view, or a
        // ClassCastException follows at the assignment.
        return (T) view;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public ViewHolder setImageResourceAndLevel(int viewId, int resId, int level) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        view.setImageLevel(level);
        return this;
    }
}
