/*
 * The four static arrays are parallel: index i ties together a row, its icon view, its sort method
 * and its pair of direction drawables, so they must stay in the same order and length. The
 * constructor wires every row to one shared click handler once. Each showWindow call then
 * refreshes the selection and icons from the FileSort it is given before dropping down under the
 * anchor.
 */
package com.velrelin.yuwei.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.FileCategoryHelper.FileCategory;
import com.velrelin.yuwei.value.FileSort;

/**
 * Sort popup under the list title: one row per sort key (rl_sort_name, rl_sort_time, rl_sort_type,
 * rl_sort_size). The current key shows its direction icon and is marked selected. A tap closes the
 * window and is passed to the listener.
 */
public class FileCatgoryPopupWindow extends PopupWindow {

    private static final int[] ROWS = {R.id.rl_sort_name, R.id.rl_sort_time, R.id.rl_sort_type, R.id.rl_sort_size};
    private static final int[] ICONS = {R.id.iv_sort_name, R.id.iv_sort_time, R.id.iv_sort_type, R.id.iv_sort_size};
    private static final FileSort.SortMethod[] METHODS = {FileSort.SortMethod.name, FileSort.SortMethod.date,
            FileSort.SortMethod.type, FileSort.SortMethod.size};
    /**
     * Column 0 holds the ascending drawable and column 1 the descending one; showWindow picks the
     * column.
     */
    private static final int[][] ICON_RES = {
            {R.drawable.icon_sort_name_asc, R.drawable.icon_sort_name_des},
            {R.drawable.icon_sort_time_asc, R.drawable.icon_sort_time_des},
            {R.drawable.icon_sort_type_asc, R.drawable.icon_sort_type_des},
            {R.drawable.icon_sort_size_asc, R.drawable.icon_sort_size_des}};

    private View contentView;
    private View.OnClickListener windowListener;

    public FileCatgoryPopupWindow(Activity activity) {
        super(activity);
        contentView = LayoutInflater.from(activity).inflate(R.layout.sort_popup_window, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With focus, outside touches and a background set, even a fully transparent one, a tap
        // outside the window or Back closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));

        View.OnClickListener rowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the tapped row's view, so it can tell the sort keys apart
                // by v.getId().
                dismiss();
                if (windowListener != null) {
                    windowListener.onClick(v);
                }
            }
        };
        for (int id : ROWS) {
            contentView.findViewById(id).setOnClickListener(rowClick);
        }
    }

    /**
     * rowClick reads this field at click time, so the latest listener set is the one called; with
     * null, a tap only closes the window.
     */
    public void setWindownListener(View.OnClickListener listener) {
        windowListener = listener;
    }

    public void showWindow(View anchor, FileCategory category, FileSort fileSort) {
        for (int i = 0; i < ROWS.length; i++) {
            // Example: a FileSort that matches date and is descending gives i=1 current, so that
            // row is selected and shows icon_sort_time_des. The other rows are unselected and
            // their icons hidden. With a null fileSort every row is unselected and every icon
            // hidden, and the && on the next lines keeps isAsc from being called on null.
            boolean current = fileSort != null && fileSort.match(METHODS[i]);
            contentView.findViewById(ROWS[i]).setSelected(current);
            ImageView icon = (ImageView) contentView.findViewById(ICONS[i]);
            icon.setImageResource(ICON_RES[i][current && !fileSort.isAsc() ? 1 : 0]);
            // INVISIBLE, not GONE, keeps the icon's space so the row widths do not shift when the
            // selection changes.
            icon.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
        showAsDropDown(anchor);
    }
}
