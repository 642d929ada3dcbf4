/*
 * Builds a greenDAO session that owns a user DAO and a session DAO. Each DAO gets its own copy of
 * the shared configuration and an identity scope of the requested type. Callers reach the DAOs
 * through the getters.
 */
package com.velrelin.yuwei.DB.dao;

import android.database.sqlite.SQLiteDatabase;

import com.velrelin.yuwei.DB.entity.SessionEntity;
import com.velrelin.yuwei.DB.entity.UserEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userDaoConfig;
    private final DaoConfig sessionDaoConfig;
    private final UserDao userDao;
    private final SessionDao sessionDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps this session's identity scope apart from the config in the shared map.
        // The map must hold entries for both UserDao and SessionDao, otherwise get returns null
        // and construction fails.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        sessionDaoConfig = daoConfigMap.get(SessionDao.class).clone();
        sessionDaoConfig.initIdentityScope(type);

        userDao = new UserDao(userDaoConfig, this);
        sessionDao = new SessionDao(sessionDaoConfig, this);

        // Registering by entity class lets the base session's generic methods find the right DAO
        // for a UserEntity or a SessionEntity.
        registerDao(UserEntity.class, userDao);
        registerDao(SessionEntity.class, sessionDao);
    }
    
    /**
     * Empties only the in-memory identity caches of both DAOs. Rows in the database stay, and
     * later loads read them again.
     */
    public void clear() {
        userDaoConfig.getIdentityScope().clear();
        sessionDaoConfig.getIdentityScope().clear();
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

}
