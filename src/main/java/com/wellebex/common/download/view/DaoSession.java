/*
 * Holds one ThreadInfoDao bound to a DaoMaster's database, with its own identity scope of the
 * given type.
 */
package com.wellebex.common.download.view;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig threadInfoDaoConfig;

    private final ThreadInfoDao threadInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so this session's identity scope is not shared with other sessions.
        // If the map has no ThreadInfoDao entry, get returns null and clone throws a
        // NullPointerException.
        threadInfoDaoConfig = daoConfigMap.get(ThreadInfoDao.class).clone();
        threadInfoDaoConfig.initIdentityScope(type);

        threadInfoDao = new ThreadInfoDao(threadInfoDaoConfig, this);

        // Lets generic session calls such as insert or load find this DAO by entity class.
        registerDao(ThreadInfo.class, threadInfoDao);
    }

    public ThreadInfoDao getThreadInfoDao() {
        return threadInfoDao;
    }
}
