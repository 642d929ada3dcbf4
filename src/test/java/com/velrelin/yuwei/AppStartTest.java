/*
 * Drives the app through AppHost from its splash screen. The first test lets the splash's timer
 * run, then builds the main screen from the intent the splash started and checks the tabs and
 * fragment switching. The second test taps the splash picture before that timer fires. It then
 * checks the order of the started intents, that the timer starts nothing more, and that the web
 * screen loads the URL carried in its intent.
 */
package com.velrelin.yuwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrelin.yuwei.activity.AppStartActivity;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.WebViewActivity;
import com.velrelin.yuwei.fragment.SettingFragment;
import com.velrelin.yuwei.fragment.StorageHomeFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensMainScreenWithSettingAndStorageTabs() {
        AppHost.shService();
        AppStartActivity splash = AppHost.open(AppStartActivity.class);
        GlobalConsts.initIP("127.0.0.1");
        // Two seconds of main-looper time are enough for the splash's timed jump; the splash is
        // finishing but not yet gone, so its next started intent can still be read.
        AppHost.pump(2000);
        assertTrue(splash.isFinishing());
        // openNext builds the activity from the intent the splash started, so the main screen is
        // reached the way the app reaches it.
        MyMainActivity main = (MyMainActivity) AppHost.openNext(splash);
        TextView settingTab = (TextView) main.findViewById(R.id.tv_tab_setting);
        TextView storageTab = (TextView) main.findViewById(R.id.tv_tab_storage);
        assertEquals(View.VISIBLE, settingTab.getVisibility());
        assertEquals(View.VISIBLE, storageTab.getVisibility());
        // Only the setting and storage tabs are shown; tv_tab_my stays GONE, and the setting
        // fragment is the one shown first.
        assertEquals(View.GONE, main.findViewById(R.id.tv_tab_my).getVisibility());
        SettingFragment setting = main.findFragment(SettingFragment.class);
        assertTrue(setting.isVisible());

        storageTab.performClick();
        StorageHomeFragment storage = main.findFragment(StorageHomeFragment.class);
        assertTrue(storage.isVisible());
        assertTrue(setting.isHidden());
        // The title bar takes its text from the tapped tab, so both must match.
        assertEquals(storageTab.getText(), ((TextView) main.findViewById(R.id.tv_title_name)).getText());
        assertNotNull(storage.getView().findViewById(R.id.tv_local_storage_space_value));
    }

    @Test
    public void tapOnTheSplashPictureOpensTheWebPage() {
        AppHost.shService();
        AppStartActivity splash = AppHost.open(AppStartActivity.class);
        final View skip = splash.findViewById(R.id.btn_skip);
        // The picture can only be tapped once the skip button is visible; pumpUntil returns false
        // if that takes more than 1400 ms.
        assertTrue(AppHost.pumpUntil(() -> skip.getVisibility() == View.VISIBLE, 1400));

        splash.findViewById(R.id.screen_image).performClick();
        assertTrue(splash.isFinishing());
        // getNextStartedActivity removes and returns the intents in start order: first the web
        // page, then the main screen.
        Intent web = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(MyMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // the splash's own timed jump, due before the finished splash is destroyed, opens no
        // second main screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Null here means the idle two seconds queued no further start.
        assertNull(shadowOf(splash).getNextStartedActivity());
        WebViewActivity page = AppHost.open(WebViewActivity.class, web);
        // The web screen loads exactly the URL that the splash put in WEB_URL.
        assertEquals(web.getStringExtra(GlobalConsts.Extra.WEB_URL), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
