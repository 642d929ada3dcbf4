package com.velrelin.yuwei;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrelin.yuwei.activity.AppStartActivity;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (Robolectric) the way a user does, from the splash, and prints each
 * screen it reaches: its name and the texts on it. Run by the README's start command
 * (bash stubs/start.sh); not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        AppHost.shService();
        Activity splash = AppHost.open(AppStartActivity.class);
        GlobalConsts.initIP("127.0.0.1");
        final View skip = splash.findViewById(R.id.btn_skip);
        AppHost.pumpUntil(() -> skip.getVisibility() == View.VISIBLE, 1400);
        print(splash);
        AppHost.pumpUntil(splash::isDestroyed, 2000);
        MyMainActivity main = (MyMainActivity) AppHost.openNext(splash);
        AppHost.pump(1500);
        print(main);
        main.findViewById(R.id.tv_tab_storage).performClick();
        AppHost.pump(1500);
        print(main);
    }

    /** Prints the screen's name, then every text a user can see on it, in layout order. */
    static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("=== " + activity.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("    " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
