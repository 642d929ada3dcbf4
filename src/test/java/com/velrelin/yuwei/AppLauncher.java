package com.velrelin.yuwei;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.velrelin.yuwei.DB.sp.SystemConfigSp;
import com.velrelin.yuwei.activity.AppStartActivity;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.fragment.StorageHomeFragment;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.MsgServerStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the stand-ins, then the app in its host (Robolectric) the way a user does, from the
 * splash, and prints each screen it reaches: its name and the texts on it. Run by the README's
 * start command (bash stubs/start.sh, which starts Samba first); not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // the phone: its storage mounted (as big as this machine's disk), and Android's providers (media, contacts, calendar)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(sd, (int) (sd.getTotalSpace() / 4096), (int) (sd.getFreeSpace() / 4096),
                (int) (sd.getUsableSpace() / 4096));
        AppHost.systemProviders();
        // the smart-home message server, and the app's LOGINSERVER setting pointed at it
        MsgServerStandIn messageServer = MsgServerStandIn.startDemo(0, 0);
        SystemConfigSp.instance().init(AppHost.app());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, messageServer.getLoginServerUrl());
        // the box's web API; its disk sda1 is a folder of the Samba share that stubs/start.sh runs
        File share = new File("target/samba/data/public");
        new File(share, "sda1").mkdirs();
        BoxServer box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT);
        box.state().setShareRoot(share);
        try {
            AppHost.shService();
            Activity splash = AppHost.open(AppStartActivity.class);
            GlobalConsts.initIP("127.0.0.1");
            final View skip = splash.findViewById(R.id.btn_skip);
            AppHost.pumpUntil(() -> skip.getVisibility() == View.VISIBLE, 1400);
            print(splash);
            AppHost.pumpUntil(splash::isDestroyed, 2000);
            MyMainActivity main = (MyMainActivity) AppHost.openNext(splash);
            AppHost.pump(3000);
            print(main);
            main.findViewById(R.id.tv_tab_storage).performClick();
            AppHost.pump(3000);
            print(main);
            main.findFragment(StorageHomeFragment.class).getView().findViewById(R.id.rl_cloud_storage).performClick();
            Activity disks = AppHost.openNext(main);
            if (disks != null) {
                AppHost.pump(1500);
                print(disks);
            }
        } finally {
            box.stop();
            messageServer.stop();
        }
    }

    /** Prints the screen's name, then every text a user can see on it, in layout order. */
    static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        for (String text : AppHost.texts(activity)) {
            System.out.println("    " + text);
        }
    }
}
