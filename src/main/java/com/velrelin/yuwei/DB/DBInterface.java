package com.velrelin.yuwei.DB;

import android.content.Context;

import com.velrelin.yuwei.DB.dao.DaoMaster;
import com.velrelin.yuwei.DB.dao.DaoSession;
import com.velrelin.yuwei.DB.dao.UserDao;
import com.velrelin.yuwei.DB.entity.UserEntity;
import com.velrelin.yuwei.log.MyLog;

/**
 * The per-user database ("sh_<user id>.db"). It keeps the signed-in account so that the next
 * start can sign in locally before the message server answers.
 */
public class DBInterface {
    private static final String TAG = DBInterface.class.getSimpleName();
    private static DBInterface dbInterface = new DBInterface();

    private DaoMaster.DevOpenHelper openHelper;
    private DaoSession daoSession;
    private long loginUserId = 0;

    public static DBInterface instance() {
        return dbInterface;
    }

    /**
     * Opens the database of loginId, closing the one of another user. Ids below 1 open nothing.
     */
    public synchronized void initDbHelp(Context ctx, long loginId) {
        if (ctx == null || loginId <= 0) {
            MyLog.e(TAG, "initDbHelp: no database for loginId " + loginId);
            return;
        }
        if (openHelper != null && loginUserId == loginId) {
            return;
        }
        close();
        MyLog.d(TAG, "initDbHelp: open database of " + loginId);
        loginUserId = loginId;
        openHelper = new DaoMaster.DevOpenHelper(ctx.getApplicationContext(), "sh_" + loginId + ".db");
        daoSession = new DaoMaster(openHelper.getWritableDatabase()).newSession();
    }

    /**
     * The stored account with this user id, or null.
     */
    public synchronized UserEntity getByLoginId(long loginId) {
        if (daoSession == null) {
            return null;
        }
        return daoSession.getUserDao().queryBuilder().where(UserDao.Properties.PeerId.eq(loginId)).unique();
    }

    /**
     * Stores the account, replacing the row of the same user id.
     */
    public synchronized void insertOrUpdateUser(UserEntity entity) {
        if (daoSession == null || entity == null) {
            return;
        }
        UserEntity stored = getByLoginId(entity.getPeerId());
        entity.setId(stored == null ? null : stored.getId());
        daoSession.getUserDao().insertOrReplace(entity);
    }

    public synchronized void close() {
        if (openHelper != null) {
            openHelper.close();
        }
        openHelper = null;
        daoSession = null;
        loginUserId = 0;
    }
}
