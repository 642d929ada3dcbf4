/*
 * Base for the backup screen tests: before each test it registers the system providers, starts a
 * BoxServer on port 8080 rooted at the emptied Samba share, and exposes the content resolver.
 * After each test it stops the box.
 */
package com.velrelin.yuwei.up;

import android.content.ContentResolver;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.stub.BoxServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;

/** The phone's providers, the box's share (Samba) and its web API, for the backup screens. */
public abstract class BackupFixture {

    protected File share;
    protected BoxServer box;
    /**
     * The application's resolver, used by subclasses to seed and inspect the phone's calendar,
     * contacts and media rows.
     */
    protected ContentResolver resolver;

    @Before
    public void startBox() throws Exception {
        AppHost.shService();
        AppHost.systemProviders();
        share = UpHost.share();
        box = new BoxServer().start(8080);
        box.state().setShareRoot(share);
        resolver = AppHost.app().getContentResolver();
    }

    @After
    public void stopBox() {
        // box stays null if start failed, so stopping is skipped then.
        if (box != null) {
            box.stop();
        }
    }
}
