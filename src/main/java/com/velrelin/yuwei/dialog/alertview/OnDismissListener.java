/*
 * Callback that receives an untyped object when a dismissal happens.
 */
package com.velrelin.yuwei.dialog.alertview;

public interface OnDismissListener {
    void onDismiss(Object o);
}
