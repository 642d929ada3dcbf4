/*
 * Shows a sign-in screen where the user enters a phone number or email plus a password, then
 * passes the credentials to the login manager of a bound background service. On creation it stores
 * a default login-server address if none is set, decides from the launching intent whether
 * auto-login is allowed, binds the service and registers for event-bus events. When the service
 * connects and auto-login is on, a saved identity that has a password is put into the fields and
 * replayed through the handler after a delay. Login and socket events from the bus decide the
 * outcome. Success closes the screen, and a failure shows a tip and dismisses the progress dialog
 * unless a success was already seen.
 */
package com.velrelin.yuwei.activity;

import android.content.Intent;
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

import com.velrelin.yuwei.DB.sp.LoginSp;
import com.velrelin.yuwei.DB.sp.SystemConfigSp;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.event.LoginEvent;
import com.velrelin.yuwei.shservice.event.SocketEvent;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.service.SHService;
import com.velrelin.yuwei.shservice.support.SHServiceConnector;
import com.velrelin.yuwei.util.ResoursesUIUtils;
import com.velrelin.yuwei.value.Constant;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends CustomActivity {
    private static final String TAG               = LoginActivity.class.getSimpleName();
    /**
     * Handler message code whose case replays a saved identity into the login manager; only
     * handleGotLoginIdentity posts it.
     */
    private static final int    LOGIN_FAIL_SHOW_LOGIN_PAGE        = 101;
    /**
     * Handler message code that shows a toast, hides the progress dialog and finishes the
     * activity.
     */
    private static final int    LOGIN_SUCCESS        = 102;

    private EditText edtLoginPhone = null;
    private EditText edtLoginEmail = null;
    private EditText edtLoginPsd   = null;
    private TextView tvToRegister  = null;
    private Button btnLogin   = null;
    private TextView tvLoginByPhone = null;
    private TextView tvLoginByEmail = null;
    private ImageView ivPhoneLine = null;
    private ImageView ivEmailLine = null;
    private RelativeLayout rlLoginPhone = null;
    private RelativeLayout rlLoginEmail = null;

    /**
     * Set once in setContentView from the launch intent and read when the service connects.
     */
    private boolean   autoLogin    = false;
    /**
     * Becomes true on the first success event and is never reset, so later auth or socket failure
     * events no longer show error tips.
     */
    private boolean loginSuccess = false;
    /**
     * Switched by the two tab labels; attemptLogin reads it to choose which field supplies the
     * login name.
     */
    private int loginType = 0; // 登录类型,0手机登录，1邮箱登录
    /**
     * Becomes 1 only when the login button is pressed. The next message-server connect success
     * then requests login and resets it to -1, so a connect after auto-login or a later reconnect
     * does not.
     */
    private int operationType = -1;

    /**
     * Null until onSHServiceConnected assigns it; both login paths do nothing while it is null.
     */
    private SHService        imService;
    private InputMethodManager inputManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_login, true);
        setToolbarTitle(R.string.personal_login);
        loginType = 0;

        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        MyLog.d(TAG, "login#onCreate--->>");

        // Preferences are initialised with the application context before the server address is
        // read.
        SystemConfigSp.instance().init(getApplicationContext());
        // The default address is written only when no value is stored, so a configured server is
        // kept.
        if (TextUtils.isEmpty(SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER))) {
            SystemConfigSp.instance().setStrConfig(
                    SystemConfigSp.SysCfgDimension.LOGINSERVER,
                    "http://203.0.113.10:9880/msg_server");
        }

        // Auto-login is decided before binding so the connect callback sees the final value.
        initAutoLogin();
        shServiceConnector.connect(this);

        // Paired with unregister in onDestroy; the subscriber methods below receive events only
        // between these two calls.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        edtLoginPhone = (EditText) findViewById(R.id.edt_login_phone);
        edtLoginEmail = (EditText) findViewById(R.id.edt_login_email);
        rlLoginPhone = (RelativeLayout) findViewById(R.id.rl_login_phone);
        rlLoginEmail = (RelativeLayout) findViewById(R.id.rl_login_email);
        edtLoginPsd = (EditText) findViewById(R.id.edt_login_psd);
        tvLoginByPhone = (TextView) findViewById(R.id.tv_login_by_phone);
        tvLoginByEmail = (TextView) findViewById(R.id.tv_login_by_email);
        ivPhoneLine = (ImageView) findViewById(R.id.iv_phone_line);
        ivEmailLine = (ImageView) findViewById(R.id.iv_email_line);
        tvToRegister = (TextView) findViewById(R.id.tv_to_register);
        btnLogin   = (Button) findViewById(R.id.btn_login);

        // All four clickable views share one listener that dispatches on view id.
        tvLoginByPhone.setOnClickListener(onClickListener);
        tvLoginByEmail.setOnClickListener(onClickListener);
        tvToRegister.setOnClickListener(onClickListener);
        btnLogin.setOnClickListener(onClickListener);
    }

    @Override
    protected void initData() {
        super.initData();
        MyLog.d(TAG,"--initData-- ");
    }

    // 延时后用保存的登录信息自动登录
    private void handleGotLoginIdentity(LoginSp.SpLoginIdentity loginIdentity) {
        MyLog.d(TAG, "login#handleGotLoginIdentity");
        // The identity travels in msg.obj. After 500 ms the LOGIN_FAIL_SHOW_LOGIN_PAGE case casts
        // it back and calls login with it.
        Message msg = new Message();
        msg.what = LOGIN_FAIL_SHOW_LOGIN_PAGE;
        msg.obj = loginIdentity;
        uiHandler.sendMessageDelayed(msg, 500);
    }

    private void initAutoLogin() {
        MyLog.d(TAG, "login#initAutoLogin");
        autoLogin = shouldAutoLogin();
    }

    // 判断是否应该进行自动登录
    private boolean shouldAutoLogin() {
        Intent intent = getIntent();
        // With no intent or no extra, auto-login stays on; only an explicit true for
        // KEY_LOGIN_NOT_AUTO turns it off.
        if (null != intent) {
            boolean notAutoLogin = intent.getBooleanExtra(Constant.KEY_LOGIN_NOT_AUTO,
                    false);
            MyLog.d(TAG, "login#notAutoLogin:" + notAutoLogin);
            if (notAutoLogin) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * 尝试登录 如果用户名或者密码为空，提示
     */
    public void attemptLogin() {
        final String loginPhone = edtLoginPhone.getText().toString();
        final String loginEmail = edtLoginEmail.getText().toString();
        final String mPassword = edtLoginPsd.getText().toString();
        MyLog.d(TAG,"loginPhone = " + loginPhone + "     loginEmail = " + loginEmail);
        boolean cancel = false;
        View focusView = null;

        // The password and name checks both run, so each empty field shows its own toast. If both
        // are empty, the name check runs last and focus goes to the name field.
        if (TextUtils.isEmpty(mPassword)) {
            Toast.makeText(this, getString(R.string.error_pwd_required),
                    Toast.LENGTH_SHORT).show();
            focusView = edtLoginPsd;
            cancel = true;
        }
        // Starts as the phone text and is overwritten by whichever branch matches loginType.
        String loginName = loginPhone;
        if (loginType == 0) {
            if (TextUtils.isEmpty(loginPhone)) {
                Toast.makeText(this, getString(R.string.error_name_required),
                        Toast.LENGTH_SHORT).show();
                focusView = edtLoginPhone;
                cancel = true;
            }
            loginName = loginPhone;
        }else {
            if (TextUtils.isEmpty(loginEmail)) {
                Toast.makeText(this, getString(R.string.error_name_required),
                        Toast.LENGTH_SHORT).show();
                focusView = edtLoginEmail;
                cancel = true;
            }
            loginName = loginEmail;
        }
        // focusView is non-null here whenever cancel is true, because every branch that sets
        // cancel also sets focusView.
        if (cancel) {
            focusView.requestFocus();
        }else {
            MyLog.d(TAG,"imService = " + imService);
            // If the service is not bound yet, the click does nothing: no dialog and no message.
            if (null != imService) {
                showProgressDialog(getString(R.string.login_connecting), true);
                // Trimming happens after the empty checks, so a password of only spaces passes
                // validation and is sent as an empty string.
                loginName = loginName.trim();
                String pwd = mPassword.trim();
                imService.getLoginManager().login(loginName, pwd);
            }
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private SHServiceConnector shServiceConnector = new SHServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            MyLog.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onSHServiceConnected() {
            MyLog.d(TAG, "login#onSHServiceConnected");
            imService = shServiceConnector.getIMService();
            try {
                // Runs only when auto-login was allowed at creation. Any exception while loading
                // the saved identity is logged and swallowed, leaving the form for manual entry.
                if (autoLogin && null != imService) {
                    SHLoginManager loginManager = imService.getLoginManager();
                    LoginSp loginSp = imService.getLoginSp();
                    MyLog.d(TAG, "loginManager:" + loginManager + "     loginSp::" + loginSp);
                    if (null == loginManager || null == loginSp) {
                        return;
                    }

                    LoginSp.SpLoginIdentity loginIdentity = loginSp.getLoginIdentity();
                    if (null != loginIdentity) {
                        // The saved name always goes into the phone field, which matches the
                        // initial loginType of 0.
                        edtLoginPhone.setText(loginIdentity.getLoginName());
                        // Without a stored password the fields are filled but no automatic login
                        // is scheduled.
                        if (!TextUtils.isEmpty(loginIdentity.getPwd())) {
                            edtLoginPsd.setText(loginIdentity.getPwd());
                            MyLog.d(TAG, "--handleGotLoginIdentity--");
                            handleGotLoginIdentity(loginIdentity);
                        }

                    }
                }
            } catch (Exception e) {
                MyLog.d(TAG, "loadIdentity failed");
            }
        }
    };



    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_login_by_phone:
                    loginType = 0;
                    rlLoginPhone.setVisibility(View.VISIBLE);
                    rlLoginEmail.setVisibility(View.GONE);
                    // Switching tabs clears the password but keeps the text of the hidden name
                    // field.
                    edtLoginPsd.setText("");
                    // T1 colours the selected tab and its underline and T2 the other tab; the
                    // email case mirrors this.
                    tvLoginByPhone.setTextColor(getResources().getColor(R.color.T1));
                    ivPhoneLine.setBackgroundColor(getResources().getColor(R.color.T1));
                    tvLoginByEmail.setTextColor(getResources().getColor(R.color.T2));
                    ivEmailLine.setBackgroundColor(getResources().getColor(R.color.T2));
                    break;
                case R.id.tv_login_by_email:
                    loginType = 1;
                    rlLoginPhone.setVisibility(View.GONE);
                    rlLoginEmail.setVisibility(View.VISIBLE);
                    edtLoginPsd.setText("");
                    tvLoginByPhone.setTextColor(getResources().getColor(R.color.T2));
                    ivPhoneLine.setBackgroundColor(getResources().getColor(R.color.T2));
                    tvLoginByEmail.setTextColor(getResources().getColor(R.color.T1));
                    ivEmailLine.setBackgroundColor(getResources().getColor(R.color.T1));
                    break;
                case R.id.btn_login:
                    inputManager.hideSoftInputFromWindow(edtLoginPsd.getWindowToken(), 0);
                    // Marks the attempt as started by the button; the SocketEvent subscriber
                    // consumes and clears this value.
                    operationType = 1;
                    attemptLogin();
                    break;
                case R.id.tv_to_register:
                    IntentBuilder.startActivity(LoginActivity.this,RegisterActivity.class);
                    break;
            }
        }
    };

    /**
     * Both success kinds take the same path. Failures are ignored once loginSuccess is set, and
     * other LoginEvent values match no case and do nothing.
     */
    @Subscribe
    public void onEventMainThread(LoginEvent event) {
        MyLog.d(TAG,"LoginEvent = " + event);
        switch (event) {
            case LOCAL_LOGIN_SUCCESS:
            case LOGIN_OK:
                onLoginSuccess();
                break;
            case LOGIN_AUTH_FAILED:
            case LOGIN_INNER_FAILED:
                if (!loginSuccess) {
                    onLoginFailure(event);
                }
                break;
        }
    }

    /**
     * A socket failure ends the attempt with a tip unless login already succeeded. A connect
     * success requests the message-server login only for a button-driven attempt, then clears
     * operationType either way.
     */
    @Subscribe
    public void onEventMainThread(SocketEvent event) {
        switch (event) {
            case CONNECT_MSG_SERVER_FAILED:
            case REQ_MSG_SERVER_ADDRS_FAILED:
                if (!loginSuccess) {
                    onSocketFailure(event);
                }
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                MyLog.d(TAG,"operationType = " + operationType);
                if (operationType == 1) {
                    SHLoginManager.instance().reqLoginMsgServer();
                }
                operationType = -1;
                break;
        }
    }

    /**
     * @description 登录成功
     */
    private void onLoginSuccess() {
        MyLog.d(TAG, "onLoginSuccess");
        // The flag is set before posting, so a failure event delivered before the handler runs is
        // already suppressed.
        loginSuccess = true;
        uiHandler.sendEmptyMessage(LOGIN_SUCCESS);
    }

    /**
     * @description 登录失败
     */
    private void onLoginFailure(LoginEvent event) {
        MyLog.e(TAG, "onLoginError -> errorCode:" + event.name());

        // ResoursesUIUtils maps the event to a string resource id, which is resolved here;
        // onSocketFailure does the same for socket events.
        String errorTip = getString(ResoursesUIUtils
                .getLoginErrorTip(event));
        MyLog.d(TAG, "errorTip:" + errorTip);

        showToast(errorTip);
        // Dismissing the dialog leaves the form ready for another attempt.
        hideProgressDialog();
    }

    private void onSocketFailure(SocketEvent event) {
        MyLog.e(TAG, "onLoginError -> errorCode:," + event.name());

        String errorTip = getString(ResoursesUIUtils
                .getSocketErrorTip(event));
        MyLog.d(TAG, "errorTip:" + errorTip);

        showToast(errorTip);
        hideProgressDialog();
    }

    // 使用uiHandler执行UI线程
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Built with the no-argument Handler constructor, so messages run on the looper of the
            // thread that constructed the activity.
            switch (msg.what) {
                case LOGIN_FAIL_SHOW_LOGIN_PAGE:
                    MyLog.d(TAG, "login#start auto login");
                    LoginSp.SpLoginIdentity loginIdentity = (LoginSp.SpLoginIdentity) (msg.obj);
                    if (null != imService) {
                        // Unlike attemptLogin, this passes the whole stored identity and leaves
                        // operationType at -1.
                        imService.getLoginManager().login(loginIdentity);
                    }

                    break;
                case LOGIN_SUCCESS:
                    Toast.makeText(LoginActivity.this,"登录成功",Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                    // Closes the login screen after the toast; onLoginSuccess is the only method
                    // that posts LOGIN_SUCCESS.
                    finish();
                    break;

                default:
                    break;
            }
        }
    };
}
