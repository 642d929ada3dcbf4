package com.velrelin.yuwei.model;

import com.velrelin.yuwei.util.EncryptUtils;

/**
 * A row of the local user_info table.
 */
public class UserInfo {

    public String username;
    public String password;

    /**
     * Replaces the plain password with its MD5 digest, as the table stores it.
     */
    public void eccrypt() throws Exception {
        password = EncryptUtils.eccryptMD5(password);
    }

    @Override
    public String toString() {
        return "UserInfo[" + username + "]";
    }
}
