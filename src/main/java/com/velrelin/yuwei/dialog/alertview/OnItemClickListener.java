/*
 * Callback that receives an untyped source object and a clicked position.
 */
package com.velrelin.yuwei.dialog.alertview;

public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
