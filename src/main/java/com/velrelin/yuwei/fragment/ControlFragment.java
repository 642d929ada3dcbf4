/*
 * Shows a row of scene modes and a list of devices, or a login panel when device data cannot be
 * requested. onCreateView inflates the layout, connects to SHService and registers with EventBus,
 * and onDestroyView undoes both. A device fetch starts when GET_DEVICE_DATA is posted to mHandler,
 * from onResume and again once the service connects; the handler checks service, socket and login,
 * then asks the device manager for devices. Loaded devices arrive as a DeviceEvent, are forwarded
 * to the handler, grouped by MAC into deviceMap, and shown one per MAC through lists shared with
 * the adapters.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velrelin.yuwei.DB.entity.DeviceEntity;
import com.velrelin.yuwei.DB.entity.SceneModeEntity;
import com.velrelin.yuwei.DB.entity.UserEntity;
import com.velrelin.yuwei.DB.sp.LoginSp;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.DeviceSwitchListActivity;
import com.velrelin.yuwei.activity.IntentBuilder;
import com.velrelin.yuwei.activity.LoginActivity;
import com.velrelin.yuwei.adapter.DeviceRecyclerAdapter;
import com.velrelin.yuwei.adapter.SimpleSceneRecyclerAdapter;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.event.DeviceEvent;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;
import com.velrelin.yuwei.shservice.service.SHService;
import com.velrelin.yuwei.shservice.support.SHServiceConnector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ControlFragment extends SupportFragment {
    /**
     * Activity captured in onCreateView and used for the service connection, layout managers and
     * adapters; it is null before then.
     */
    protected Activity mActivity;
    private static final String TAG = ControlFragment.class.getSimpleName();
    /**
     * Message codes that select a branch in mHandler; the handler also acts on the literal code
     * 100.
     */
    public static final int SWTICH_SCENE_MODE = 0x1;
    public static final int GET_DEVICE_DATA = 0x2;
    public static final int REFRECH_DEVICE_DATA = 0x3;
    public static final int REFRECH_DEVICE_DATA_MODIFY = 0x4;

    // Fragment列表界面
    private View mRootView;
    public RecyclerView rvSceneMode;
    public LinearLayoutManager mLayoutManager;
    public SimpleSceneRecyclerAdapter mAdapter;
    /**
     * The scene adapter keeps this same list instance, so it must be changed in place and never
     * reassigned.
     */
    public List<SceneModeEntity> mAllSceneModeDatas = new ArrayList<>();

    public RecyclerView rvDevice;
    public LinearLayoutManager mLayoutManagerDevice;
    public DeviceRecyclerAdapter mDeviceAdapter;
    /**
     * Holds one device per MAC, the first one seen in the latest load. It is shared by reference
     * with mDeviceAdapter and indexed by arg1 of message 100.
     */
    public List<DeviceEntity> mAllDeviceDatas = new ArrayList<>();
    /**
     * Maps each MAC to every device in the latest load with that MAC, in load order; rebuilt on
     * each REFRECH_DEVICE_DATA.
     */
    public Map<String, List<DeviceEntity>> deviceMap = new HashMap<>();

    /**
     * Login panel and its button; the panel replaces the lists whenever a device fetch cannot be
     * made.
     */
    private RelativeLayout rlLogin = null;
    private Button btnLogin = null;

    public ControlFragment() {

    }

    @SuppressLint("ValidFragment")
    public ControlFragment(Context mContext) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(TAG, "-onCreateView-");
        // mActivity and mRootView must be set before connect and init, which read them.
        mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_control, container, false);
        shServiceConnector.connect(mActivity);
        // Paired with the unregister in onDestroyView; EventBus throws if the same subscriber
        // registers twice, so a recreated view depends on that pairing.
        EventBus.getDefault().register(this);
        init();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume");
        // Re-checks connection and login on every resume, so coming back from LoginActivity
        // refreshes the panel and the lists.
        mHandler.sendEmptyMessage(GET_DEVICE_DATA);

    }

    private void init() {
        rlLogin = (RelativeLayout)mRootView.findViewById(R.id.rl_login);
        btnLogin = (Button)mRootView.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentBuilder.startActivity(getActivity(), LoginActivity.class);
            }
        });

        // initData fills the scene list before initRecyclerViews hands it to the adapter, so the
        // first layout already shows all four entries.
        initData();
        initRecyclerViews();
    }

    /**
     * Builds four fixed scene modes, the first with status 1 and the rest with 0. The list is
     * cleared first, so a recreated view does not add duplicates.
     */
    private void initData() {

        SceneModeEntity sceneModeEntity = new SceneModeEntity();
        sceneModeEntity.setSceneModeName("离家");
        sceneModeEntity.setHitIconName("icon_scene_leave");
        sceneModeEntity.setIconName("icon_scene_leave");
        sceneModeEntity.setStatus(1);

        SceneModeEntity sceneModeEntity1 = new SceneModeEntity();
        sceneModeEntity1.setSceneModeName("回家");
        sceneModeEntity1.setHitIconName("icon_scene_home");
        sceneModeEntity1.setIconName("icon_scene_home");
        sceneModeEntity1.setStatus(0);

        SceneModeEntity sceneModeEntity2 = new SceneModeEntity();
        sceneModeEntity2.setSceneModeName("睡眠");
        sceneModeEntity2.setHitIconName("icon_scene_sleep");
        sceneModeEntity2.setIconName("icon_scene_sleep");
        sceneModeEntity2.setStatus(0);

        SceneModeEntity sceneModeEntity3 = new SceneModeEntity();
        sceneModeEntity3.setSceneModeName("起床");
        sceneModeEntity3.setHitIconName("icon_scene_wake");
        sceneModeEntity3.setIconName("icon_scene_wake");
        sceneModeEntity3.setStatus(0);

        mAllSceneModeDatas.clear();
        mAllSceneModeDatas.add(sceneModeEntity);
        mAllSceneModeDatas.add(sceneModeEntity1);
        mAllSceneModeDatas.add(sceneModeEntity2);
        mAllSceneModeDatas.add(sceneModeEntity3);
    }

    public void initRecyclerViews() {
        rvSceneMode = (RecyclerView)mRootView.findViewById(R.id.rv_scene_mode);
        // Scenes scroll horizontally and devices vertically; both adapters receive mHandler.
        mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        rvSceneMode.setLayoutManager(mLayoutManager);
        mAdapter = new SimpleSceneRecyclerAdapter(mActivity, mAllSceneModeDatas, mHandler);
        rvSceneMode.setAdapter(mAdapter);

        rvDevice = (RecyclerView)mRootView.findViewById(R.id.rv_device);
        mLayoutManagerDevice = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        rvDevice.setLayoutManager(mLayoutManagerDevice);
        mDeviceAdapter = new DeviceRecyclerAdapter(mActivity, mAllDeviceDatas, mHandler);
        rvDevice.setAdapter(mDeviceAdapter);

    }

    /**
     * Created without a Looper argument, so it runs on the thread that built the fragment; every
     * list change and view change in this class happens here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SWTICH_SCENE_MODE:
                    // Only redraws the scene row; this branch changes no scene data.
                    mAdapter.notifyDataSetChanged();
                    break;
                case GET_DEVICE_DATA:
                    MyLog.d(TAG, "imService ==> " + imService);
                    // imService stays null until onSHServiceConnected runs; in that case only the
                    // login panel is made visible and the lists keep their current visibility.
                    if(imService != null) {
                        UserEntity userEntity = imService.getLoginManager().getLoginInfo();
                        MyLog.d(TAG, "reqDevices userEntity ==> " + userEntity);
                        // Needs both an open socket and stored login info; otherwise the device
                        // list is emptied and hidden behind the login panel.
                        if (SHSocketManager.instance().isSocketConnect() && userEntity != null){
                            rvSceneMode.setVisibility(View.VISIBLE);
                            rvDevice.setVisibility(View.VISIBLE);
                            rlLogin.setVisibility(View.GONE);
                            MyLog.d(TAG, "userEntity = " + userEntity.getId()
                                    + " inRoomId = " + userEntity.getInRoomId() + " "
                                    + imService.getLoginManager().getLoginId()
                                    + "  getPeerId = " + userEntity.getPeerId());
                            // Only sends the request; the result comes back as a DeviceEvent
                            // through onEventMainThread.
                            imService.getDeviceManager().reqDevices(userEntity.getPeerId(), 1, 0, 0);
                        } else {
                            mAllDeviceDatas.clear();
                            mDeviceAdapter.notifyDataSetChanged();
                            MyLog.d(TAG, "rlLogin = " + rlLogin);
                            rvSceneMode.setVisibility(View.GONE);
                            rvDevice.setVisibility(View.GONE);
                            rlLogin.setVisibility(View.VISIBLE);
                        }
                    } else {
                        rlLogin.setVisibility(View.VISIBLE);
                    }
                    break;
                case REFRECH_DEVICE_DATA:
                    // Unchecked cast of the list that onEventMainThread put in msg.obj; a null
                    // list leaves the current data as it is.
                    List<DeviceEntity> deviceEntityList = (List<DeviceEntity>) msg.obj;
                    MyLog.d(TAG, "deviceEntityList = " + deviceEntityList);
                    if(deviceEntityList != null) {
                        MyLog.d(TAG, "deviceEntityList.size() = " + deviceEntityList.size());
                        deviceMap.clear();
                        mAllDeviceDatas.clear();
                        // Example: devices A and B with MAC m1 and C with MAC m2 give deviceMap
                        // {m1: [A, B], m2: [C]} and mAllDeviceDatas [A, C].
                        for(DeviceEntity deviceEntity : deviceEntityList) {
                            String deviceMac = deviceEntity.getMac();
                            MyLog.d(TAG, "deviceEntity = " + deviceEntity.getDeviceId()
                                    + " getMac = " + deviceEntity.getMac()
                                    + " " + deviceEntity.getDeviceName() + "  HistoryStatusType = " +deviceEntity.getDeviceHistoryStatusType());
                            // The first device for a MAC opens a new group and becomes its visible
                            // entry; later devices only join that group.
                            if(!deviceMap.containsKey(deviceMac)) {
                                List<DeviceEntity> deviceEntities = new ArrayList<>();
                                deviceEntities.add(deviceEntity);
                                deviceMap.put(deviceMac, deviceEntities);
                                mAllDeviceDatas.add(deviceEntity);
                            }else {
                                List<DeviceEntity> deviceEntities = deviceMap.get(deviceMac);
                                deviceEntities.add(deviceEntity);
                                deviceMap.put(deviceMac, deviceEntities);
                            }

                        }
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                    break;
                case REFRECH_DEVICE_DATA_MODIFY:
                    // msg.obj holds device ids and arg1 holds the new history status.
                    List<Long> deviceIdList = (List<Long>) msg.obj;
                    int historyStutus = msg.arg1;
                    MyLog.d(TAG, "historyStutus = " + historyStutus + "  deviceIdList = "+deviceIdList);
                    if(!deviceIdList.isEmpty()) {
                        for (Long deviceId : deviceIdList) {
                            // Only the visible entries, one per MAC, are searched, and the break
                            // stops at the first match, so each id updates at most one entry.
                            for(DeviceEntity deviceEntity : mAllDeviceDatas) {
                                if(deviceId == deviceEntity.getDeviceId()) {
                                    deviceEntity.setDeviceHistoryStatusType(historyStutus);
                                    break;
                                }
                            }
                        }
                    }
                    // Redraws even when the id list is empty.
                    mDeviceAdapter.notifyDataSetChanged();
                    break;
                case 100: {
                    // arg1 is a position in mAllDeviceDatas, the list the device adapter shows.
                    DeviceEntity deviceEntity = mAllDeviceDatas.get(msg.arg1);
                    if (SHSocketManager.instance().isSocketConnect() && deviceEntity != null) {
                        MyLog.d(TAG, "deviceEntity = " + deviceEntity.getDeviceId()
                                + " getMac = " + deviceEntity.getMac()
                                + " " + deviceEntity.getDeviceName() + "  HistoryStatusType = " + deviceEntity.getDeviceHistoryStatusType());
                        // Passes the whole MAC group, not only the tapped entry, to
                        // DeviceSwitchListActivity; the Serializable cast holds because each group
                        // is an ArrayList built in REFRECH_DEVICE_DATA.
                        if (deviceMap.containsKey(deviceEntity.getMac())) {
                            List<DeviceEntity> deviceEntitys = deviceMap.get(deviceEntity.getMac());

                            Intent mIntent = new Intent();
                            mIntent.setClass(getActivity(), DeviceSwitchListActivity.class);
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("DEVICE_LIST", (Serializable) deviceEntitys);
                            mIntent.putExtras(bundle);
                            startActivity(mIntent);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Has no thread mode, so EventBus calls it on the posting thread; forwarding through mHandler
     * moves the list update onto the handler's thread. Only LOAD_OK is acted on.
     */
    @Subscribe
    public void onEventMainThread(DeviceEvent event) {
        MyLog.d(TAG, "event = " + event);
        switch (event.getEvent()) {
            case LOAD_OK:{
                Message msg = new Message();
                msg.what = REFRECH_DEVICE_DATA;
                msg.obj = event.getDeviceEntityList();
                mHandler.sendMessage(msg);
            }
                break;

        }
    }

    /**
     * Set in onSHServiceConnected and read by the GET_DEVICE_DATA branch, which treats null as not
     * ready.
     */
    private SHService imService;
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
                SHLoginManager loginManager = imService.getLoginManager();
                LoginSp loginSp = imService.getLoginSp();
                MyLog.d(TAG, "loginManager:" + loginManager + "     loginSp::" + loginSp.getLoginIdentity());
                mHandler.sendEmptyMessage(GET_DEVICE_DATA);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the connect and register from onCreateView; both use the same mActivity.
        shServiceConnector.disconnect(mActivity);
        EventBus.getDefault().unregister(this);
        MyLog.i(TAG, "=======onDestroyView=======");
    }
}
