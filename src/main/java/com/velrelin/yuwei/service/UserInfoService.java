/*
 * Stores and checks user accounts through UserInfoDao, first running eccrypt on the UserInfo so
 * the DAO gets the transformed username and password.
 */
package com.velrelin.yuwei.service;

import android.content.Context;

import com.velrelin.yuwei.dao.UserInfoDao;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.UserInfo;

public class UserInfoService {
	static final String TAG = "UserInfoService";

	private UserInfoDao userInfoDao;

	public UserInfoService(Context context) {
		userInfoDao = new UserInfoDao(context);
	}

	public boolean save(UserInfo userInfo) {
		boolean result = false;
		try {
			userInfo.eccrypt();
		}catch (Exception e){
			return false;
		}
		// Saves only when the username is not already stored; the DAO is closed only on this path.
		if (!userInfoDao.checkUsername(userInfo.username)) {
			result =  userInfoDao.saveInfo(userInfo);
			close();
		}
		return result;
	}
	
	public boolean login(UserInfo userInfo) {
		boolean result = false;
		MyLog.v(TAG, "eccrypt before >> " +userInfo.username);
		try {
			userInfo.eccrypt();
		}catch (Exception e){
			return false;
		}
		MyLog.v(TAG, "eccrypt after >> " + userInfo.username);
		// Compares the transformed credentials and closes the DAO before returning.
		result =  userInfoDao.isHasInfo(userInfo.username, userInfo.password);
		close();
		return result;
	}

	private void close() {
		userInfoDao.closeDb();
	}

}
