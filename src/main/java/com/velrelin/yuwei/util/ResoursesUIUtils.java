/*
 * Maps login, socket and registration events to string resource IDs for user-facing messages, each
 * falling back to a default message for unlisted cases.
 */
package com.velrelin.yuwei.util;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.shservice.event.LoginEvent;
import com.velrelin.yuwei.shservice.event.SocketEvent;
import com.velrelin.yuwei.shservice.event.UserEvent;

public class ResoursesUIUtils {

    /**
     * Only LOGIN_AUTH_FAILED gets its own message; every other login event yields the
     * unexpected-error text.
     */
    public static int getLoginErrorTip(LoginEvent event){
        int resId = R.string.login_error_unexpected;
        switch (event) {
            case LOGIN_AUTH_FAILED:
                resId = R.string.login_error_general_failed;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Two socket failures get their own text; any other event keeps the generic unexpected login
     * error, since the switch has no default.
     */
    public static int getSocketErrorTip(SocketEvent e){
        int resId = R.string.login_error_unexpected;
        switch (e){
            case CONNECT_MSG_SERVER_FAILED:
                resId = R.string.connect_msg_server_failed;
                break;
            case REQ_MSG_SERVER_ADDRS_FAILED:
                resId = R.string.req_msg_server_addrs_failed;
                break;
        }
        return resId;
    }

    /**
     * Switches on the code from e.getEvent(), which covers progress and success as well as
     * failures, so REGISTER_OK returns a success message. Unlisted codes give the
     * server-connection failure text.
     */
    public static int getRegisterErrorTip(UserEvent e){
        int resId = R.string.server_connect_fail;
        switch (e.getEvent()){
            case REGISTER_ING:
                resId = R.string.register_connecting;
                break;
            case REGISTER_FAIL:
                resId = R.string.personal_register_fail;
                break;
            case REGISTER_OK:
                resId = R.string.personal_register_success;
                break;
            case REGISTER_HAS_REGISTER:
                resId = R.string.personal_account_has_register;
                break;
            case REGISTER_VERIFY_CODE_EXPIRED:
                resId = R.string.personal_verify_code_expired;
                break;
        }
        return resId;
    }
}
