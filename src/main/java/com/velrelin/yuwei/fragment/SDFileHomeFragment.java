/*
 * Concrete FileHomeFragment that never calls setSmb, so isSmb stays false. It drives the wireless
 * ring from EventBus events: it clears the ring on a Wi-Fi disconnect and shows sizes from
 * flash-size events.
 */
package com.velrelin.yuwei.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrelin.yuwei.event.FirmWareEvent;
import com.velrelin.yuwei.event.FlashSizeEvent;
import com.velrelin.yuwei.log.MyLog;

import org.greenrobot.eventbus.Subscribe;

public class SDFileHomeFragment extends FileHomeFragment {

    private static final String TAG = SDFileHomeFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * With no threadMode set, EventBus calls this on the posting thread, and
     * updateWirelessFlashSize moves the view work to the UI thread. A disconnect passes a zero
     * total, which clears the ring.
     */
    @Subscribe
    public void onEventMainThread(FirmWareEvent event) {
        MyLog.d(TAG, "event = " + event.getEvent() + "  this = " + this);
        if (event.getEvent() == FirmWareEvent.Event.WIFI_DISCONNECT) {
            updateWirelessFlashSize(0 , 0);
        }
    }

    @Subscribe
    public void onEventMainThread(FlashSizeEvent event) {
        // Null events are skipped, and the sizes are passed on unchanged, so a zero total also
        // clears the ring.
        if (event != null) {
            MyLog.d(TAG, "event.totalSize == " + event.totalSize + "  event.availSize = " + event.availSize);
            updateWirelessFlashSize(event.totalSize, event.availSize);
        }
    }

    @Override
    public void updateTabView() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
