package com.velrelin.yuwei.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.activity.AppStartActivity;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Test side of the device screens: starting the app against the box stand-in, waiting, clicking. */
final class WebApp {

    private WebApp() {
    }

    /**
     * The box out of reach: an address on this machine where nothing listens (the box stand-in
     * listens on 127.0.0.1 only), so the app's requests are refused.
     */
    static final String NO_BOX = "127.0.0.2";

    static void loseBox() {
        GlobalConsts.initIP(NO_BOX);
    }

    /** Starts the app as a user does (splash, then the main screen), pointed at the box on 127.0.0.1. */
    static MyMainActivity start() {
        return start("127.0.0.1");
    }

    static MyMainActivity start(String boxAddress) {
        AppHost.shService();
        AppStartActivity splash = AppHost.open(AppStartActivity.class);
        GlobalConsts.initIP(boxAddress);
        AppHost.pumpUntil(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null, 20000);
        MyMainActivity main = (MyMainActivity) AppHost.openNext(splash);
        AppHost.pump(500);
        return main;
    }

    /** Opens the screen that activity started, keeping its controller to pause or leave it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> openNextController(Activity from) throws ClassNotFoundException {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the view showing this text (or the clickable row holding it), as a user taps it. */
    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    static void click(Dialog dialog, String text) {
        click(dialog.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
