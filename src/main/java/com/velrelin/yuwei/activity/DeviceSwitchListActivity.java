/*
 * Lists devices passed in by the starting Intent and lets the user change each one's switch state
 * through the bound SH service. The adapter and this activity share one list and one Handler. A
 * CLICK_POSITION message carries a list position and sends a status control request through the
 * service, and the list changes only when a DeviceEvent later reports the new status, either
 * confirming an app request or pushed by the server. Both event kinds become
 * REFRECH_DEVICE_DATA_MODIFY messages, which update the matching entries and redraw the list. The
 * service connection and EventBus registration are opened in setContentView and released in
 * onDestroy.
 */
package com.velrelin.yuwei.activity;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.velrelin.yuwei.DB.entity.DeviceEntity;
import com.velrelin.yuwei.DB.entity.UserEntity;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.adapter.DeviceSwitchRecyclerAdapter;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.event.DeviceEvent;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;
import com.velrelin.yuwei.shservice.service.SHService;
import com.velrelin.yuwei.shservice.support.SHServiceConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceSwitchListActivity extends CustomActivity {

    private static final String TAG = "DeviceSwitchListActivity";
    /**
     * Null until onSHServiceConnected sets it, so control requests made before the service binds
     * are dropped.
     */
    private SHService imService;

    public DeviceSwitchRecyclerAdapter mDeviceSwitchAdapter;
    public RecyclerView rvDeviceSwitch;
    /**
     * The same list instance is given to the adapter, so edits made in the handler appear after
     * notifyDataSetChanged without rebuilding the adapter.
     */
    public List<DeviceEntity> mAllDeviceSwitchDatas = new ArrayList<>();
    public LinearLayoutManager mLayoutManager;

    public static final int CLICK_POSITION = 100;
    public static final int REFRECH_DEVICE_DATA_MODIFY = 101;

    /**
     * Created along with the activity on the main thread, so every message, including those queued
     * from event callbacks, is handled there and the list and adapter change on one thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CLICK_POSITION:
                    // arg1 is the position in the list.
                    DeviceEntity deviceEntity = mAllDeviceSwitchDatas.get(msg.arg1);
                    // Nothing is sent while the socket is disconnected, and the click is not
                    // retried later.
                    if (SHSocketManager.instance().isSocketConnect()) {
                        if (deviceEntity != null && imService != null) {
                            UserEntity userEntity = imService.getLoginManager().getLoginInfo();
                            // Sends the entry's current history status type; the local entry is
                            // not changed here and is updated only when the confirming event
                            // arrives.
                            imService.getDeviceManager().reqDeviceStatusControl(userEntity.getPeerId(), 1L,
                                    deviceEntity.getDeviceId(), deviceEntity.getDeviceHistoryStatusType());
                        }
                    }
                    break;
                case REFRECH_DEVICE_DATA_MODIFY:
                    // obj holds the affected device ids and arg1 the status to apply; for ids [5,
                    // 9] with arg1 1, the entries for devices 5 and 9 become 1, and ids not in the
                    // list are ignored.
                    List<Long> deviceIdList = (List<Long>) msg.obj;
                    int historyStutus = msg.arg1;
                    MyLog.d(TAG, "historyStutus = " + historyStutus + "  deviceIdList = " + deviceIdList);
                    if (!deviceIdList.isEmpty()) {
                        for (Long deviceId : deviceIdList) {
                            for (DeviceEntity deviceEntity1 : mAllDeviceSwitchDatas) {
                                if (deviceId.longValue() == deviceEntity1.getDeviceId()) {
                                    deviceEntity1.setDeviceHistoryStatusType(historyStutus);
                                    // Stops at the first entry with this id, so if an id appears
                                    // twice only the first copy is updated.
                                    break;
                                }

                            }
                        }
                    }
                    // Redraws the whole list even when no id matched.
                    mDeviceSwitchAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_device_switch_list, true);
        setToolbarTitle(R.string.device_switch_control);

        // A missing or empty extra leaves the list empty; otherwise its entries are added to this
        // activity's list.
        List<DeviceEntity> deviceEntityList = (List<DeviceEntity>) getIntent().getSerializableExtra("DEVICE_LIST");
        MyLog.d(TAG, "deviceEntityList = " + deviceEntityList);
        if (deviceEntityList != null && deviceEntityList.size() > 0) {
            mAllDeviceSwitchDatas.addAll(deviceEntityList);
        }

        // Binding starts here and completes asynchronously in onSHServiceConnected.
        shServiceConnector.connect(this);

        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initRecyclerViews();
    }

    @Override
    protected void initData() {
        super.initData();

        MyLog.d(TAG, "mAllDeviceSwitchDatas => " + mAllDeviceSwitchDatas.size());
        // Relies on initRecyclerViews having already created the adapter, since the field is null
        // until then.
        mDeviceSwitchAdapter.notifyDataSetChanged();

    }

    public void initRecyclerViews() {
        rvDeviceSwitch = (RecyclerView) findViewById(R.id.rv_device_switch);

        mLayoutManager = new LinearLayoutManager(DeviceSwitchListActivity.this, LinearLayoutManager.VERTICAL, false);
        rvDeviceSwitch.setLayoutManager(mLayoutManager);
        mDeviceSwitchAdapter = new DeviceSwitchRecyclerAdapter(DeviceSwitchListActivity.this, mAllDeviceSwitchDatas, mHandler);
        rvDeviceSwitch.setAdapter(mDeviceSwitchAdapter);
    }


    private SHServiceConnector shServiceConnector = new SHServiceConnector() {
        @Override
        public void onServiceDisconnected() {

            MyLog.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onSHServiceConnected() {

            MyLog.d(TAG, "onSHServiceConnected");
            imService = shServiceConnector.getIMService();
            if (imService != null) {
                MyLog.d(TAG, "getDeviceManager = " + imService.getDeviceManager());

            }
        }
    };

    // ----------event callback---------
    @Subscribe
    public void onEventMainThread(DeviceEvent event) {

        MyLog.d(TAG, "event = " + event);
        switch (event.getEvent()) {
            case UPDATE_DEVICE_HISTORY_BY_APP_OK:
                // Events are forwarded through mHandler instead of being handled here, so both
                // event kinds share one update path on the handler's thread.
                Message msg = new Message();
                msg.what = REFRECH_DEVICE_DATA_MODIFY;
                msg.obj = event.getDeviceIdList();
                msg.arg1 = event.getDeviceHistoryStatus();
                mHandler.sendMessage(msg);
                break;
            case UPDATE_DEVICE_HISTORY_BY_SERVER:
                Message pushed = new Message();
                pushed.what = REFRECH_DEVICE_DATA_MODIFY;
                // A server push concerns one device, so its id is wrapped in a one-element list to
                // reuse the same handling.
                pushed.obj = Collections.singletonList(event.getDeviceEntity().getDeviceId());
                pushed.arg1 = event.getDeviceEntity().getDeviceHistoryStatusType();
                mHandler.sendMessage(pushed);
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnecting and unregistering stop further service and event deliveries to the
        // destroyed activity.
        shServiceConnector.disconnect(this);

        EventBus.getDefault().unregister(this);
    }

}
