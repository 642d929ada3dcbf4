package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.AppStartActivity;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.fragment.StorageHomeFragment;
import com.velrelin.yuwei.stub.MediaProviderStub;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone as a user has it: an Android id, storage mounted, files on it and their rows in MediaStore; the app
 * started from its splash and the Storage tab open.
 */
public abstract class PhoneStorage {
    protected File sd;
    protected MyMainActivity main;

    @Before
    public void mountPhoneStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = Environment.getExternalStorageDirectory();
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
    }

    /** A file of size bytes, modified at the given second, with its MediaStore row when uri is given. */
    protected File file(String path, int size, long modifiedSec, Uri uri, String mime) throws IOException {
        File f = new File(sd, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        f.setLastModified(modifiedSec * 1000);
        if (uri != null) {
            ContentValues row = new ContentValues();
            row.put("_data", f.getPath());
            row.put("_size", size);
            row.put("date_modified", modifiedSec);
            row.put("mime_type", mime);
            AppHost.app().getContentResolver().insert(uri, row);
        }
        return f;
    }

    /**
     * Starts the app from its splash, pointed at the box stand-in's address (127.0.0.1), and opens
     * the Storage tab.
     */
    protected StorageHomeFragment openStorageTab() {
        return openStorageTab("127.0.0.1");
    }

    protected StorageHomeFragment openStorageTab(String boxAddress) {
        startApp(boxAddress);
        return storageTab();
    }

    /** Starts the app from its splash up to its main screen. */
    protected MyMainActivity startApp(String boxAddress) {
        AppHost.shService();
        AppStartActivity splash = AppHost.open(AppStartActivity.class);
        GlobalConsts.initIP(boxAddress);
        AppHost.pump(2000);
        main = (MyMainActivity) AppHost.openNext(splash);
        return main;
    }

    protected StorageHomeFragment storageTab() {
        main.findViewById(R.id.tv_tab_storage).performClick();
        AppHost.pump(300);
        return main.findFragment(StorageHomeFragment.class);
    }

    /** Taps a view of the storage home (the app is started first) and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T tapHome(int id) {
        StorageHomeFragment home = main == null ? openStorageTab() : main.findFragment(StorageHomeFragment.class);
        home.getView().findViewById(id).performClick();
        T next = (T) AppHost.openNext(main);
        assertNotNull(next);
        AppHost.pump(2000);
        return next;
    }

    /** Texts of the given view id in the rows the list or grid shows. */
    protected static List<String> shown(AbsListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(textId);
            if (text != null && list.getChildAt(i).isShown()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The row showing this text. */
    protected static View row(AbsListView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown in " + shown(list, textId));
    }

    protected static void tapRow(AbsListView list, int textId, String text) {
        View row = row(list, textId, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    protected static void longPressRow(AbsListView list, int textId, String text) {
        View row = row(list, textId, text);
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }
}
