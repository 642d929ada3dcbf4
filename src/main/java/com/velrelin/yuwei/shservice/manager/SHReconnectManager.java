/*
 * Subscribes to SocketEvent on the default EventBus and turns each loss or failure event into one
 * delayed relogin on the main thread. retries counts the relogins scheduled since the last
 * successful login and sets the back-off, while reconnecting marks that a cycle is under way, so
 * the next successful login posts SUCCESS. A successful normal login, or the local network coming
 * back, cancels any pending try and clears the count.
 */
package com.velrelin.yuwei.shservice.manager;

import android.os.Handler;
import android.os.Looper;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.event.ReconnectEvent;
import com.velrelin.yuwei.shservice.event.SocketEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Signs in again after the link to the message server is lost, for an account that was signed in
 * and not kicked out: relogin after 1 s, 2 s, 4 s ... (at most 60 s), MAX_RETRIES times, then
 * ReconnectEvent.DISABLE. ReconnectEvent.SUCCESS once the server accepts the login again.
 */
public class SHReconnectManager extends SHManager {
    private static final String TAG = SHReconnectManager.class.getSimpleName();
    private static SHReconnectManager inst = new SHReconnectManager();

    /**
     * Delay before try n+1 is FIRST_DELAY << n: 1, 2, 4, 8, 16 and 32 s, then 64 s capped to 60 s,
     * so tries 7 to 10 each wait 60 s.
     */
    private static final long FIRST_DELAY = 1000;
    private static final long MAX_DELAY = 60 * 1000;
    private static final int MAX_RETRIES = 10;

    /**
     * Main-thread handler, so relogin() is always called on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean reconnecting = false;
    /**
     * Relogins scheduled since the last successful login; guarded by the synchronized methods.
     */
    private int retries = 0;

    public static SHReconnectManager instance() {
        return inst;
    }

    public SHReconnectManager() {
        MyLog.d(TAG, "reconnect#creating SHReconnectManager");
    }

    @Override
    public void doOnStart() {
        // EventBus throws when an object registers twice, and doOnStart can run again on a
        // restart.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void reset() {
        // Cancels a relogin that is still waiting, so nothing fires after logout.
        handler.removeCallbacks(reconnectRunnable);
        reconnecting = false;
        retries = 0;
    }

    public void triggerEvent(ReconnectEvent event) {
        // Sticky, so a subscriber that registers later still gets the last ReconnectEvent.
        EventBus.getDefault().postSticky(event);
    }

    public void onNormalLoginOk() {
        onLoginAgain();
    }

    /**
     * A local login leaves retries and reconnecting unchanged.
     */
    public void onLocalLoginOk() {
    }

    public void onLocalNetOk() {
        onLoginAgain();
    }

    private synchronized void onLoginAgain() {
        // Any successful login cancels the pending try and restarts the back-off at 1 s for the
        // next loss.
        handler.removeCallbacks(reconnectRunnable);
        retries = 0;
        if (reconnecting) {
            reconnecting = false;
            MyLog.d(TAG, "reconnect#success");
            triggerEvent(ReconnectEvent.SUCCESS);
        }
    }

    /**
     * Default thread mode: this runs on the posting thread, for example the address-lookup thread
     * for REQ_MSG_SERVER_ADDRS_FAILED; it is not sticky, so an event posted before registering is
     * not replayed.
     */
    @Subscribe
    public void onEvent(SocketEvent event) {
        switch (event) {
            case MSG_SERVER_DISCONNECTED:
            case CONNECT_MSG_SERVER_FAILED:
            case REQ_MSG_SERVER_ADDRS_FAILED:
                scheduleReconnect();
                break;
            default:
                break;
        }
    }

    private synchronized void scheduleReconnect() {
        SHLoginManager loginManager = SHLoginManager.instance();
        // Without a previous login there is nothing to sign in again; no event is posted.
        if (!loginManager.isEverLogined()) {
            return;
        }
        // After MAX_RETRIES scheduled tries (or a kick-out), reset() clears the state and DISABLE
        // is posted.
        if (loginManager.isKickout() || retries >= MAX_RETRIES) {
            MyLog.d(TAG, "reconnect#disabled, kickout = " + loginManager.isKickout() + ", retries = " + retries);
            reset();
            triggerEvent(ReconnectEvent.DISABLE);
            return;
        }
        // retries is at most 9 here, so the shift stays small: at 5 it gives 32000 ms, and at 6 it
        // gives 64000, capped to 60000.
        long delay = Math.min(FIRST_DELAY << retries, MAX_DELAY);
        retries++;
        reconnecting = true;
        MyLog.d(TAG, "reconnect#relogin in " + delay + " ms, try " + retries);
        // Keeps only one relogin waiting; a second failure event before it fires replaces the
        // timer but still counts a try.
        handler.removeCallbacks(reconnectRunnable);
        handler.postDelayed(reconnectRunnable, delay);
    }

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped if the link came back meanwhile; this does not reset retries, only a
            // successful login does.
            if (!SHSocketManager.instance().isSocketConnect()) {
                SHLoginManager.instance().relogin();
            }
        }
    };
}
