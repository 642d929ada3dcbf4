package com.velrelin.yuwei.up;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.activity.AppStartActivity;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.stub.UpdateServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test side of the backup and upgrade jobs: the app started as a user starts it, the box's Samba
 * share (stubs/samba/samba.sh, one smbd per JVM on a free loopback port) and small screen actions.
 */
final class UpHost {

    private UpHost() {
    }

    /** Starts Samba if needed, points the app at 127.0.0.1 and returns the emptied share "public". */
    static File share() throws Exception {
        File share = AppHost.sambaShare();
        for (File child : share.listFiles()) {
            delete(child);
        }
        return share;
    }

    /**
     * Starts the update server stand-in on a free port over a new folder holding
     * update.properties (the given lines) and the named files, and points the app at it.
     */
    static UpdateServerStub updateServer(File dir, String properties, Object... files) throws Exception {
        delete(dir);
        dir.mkdirs();
        Files.write(new File(dir, "update.properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, (String) files[i]).toPath(), (byte[]) files[i + 1]);
        }
        UpdateServerStub server = UpdateServerStub.start(0, dir);
        GlobalConsts.Server.init(server.getBaseUrl());
        GlobalConsts.Server.INTERNET_URL = server.getBaseUrl() + "/";
        return server;
    }

    static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** The phone is on a Wi-Fi network. */
    static void wifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** The splash, then the main screen, as the app starts; the box at 127.0.0.1. */
    static MyMainActivity start() {
        // a phone whose shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppStartActivity splash = AppHost.open(AppStartActivity.class);
        GlobalConsts.initIP("127.0.0.1");
        AppHost.pumpUntil(splash::isFinishing, 5000);
        MyMainActivity main = (MyMainActivity) AppHost.openNext(splash);
        GlobalConsts.initIP("127.0.0.1");
        return main;
    }

    /** The app started as start() does, once it has found the box (getDeviceInfo answered). */
    static MyMainActivity startConnected() {
        MyMainActivity main = start();
        pumpUntil(() -> MyMainActivity.getGlobalConfig().connectedWireless);
        if (!MyMainActivity.getGlobalConfig().connectedWireless) {
            throw new AssertionError("the app did not find the box");
        }
        return main;
    }

    /** Lets app time pass until done says so (at most 20 s). */
    static void pumpUntil(BooleanSupplier done) {
        AppHost.pumpUntil(done, 20000);
    }

    /** Clicks the view showing text, or its first clickable parent. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** Row position of a list (header rows excluded) as the adapter binds it. */
    static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position + list.getHeaderViewsCount(), null, list);
    }

    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /**
     * Waits until a dialog that shows message is up. Another dialog may have been shown after it
     * (a progress dialog that the app hides again), so every shown dialog is looked at.
     */
    static void awaitDialog(String message) {
        pumpUntil(() -> showing(message) != null);
        if (showing(message) == null) {
            throw new AssertionError("no dialog says \"" + message + "\"");
        }
    }

    private static AlertDialog showing(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.contentEquals(shadowOf((AlertDialog) dialog).getMessage())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Presses the positive button of the last dialog shown that is still up. */
    static void confirm() {
        AlertDialog top = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                top = (AlertDialog) dialog;
            }
        }
        top.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Activity next(Activity from) {
        return AppHost.openNext(from);
    }

    static void delete(File file) {
        AppHost.delete(file);
    }
}
