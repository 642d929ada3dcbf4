/*
 * Maps a dialog gravity to an animation resource: BOTTOM gives the slide pair, CENTER the fade
 * pair, with the flag choosing in or out; any other gravity returns -1.
 */
package com.velrelin.yuwei.dialog.alertview;

import android.view.Gravity;

import com.velrelin.yuwei.R;

public class AlertAnimateUtil {
    private static final int INVALID = -1;

    static int getAnimationResource(int gravity, boolean isInAnimation) {
        switch (gravity) {
            case Gravity.BOTTOM:
                return isInAnimation ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
            case Gravity.CENTER:
                return isInAnimation ? R.anim.fade_in_center : R.anim.fade_out_center;
        }

        return INVALID;
    }
}
