/*
 * Screen for creating an account by phone or by email: the user picks a tab, requests a
 * verification code, then submits the code with a password entered twice. Each button first checks
 * the fields with verify. If the socket is connected, it then calls the service at once; if not,
 * it records the pending step in operationType, asks for server addresses and resumes the step
 * when a successful connection event arrives. Results come back as EventBus events that toast the
 * outcome and hide the progress dialog. A self-reposting Handler message counts down the wait
 * before another code may be requested.
 */
package com.velrelin.yuwei.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.event.OtherEvent;
import com.velrelin.yuwei.shservice.event.SocketEvent;
import com.velrelin.yuwei.shservice.event.UserEvent;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;
import com.velrelin.yuwei.shservice.service.SHService;
import com.velrelin.yuwei.shservice.support.SHServiceConnector;
import com.velrelin.yuwei.util.ResoursesUIUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegisterActivity extends CustomActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Handler message that shows msg.obj as a short toast; it must differ from
     * VERIFY_CODE_TIME_LIMIT (2) because both share one switch.
     */
    private static final int TOAST_SHOW_MESSAGE = 1;
    private InputMethodManager inputManager;
    private EditText edtRegisterPhone = null;
    private EditText edtRegisterEmail = null;
    private EditText edtRegisterPsd1 = null;
    private EditText edtRegisterPsd2 = null;
    private EditText edtVerificationCode = null;
    private TextView tvGetVerificationCode = null;
    private TextView tvRegisterByPhone = null;
    private TextView tvRegisterByEmail = null;
    private ImageView ivPhoneLine = null;
    private ImageView ivEmailLine = null;
    private RelativeLayout rlRegisterPhone = null;
    private RelativeLayout rlRegisterEmail = null;
    private TextView tvToLogin = null;
    private Button btnRegister = null;

    /**
     * 1 means email. It is set by the tab clicks, decides which field verify requires, and is
     * passed to both service requests.
     */
    private int registerType = 0;  // default register by phone number
    /**
     * Step waiting for a socket connection: 1 requests a code, 2 registers, -1 means none. It is
     * set only when a click finds the socket down, and it is cleared after a successful connection
     * event runs the step.
     */
    private int operationType = -1;
    /**
     * A value above zero means a countdown is running; clicks on the code link are ignored until
     * it is back to zero.
     */
    private int verifyTime = 0;  // seconds
    /**
     * Starting value copied into verifyTime when a code request succeeds.
     */
    private int verifyTotalTime = 90; // seconds

    /**
     * Stays null until the connector reports the service is bound. The request methods check it
     * and send nothing while it is null.
     */
    private SHService imService = null;
    private SHServiceConnector shServiceConnector = new SHServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            MyLog.d(TAG, "--onServiceDisconnected--");
        }

        @Override
        public void onSHServiceConnected() {
            MyLog.d(TAG, "--onSHServiceConnected--");
            imService = shServiceConnector.getIMService();
        }
    };

    /**
     * Built with the no-argument constructor, so it delivers messages on the looper of the thread
     * that creates the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TOAST_SHOW_MESSAGE:
                    String showMsg = (String) msg.obj;
                    Toast.makeText(RegisterActivity.this, showMsg, Toast.LENGTH_SHORT).show();
                    break;
                // Countdown tick: shows the remaining seconds, decrements, and reposts itself one
                // second later. With verifyTime 90, the link shows 90S, 89S ... 1S, and the tick
                // after 1S restores the label and colour about 90 seconds after the first tick.
                case VERIFY_CODE_TIME_LIMIT:
                    if (verifyTime > 0) {
                        tvGetVerificationCode.setText(verifyTime + "S");
                        tvGetVerificationCode.setBackgroundColor(getResources().getColor(R.color.T2));
                        verifyTime--;
                        mHandler.sendEmptyMessageDelayed(VERIFY_CODE_TIME_LIMIT, 1000);
                    } else {
                        tvGetVerificationCode.setText(getString(R.string.personal_get_verification_code));
                        tvGetVerificationCode.setBackgroundColor(getResources().getColor(R.color.B6));
                        verifyTime = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private static final int VERIFY_CODE_TIME_LIMIT = 2;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Switching tabs clears the code and both passwords but keeps the typed phone and
                // email. The selected tab gets colour T1 and the other gets T2.
                case R.id.tv_register_by_phone:
                    registerType = 0;
                    rlRegisterPhone.setVisibility(View.VISIBLE);
                    rlRegisterEmail.setVisibility(View.GONE);
                    edtVerificationCode.setText("");
                    edtRegisterPsd1.setText("");
                    edtRegisterPsd2.setText("");
                    tvRegisterByPhone.setTextColor(getResources().getColor(R.color.T1));
                    ivPhoneLine.setBackgroundColor(getResources().getColor(R.color.T1));
                    tvRegisterByEmail.setTextColor(getResources().getColor(R.color.T2));
                    ivEmailLine.setBackgroundColor(getResources().getColor(R.color.T2));
                    break;
                case R.id.tv_register_by_email:
                    registerType = 1;
                    rlRegisterPhone.setVisibility(View.GONE);
                    rlRegisterEmail.setVisibility(View.VISIBLE);
                    edtVerificationCode.setText("");
                    edtRegisterPsd1.setText("");
                    edtRegisterPsd2.setText("");
                    tvRegisterByPhone.setTextColor(getResources().getColor(R.color.T2));
                    ivPhoneLine.setBackgroundColor(getResources().getColor(R.color.T2));
                    tvRegisterByEmail.setTextColor(getResources().getColor(R.color.T1));
                    ivEmailLine.setBackgroundColor(getResources().getColor(R.color.T1));
                    break;
                case R.id.tv_get_verification_code:
                    MyLog.d(TAG, "isSocketConnect == "+SHSocketManager.instance().isSocketConnect());
                    inputManager.hideSoftInputFromWindow(tvGetVerificationCode.getWindowToken(), 0);
                    // A code request goes out only when no countdown is running and the phone or
                    // email for the current tab is filled.
                    if (verifyTime == 0 && verify(1)) {
                        showProgressDialog(getString(R.string.get_verify_code_connecting), true);
                        if (SHSocketManager.instance().isSocketConnect()) {
                            getRegisterVerifyCode();
                        } else {
                            // Without a connection the request is deferred: operationType records
                            // it, and the CONNECT_MSG_SERVER_SUCCESS handler issues it.
                            operationType = 1;
                            SHSocketManager.instance().reqMsgServerAddrs();
                        }
                    }
                    break;
                case R.id.btn_register:
                    inputManager.hideSoftInputFromWindow(btnRegister.getWindowToken(), 0);
                    // Full check: the account field, the code, and both passwords must be filled,
                    // and the passwords must be equal.
                    if (verify(2)) {
                        showProgressDialog(getString(R.string.register_connecting), true);
                        if (SHSocketManager.instance().isSocketConnect()) {
                            doRegister();
                        } else {
                            operationType = 2;
                            SHSocketManager.instance().reqMsgServerAddrs();
                        }
                    }
                    break;
                case R.id.tv_to_login:
                    finish();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_register, true);
        setToolbarTitle(R.string.personal_register);
        inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        shServiceConnector.connect(this);
        EventBus.getDefault().register(this);
        verifyTime = 0;
        registerType = 0;
    }

    @Override
    protected void initViews() {
        super.initViews();
        edtRegisterPhone = (EditText) findViewById(R.id.edt_register_phone);
        edtRegisterEmail = (EditText) findViewById(R.id.edt_register_email);
        rlRegisterPhone = (RelativeLayout) findViewById(R.id.rl_register_phone);
        rlRegisterEmail = (RelativeLayout) findViewById(R.id.rl_register_email);
        edtRegisterPsd1 = (EditText) findViewById(R.id.edt_register_psd_1);
        edtRegisterPsd2 = (EditText) findViewById(R.id.edt_register_psd_2);
        edtVerificationCode = (EditText) findViewById(R.id.edt_verification_code);
        tvGetVerificationCode = (TextView) findViewById(R.id.tv_get_verification_code);
        tvRegisterByPhone = (TextView) findViewById(R.id.tv_register_by_phone);
        tvRegisterByEmail = (TextView) findViewById(R.id.tv_register_by_email);
        ivPhoneLine = (ImageView) findViewById(R.id.iv_phone_line);
        ivEmailLine = (ImageView) findViewById(R.id.iv_email_line);
        tvToLogin = (TextView) findViewById(R.id.tv_to_login);
        btnRegister = (Button) findViewById(R.id.btn_register);

        tvRegisterByPhone.setOnClickListener(onClickListener);
        tvRegisterByEmail.setOnClickListener(onClickListener);
        tvGetVerificationCode.setOnClickListener(onClickListener);
        tvToLogin.setOnClickListener(onClickListener);
        btnRegister.setOnClickListener(onClickListener);
    }

    @Override
    protected void initData() {
        super.initData();
        MyLog.d(TAG, "--initData--> ");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends a code request for the selected tab's account. It re-checks the fields because it also
     * runs later from the connection event, after the user may have edited them. It does nothing
     * while the service is unbound.
     */
    private void getRegisterVerifyCode() {
        if (imService != null && verify(1)) {
            imService.getOtherManager().reqGetVerifyCode(0, 3, registerType, "86",
                    edtRegisterPhone.getText().toString(), edtRegisterEmail.getText().toString());
        }
    }

    private void isVerifyCode() {
        if (imService != null) {
            String verifyCode = edtVerificationCode.getText().toString();
            imService.getOtherManager().reqVerifyCodeIsValid(0, 0, "86", "13800000000", "user@mail.example", verifyCode);
        }
    }

    /**
     * Registers with the typed phone, email, first password and code, after verify(2) passes
     * again. Both account fields are sent, with registerType alongside.
     */
    private void doRegister() {
        String mUser = edtRegisterPhone.getText().toString();
        String mUser2 = edtRegisterEmail.getText().toString();
        String mPassword1 = edtRegisterPsd1.getText().toString();
        String mPassword2 = edtRegisterPsd2.getText().toString();
        String verifyCode = edtVerificationCode.getText().toString();

        if (verify(2) && imService != null) {
            imService.getUserManager().reqUserRegister(0, registerType, "86", mUser, mUser2, mPassword1, verifyCode);
        }
    }

    /**
     * Returns true when the input is complete for the step. Type 1 (code request) needs only the
     * phone or email of the selected tab; any other type also needs the code, both passwords, and
     * matching passwords. It stops at the first problem with a toast and, for most items, moves
     * focus to that field. Example: on the email tab with the email filled, a code entered and
     * passwords "a" and "b", it returns false with the mismatch toast.
     */
    private boolean verify(int verifyType) {
        boolean result = false;
        String registerPhone = edtRegisterPhone.getText().toString();
        String registerEmail = edtRegisterEmail.getText().toString();
        String mPassword1 = edtRegisterPsd1.getText().toString();
        String mPassword2 = edtRegisterPsd2.getText().toString();
        String verifyCode = edtVerificationCode.getText().toString();
        MyLog.d(TAG, "registerPhone => " + registerPhone + "    registerEmail = " + registerEmail);

        if (registerType == 0) {
            if (TextUtils.isEmpty(registerPhone)) {
                showToast(getString(R.string.error_phone_required));
                edtRegisterPhone.requestFocus();
                return result;
            }

        } else {
            if (TextUtils.isEmpty(registerEmail)) {
                showToast(getString(R.string.error_email_required));
                edtRegisterEmail.requestFocus();
                return result;
            }
        }

        if (verifyType == 1) {
            result = true;
        } else {
            if (TextUtils.isEmpty(verifyCode)) {
                showToast(getString(R.string.error_verify_code_required));
                return result;
            }

            if (TextUtils.isEmpty(mPassword1)) {
                showToast(getString(R.string.error_pwd_required));
                edtRegisterPsd1.requestFocus();
                return result;
            }

            if (TextUtils.isEmpty(mPassword2)) {
                showToast(getString(R.string.error_confirm_pwd_required));
                edtRegisterPsd2.requestFocus();
                return result;
            }

            // Exact, case-sensitive comparison of the two entries.
            if (!mPassword1.equals(mPassword2)) {
                showToast(getString(R.string.error_pwd_different));
                return result;
            }
            result = true;
        }
        return result;
    }

    /**
     * Maps the failed event to a message through ResoursesUIUtils, shows it, and closes the
     * progress dialog opened by the click.
     */
    private void onRegisterFailure(UserEvent registerEvent) {
        MyLog.e(TAG, "onRegisterError -> errorCode:" + registerEvent.getEvent());
        String errorTip = getString(ResoursesUIUtils.getRegisterErrorTip(registerEvent));
        MyLog.d(TAG, "errorTip:" + errorTip);
        showToast(errorTip);
        hideProgressDialog();
    }

    /**
     * Same path as onRegisterFailure, but for failures to get server addresses or to connect.
     */
    private void onSocketFailure(SocketEvent socketEvent) {
        MyLog.e(TAG, "onLoginError -> errorCode:," + socketEvent.name());
        String errorTip = getString(ResoursesUIUtils.getSocketErrorTip(socketEvent));
        MyLog.d(TAG, "errorTip:" + errorTip);
        showToast(errorTip);
        hideProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        verifyTime = 0;
        if (mHandler.hasMessages(VERIFY_CODE_TIME_LIMIT)) {
            mHandler.removeMessages(VERIFY_CODE_TIME_LIMIT);
        }
        shServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);
    }

    // Socket event handler
    @Subscribe
    public void onEventMainThread(SocketEvent socketEvent) {
        switch (socketEvent) {
            case CONNECT_MSG_SERVER_FAILED:
            case REQ_MSG_SERVER_ADDRS_FAILED:
                onSocketFailure(socketEvent);
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                MyLog.d(TAG, "operationType = " + operationType);
                if (operationType == 1) {     //get verify code
                    getRegisterVerifyCode();

                } else if (operationType == 2) {  //register
                    doRegister();
                }
                operationType = -1;
                break;
            default:
                break;
        }

    }

    // Register event handler
    @Subscribe
    public void onEventMainThread(UserEvent registerEvent) {
        MyLog.d(TAG, "UserEvent = " + registerEvent.getEvent());
        // Success only toasts and hides the dialog; the screen stays open. The three failure kinds
        // share one error path.
        switch (registerEvent.getEvent()) {
            case REGISTER_OK:
                showToast(getString(R.string.personal_register_success));
                hideProgressDialog();
                break;
            case REGISTER_FAIL:
            case REGISTER_HAS_REGISTER:
            case REGISTER_VERIFY_CODE_EXPIRED:
                onRegisterFailure(registerEvent);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(OtherEvent otherEvent) {
        MyLog.d(TAG, "OtherEvent = " + otherEvent.getEvent());
        // A successful code request starts the countdown at verifyTotalTime by posting the first
        // tick at once, which also blocks new requests until it ends.
        switch (otherEvent.getEvent()) {
            case GET_VERIFY_CODE_OK:
                verifyTime = verifyTotalTime;
                mHandler.sendEmptyMessage(VERIFY_CODE_TIME_LIMIT);
                showToast(getString(R.string.personal_request_verify_code_success));
                hideProgressDialog();
                break;
            case GET_VERIFY_CODE_FAIL:
                showToast(getString(R.string.personal_request_verify_code_fail));
                hideProgressDialog();
                break;
            case GET_VERIFY_CODE_HAS_REGISTER:
                showToast(getString(R.string.personal_account_has_register));
                hideProgressDialog();
                break;
            default:
                break;
        }
    }

}
