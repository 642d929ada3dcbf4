package com.velrelin.yuwei.box;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.AppStartActivity;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.stub.BoxServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/**
 * The box (Samba share + web API stand-in) and the app started as a user starts it, up to the
 * storage tab.
 */
final class BoxApp {

    final File disk;
    final BoxServer box;
    MyMainActivity main;

    private BoxApp(File disk, BoxServer box) {
        this.disk = disk;
        this.box = box;
    }

    /** A box with one USB disk "sda1" (a fresh folder on the share); fill it before start(). */
    static BoxApp box() throws Exception {
        File disk = BoxShare.disk("sda1");
        BoxServer box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT, BoxServer.DEFAULT_UDP_PORT);
        box.state().setShareRoot(disk.getParentFile());
        return new BoxApp(disk, box);
    }

    /** Opens the app from its splash and goes to the storage tab. */
    BoxApp start() {
        AppHost.shService();
        AppStartActivity splash = AppHost.open(AppStartActivity.class);
        GlobalConsts.initIP("127.0.0.1");
        for (int i = 0; i < 20 && !splash.isFinishing(); i++) {
            AppHost.pump(500);
        }
        ActivityController<MyMainActivity> controller = Robolectric.buildActivity(MyMainActivity.class,
                Shadows.shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        AppHost.pump(1000);
        // The storage home asks for the disks only once the card poll has answered: the user comes
        // back to the app after it did.
        controller.pause().stop().restart().start().resume();
        main.findViewById(R.id.tv_tab_storage).performClick();
        AppHost.pump(1000);
        return this;
    }

    /** From the storage tab: the box's disks, the disk on the first port, then this category. */
    Activity openDisk(String category) {
        return openDisk(R.id.rl_storage_1, category);
    }

    Activity openDisk(int port, String category) {
        main.findFragment(com.velrelin.yuwei.fragment.StorageHomeFragment.class).getView()
                .findViewById(R.id.rl_cloud_storage).performClick();
        Activity disks = AppHost.openNext(main);
        disks.findViewById(port).performClick();
        Activity categories = AppHost.openNext(disks);
        tap(categories, category);
        Activity list = AppHost.openNext(categories);
        AppHost.pump(2000);
        return list;
    }

    void stop() {
        box.stop();
    }

    /** The list row showing this text. */
    static View row(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text, true);
        while (view != null && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new AssertionError("no row shows \"" + text + "\" on " + texts(activity));
        }
        return view;
    }

    /** Taps the list row (or else the button) that shows this text, as a user does. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text, true);
        if (view == null) {
            view = find(activity.getWindow().getDecorView(), text, false);
        }
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" on " + texts(activity));
        }
        while (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            if (view.isClickable()) {
                break;
            }
            view = parent;
        }
        view.performClick();
    }

    private static View find(View view, String text, boolean inList) {
        if (!inList && view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, inList && !(view instanceof AdapterView));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app run until the condition holds, at most ms of real time; returns the condition. */
    static boolean until(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.pump(100);
        }
        return condition.getAsBoolean();
    }

    /** Pulls a pull-to-refresh list down, as a finger does. */
    static void pull(View list) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 350, MotionEvent.ACTION_UP, 10, 2000, 0));
    }

    /** Every visible text of a screen, in layout order. */
    static List<String> texts(Activity activity) {
        return AppHost.texts(activity);
    }
}
