/*
 * Holds one DAO per entity type, each bound to this session and to its own copy of the master's
 * config. The constructor clones each config, initialises an identity scope of the requested type
 * on the clone, builds the DAO on it and registers that DAO under its entity class, so the base
 * session's generic insert, load and query calls can find it. The getters return these same DAO
 * instances, and clear() empties their caches without touching the database.
 */
package com.elbetec.praxis_app.core.database;

import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.news.model.NewsItem;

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

    /**
     * Per-session clones; each carries the identity scope that clear() empties.
     */
    private final DaoConfig chatDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig settingDaoConfig;
    private final DaoConfig newsItemDaoConfig;
    private final DaoConfig cryptoKeyBundleDaoConfig;
    private final DaoConfig logbookDaoConfig;
    private final DaoConfig eventDaoConfig;

    /**
     * Built once in the constructor; the getters return these instances, so all callers of one
     * session share them and their caches.
     */
    private final ChatDao chatDao;
    private final MessageDao messageDao;
    private final SettingDao settingDao;
    private final NewsItemDao newsItemDao;
    private final CryptoKeyBundleDao cryptoKeyBundleDao;
    private final LogbookDao logbookDao;
    private final EventDao eventDao;

    /**
     * daoConfigMap needs an entry for each of the seven DAO classes, as DaoMaster registers them;
     * a missing one makes get return null and the clone call throw NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope keeps the scope on this session's copy, so two sessions
        // from the same master do not share cached entities.
        chatDaoConfig = daoConfigMap.get(ChatDao.class).clone();
        chatDaoConfig.initIdentityScope(type);
        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);
        settingDaoConfig = daoConfigMap.get(SettingDao.class).clone();
        settingDaoConfig.initIdentityScope(type);
        newsItemDaoConfig = daoConfigMap.get(NewsItemDao.class).clone();
        newsItemDaoConfig.initIdentityScope(type);
        cryptoKeyBundleDaoConfig = daoConfigMap.get(CryptoKeyBundleDao.class).clone();
        cryptoKeyBundleDaoConfig.initIdentityScope(type);
        logbookDaoConfig = daoConfigMap.get(LogbookDao.class).clone();
        logbookDaoConfig.initIdentityScope(type);
        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        // Each DAO gets its config only after that config has its identity scope, so the DAO
        // caches loaded entities from its first use.
        chatDao = new ChatDao(chatDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        settingDao = new SettingDao(settingDaoConfig, this);
        newsItemDao = new NewsItemDao(newsItemDaoConfig, this);
        cryptoKeyBundleDao = new CryptoKeyBundleDao(cryptoKeyBundleDaoConfig, this);
        logbookDao = new LogbookDao(logbookDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);

        // The map is keyed by entity class: a call such as load(Event.class, key) on the session
        // finds EventDao here, and an unregistered entity type cannot use those generic calls.
        registerDao(Chat.class, chatDao);
        registerDao(Message.class, messageDao);
        registerDao(Setting.class, settingDao);
        registerDao(NewsItem.class, newsItemDao);
        registerDao(CryptoKeyBundle.class, cryptoKeyBundleDao);
        registerDao(Logbook.class, logbookDao);
        registerDao(Event.class, eventDao);
    }

    /**
     * Only the in-memory caches are emptied; rows stay in the database and objects callers already
     * hold keep their fields. A later load of a formerly cached key reads the row again and
     * returns a new object.
     */
    public void clear() {
        chatDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        settingDaoConfig.clearIdentityScope();
        newsItemDaoConfig.clearIdentityScope();
        cryptoKeyBundleDaoConfig.clearIdentityScope();
        logbookDaoConfig.clearIdentityScope();
        eventDaoConfig.clearIdentityScope();
    }

    public ChatDao getChatDao() {
        return chatDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public SettingDao getSettingDao() {
        return settingDao;
    }

    public NewsItemDao getNewsItemDao() {
        return newsItemDao;
    }

    public CryptoKeyBundleDao getCryptoKeyBundleDao() {
        return cryptoKeyBundleDao;
    }

    public LogbookDao getLogbookDao() {
        return logbookDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }
}
