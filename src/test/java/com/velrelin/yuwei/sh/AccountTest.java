/*
 * Runs the app's account flows under Robolectric against MsgServerStandIn, a local message server
 * set up before each test and ended after it. Sh drives the shared steps: splash to main screen,
 * sign in, and waiting on conditions. Screens are driven by clicks, and results are read from
 * toasts, finishing state, the setting tab's account label, LoginSp and the singleton managers.
 * Work done off the main thread is awaited with Sh.waitFor, which polls a condition. Work queued
 * on the main looper is run by pumping or idling it.
 */
package com.velrelin.yuwei.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.DB.sp.LoginSp;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.LoginActivity;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.PersonalCenterActivity;
import com.velrelin.yuwei.activity.RegisterActivity;
import com.velrelin.yuwei.shservice.event.LoginEvent;
import com.velrelin.yuwei.shservice.event.OtherEvent;
import com.velrelin.yuwei.shservice.event.ReconnectEvent;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.manager.SHOtherManager;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;
import com.velrelin.yuwei.stub.MsgServerStandIn;
import com.velrelin.yuwei.value.Constant;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.time.Duration;

/** Sign in, register, sign out, kick-out and reconnect against the message-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private MsgServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = Sh.server();
    }

    @After
    public void tearDown() {
        Sh.end(server);
    }

    /**
     * Resolves a string resource so assertions compare against the same text the screens show.
     */
    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    /**
     * Toasts raised by server replies arrive later, so this polls until the toast has been shown
     * instead of asserting once.
     */
    private static void waitForToast(int id) {
        Sh.waitFor("toast " + text(id), () -> ShadowToast.showedToast(text(id)));
    }

    /**
     * comeBackTo brings main to the front first, so the label is read after a login or logout done
     * on another screen.
     */
    private static String settingAccount(MyMainActivity main) {
        AppHost.comeBackTo(main);
        return ((TextView) main.findViewById(R.id.tv_login_account)).getText().toString();
    }

    @Test
    public void loginByPhoneShowsTheNameOnTheSettingTab() {
        MyMainActivity main = Sh.splashToMain();
        // Before any login the label shows the personal_no_login text.
        assertEquals(text(R.string.personal_no_login), settingAccount(main));
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        assertEquals(Sh.NAME, settingAccount(main));
        // A successful login leaves the password stored in LoginSp.
        assertEquals(Sh.PASSWORD, LoginSp.instance().getLoginIdentity().getPwd());
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPasswordThenTakesTheEmail() {
        Sh.startService();
        LoginActivity login = AppHost.open(LoginActivity.class);
        AppHost.pump(100);
        login.findViewById(R.id.btn_login).performClick();
        // A single click with both fields empty raises both required-field toasts. They are
        // checked without waiting, since no server call is involved.
        assertTrue(ShadowToast.showedToast(text(R.string.error_pwd_required)));
        assertTrue(ShadowToast.showedToast(text(R.string.error_name_required)));

        ((EditText) login.findViewById(R.id.edt_login_phone)).setText(Sh.PHONE);
        ((EditText) login.findViewById(R.id.edt_login_psd)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast(R.string.login_error_general_failed);
        // A rejected password keeps the login screen open.
        assertFalse(login.isFinishing());

        // tv_login_by_email switches the form to e-mail entry before the e-mail field is filled.
        login.findViewById(R.id.tv_login_by_email).performClick();
        ((EditText) login.findViewById(R.id.edt_login_email)).setText(Sh.EMAIL);
        ((EditText) login.findViewById(R.id.edt_login_psd)).setText(Sh.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes itself on success, so isFinishing serves as the signal.
        Sh.waitFor("signed in by e-mail", login::isFinishing);
        assertEquals(Sh.NAME, SHLoginManager.instance().getLoginInfo().getRealName());
    }

    @Test
    public void nextStartSignsInAutomaticallyFromTheStoredAccount() {
        Sh.splashToMain();
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        // The second start below has only the identity stored by this first login to sign in with.
        AppHost.closeAll(); // the app ends

        MyMainActivity main = Sh.splashToMain();
        Sh.waitFor("signed in again", Sh::signedIn);
        // the stored account signed in locally first, then the server took the login
        assertEquals(LoginEvent.LOCAL_LOGIN_MSG_SERVICE, SHLoginManager.instance().getLoginStatus());
        assertEquals(Sh.NAME, settingAccount(main));
    }

    @Test
    public void loginRequestGoesOutAlsoWhenNoScreenWaitsForIt() {
        Sh.startService();
        // Calls the manager directly with no LoginActivity open, so the request has to go out
        // without a screen listening for it.
        SHLoginManager.instance().login(Sh.PHONE, Sh.PASSWORD);
        Sh.waitFor("signed in", Sh::signedIn);
    }

    @Test
    public void registerByPhoneWithACodeThenSignIn() {
        Sh.startService();
        LoginActivity login = AppHost.open(LoginActivity.class);
        login.findViewById(R.id.tv_to_register).performClick();
        RegisterActivity register = (RegisterActivity) Sh.next(login);
        String phone = "13900000002";
        ((EditText) register.findViewById(R.id.edt_register_phone)).setText(phone);
        register.findViewById(R.id.tv_get_verification_code).performClick();
        waitForToast(R.string.personal_request_verify_code_success);
        // Right after a code request the button shows the 90 second countdown text.
        assertEquals("90S", ((TextView) register.findViewById(R.id.tv_get_verification_code)).getText().toString());

        ((EditText) register.findViewById(R.id.edt_verification_code)).setText(server.verifyCodeOf(phone));
        ((EditText) register.findViewById(R.id.edt_register_psd_1)).setText("pass2");
        ((EditText) register.findViewById(R.id.edt_register_psd_2)).setText("pass2");
        register.findViewById(R.id.btn_register).performClick();
        waitForToast(R.string.personal_register_success);

        // tv_to_login leaves the register screen by finishing it.
        register.findViewById(R.id.tv_to_login).performClick();
        assertTrue(register.isFinishing());
        Sh.login(phone, "pass2");
        // An account registered by phone has the phone number as its real name.
        assertEquals(phone, SHLoginManager.instance().getLoginInfo().getRealName());
    }

    @Test
    public void registerRefusesEmptyFieldsAnExistingAccountAndAWrongOrExpiredCode() {
        Sh.startService();
        RegisterActivity register = AppHost.open(RegisterActivity.class);
        AppHost.pump(100);
        EditText phone = (EditText) register.findViewById(R.id.edt_register_phone);
        EditText code = (EditText) register.findViewById(R.id.edt_verification_code);
        register.findViewById(R.id.tv_get_verification_code).performClick();
        // A code request with no phone is refused with a toast, checked without waiting.
        assertTrue(ShadowToast.showedToast(text(R.string.error_phone_required)));

        phone.setText(Sh.PHONE);
        register.findViewById(R.id.tv_get_verification_code).performClick();
        // Sh.PHONE already has an account, so the server refuses the code request.
        waitForToast(R.string.personal_account_has_register);

        phone.setText("13900000003");
        register.findViewById(R.id.btn_register).performClick();
        // Register with an empty code field is refused with the code-required toast.
        assertTrue(ShadowToast.showedToast(text(R.string.error_verify_code_required)));
        code.setText("x");
        ((EditText) register.findViewById(R.id.edt_register_psd_1)).setText("a");
        ((EditText) register.findViewById(R.id.edt_register_psd_2)).setText("b");
        register.findViewById(R.id.btn_register).performClick();
        // Code "x" passes this check, but the two passwords "a" and "b" differ.
        assertTrue(ShadowToast.showedToast(text(R.string.error_pwd_different)));

        ((EditText) register.findViewById(R.id.edt_register_psd_2)).setText("a");
        // A lifetime of 0 makes the next issued code expire at once, so even the correct code
        // gives the expired toast.
        server.setVerifyCodeLifetime(0);
        register.findViewById(R.id.tv_get_verification_code).performClick();
        waitForToast(R.string.personal_request_verify_code_success);
        code.setText(server.verifyCodeOf("13900000003"));
        register.findViewById(R.id.btn_register).performClick();
        waitForToast(R.string.personal_verify_code_expired);

        // A wrong code with matching passwords gives the general register failure.
        code.setText("x");
        register.findViewById(R.id.btn_register).performClick();
        waitForToast(R.string.personal_register_fail);
    }

    @Test
    public void verifyCodeCheckAnswersRightAndWrong() {
        Sh.startService();
        SHSocketManager.instance().reqMsgServerAddrs();
        // The socket is awaited before any verify-code request is sent.
        Sh.waitFor("connected", SHSocketManager.instance()::isSocketConnect);
        String email = "bob@mail.example";
        SHOtherManager.instance().reqGetVerifyCode(0, 3, 1, "86", "", email);
        // Replies arrive as sticky OtherEvent posts read through otherEvent(). Each wait passes
        // once the latest event is the expected one.
        Sh.waitFor("code sent", () -> otherEvent() == OtherEvent.Event.GET_VERIFY_CODE_OK);
        SHOtherManager.instance().reqVerifyCodeIsValid(0, 1, "86", "", email, "x");
        Sh.waitFor("code refused", () -> otherEvent() == OtherEvent.Event.IS_VERIFY_CODE_FAIL);
        SHOtherManager.instance().reqVerifyCodeIsValid(0, 1, "86", "", email, server.verifyCodeOf(email));
        Sh.waitFor("code taken", () -> otherEvent() == OtherEvent.Event.IS_VERIFY_CODE_OK);
    }

    private static OtherEvent.Event otherEvent() {
        OtherEvent event = EventBus.getDefault().getStickyEvent(OtherEvent.class);
        // Null until some OtherEvent has been posted sticky, so waits started before the first
        // reply simply keep polling.
        return event == null ? null : event.getEvent();
    }

    @Test
    public void logoutFromThePersonalCenter() {
        MyMainActivity main = Sh.splashToMain();
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        PersonalCenterActivity center = AppHost.open(PersonalCenterActivity.class);
        center.findViewById(R.id.ll_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog's positive button before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(center.isFinishing());
        assertFalse(Sh.signedIn());
        // Logout clears the stored password but keeps the login name.
        assertNull(LoginSp.instance().getLoginIdentity().getPwd());
        assertEquals(Sh.PHONE, LoginSp.instance().getLoginIdentity().getLoginName());
        assertEquals(text(R.string.personal_no_login), settingAccount(main));
    }

    @Test
    public void loginFromASecondClientSendsTheFirstToTheLoginScreen() throws Exception {
        Sh.splashToMain();
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        Socket other = Sh.otherClientLogin(server, Sh.PHONE, Sh.PASSWORD);
        // peek rather than get leaves the intent in the queue for the read just below.
        Sh.waitFor("login screen opened", () -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is started with KEY_LOGIN_NOT_AUTO set to true.
        assertTrue(next.getBooleanExtra(Constant.KEY_LOGIN_NOT_AUTO, false));
        // Three seconds of pumping leave room for any reconnect before the checks below.
        AppHost.pump(3000);
        // kicked out stays kicked out: no reconnect
        assertTrue(SHLoginManager.instance().isKickout());
        assertFalse(SHSocketManager.instance().isSocketConnect());
        other.close();
    }

    @Test
    public void serverDropThenReconnect() {
        Sh.splashToMain();
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        server.dropAllConnections();
        Sh.waitFor("link lost", () -> !SHSocketManager.instance().isSocketConnect());
        // After the drop the client comes back by itself: it is signed in again and a sticky
        // ReconnectEvent.SUCCESS is posted.
        Sh.waitFor("signed in again", Sh::signedIn);
        Sh.waitFor("reconnected", () -> EventBus.getDefault().getStickyEvent(ReconnectEvent.class) == ReconnectEvent.SUCCESS);
    }

    @Test
    public void loginWithoutAnswerTimesOut() {
        server.ignoreCommand(259);
        Sh.startService();
        LoginActivity login = AppHost.open(LoginActivity.class);
        AppHost.pump(100);
        ((EditText) login.findViewById(R.id.edt_login_phone)).setText(Sh.PHONE);
        ((EditText) login.findViewById(R.id.edt_login_psd)).setText(Sh.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // The connection is awaited so that the 9 seconds below are counted with the login request
        // under way.
        Sh.waitFor("connected", SHSocketManager.instance()::isSocketConnect);
        // idleFor moves the main looper clock 9 seconds ahead, running every delayed task due by
        // then, including the login timeout this test expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        waitForToast(R.string.login_error_unexpected);
        // The login screen stays open after the timeout.
        assertFalse(login.isFinishing());
    }
}
