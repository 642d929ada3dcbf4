/*
 * Singleton over the preferences file login.ini. init() must run with a Context before any other
 * call, because sharedPreferences stays null until then. setLoginInfo writes all three values in
 * one edit, and getLoginIdentity reads them back as one SpLoginIdentity.
 */
package com.velrelin.yuwei.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The last signed-in account: name, plain password (empty after logout) and user id.
 */
public class LoginSp {

    private static final String FILE_NAME = "login.ini";
    private static final String KEY_LOGIN_NAME = "loginName";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_LOGIN_ID = "loginId";

    private static LoginSp loginSp = new LoginSp();

    private SharedPreferences sharedPreferences;

    public static LoginSp instance() {
        return loginSp;
    }

    public void init(Context ctx) {
        sharedPreferences = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void setLoginInfo(String loginName, String pwd, long loginId) {
        // commit() writes synchronously and returns after the file is saved, so a read right after
        // it sees the new values.
        sharedPreferences.edit()
                .putString(KEY_LOGIN_NAME, loginName)
                .putString(KEY_PWD, pwd)
                .putLong(KEY_LOGIN_ID, loginId)
                .commit();
    }

    /**
     * Null when no account was ever saved.
     */
    public SpLoginIdentity getLoginIdentity() {
        String loginName = sharedPreferences.getString(KEY_LOGIN_NAME, null);
        // A missing or empty name counts as no account, even if a password or id is still stored.
        if (TextUtils.isEmpty(loginName)) {
            return null;
        }
        // A missing id reads as -1, which is below any id that DBInterface.initDbHelp accepts.
        return new SpLoginIdentity(loginName, sharedPreferences.getString(KEY_PWD, null),
                sharedPreferences.getLong(KEY_LOGIN_ID, -1));
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the LoginSp singleton.
     */
    public class SpLoginIdentity {
        private final String loginName;
        private final String pwd;
        private final long loginId;

        public SpLoginIdentity(String loginName, String pwd, long loginId) {
            this.loginName = loginName;
            this.pwd = pwd;
            this.loginId = loginId;
        }

        public String getLoginName() {
            return loginName;
        }

        public String getPwd() {
            return pwd;
        }

        public long getLoginId() {
            return loginId;
        }
    }
}
