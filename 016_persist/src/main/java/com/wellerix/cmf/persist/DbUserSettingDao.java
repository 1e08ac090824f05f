package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbGlobalSetting;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserSetting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * The settings of one user as a key-value store, read and written through the caller's
 * transaction. Without a user, the store is the global settings.
 */
public class DbUserSettingDao {
  private final CmfEntityManager cmfEM;
  private final DbUser user;

  public DbUserSettingDao(CmfEntityManager cmfEM, DbUser user) {
    this.cmfEM = Preconditions.checkNotNull(cmfEM);
    this.user = user;
  }

  /**
   * The value of the key, or null.
   */
  public String get(String key) {
    if (user == null) {
      DbGlobalSetting g = cmfEM.findGlobalSettingByKey(key);
      return g == null ? null : g.getValue();
    }
    DbUserSetting s = cmfEM.findUserSettingByKey(user, key);
    return s == null ? null : s.getValue();
  }

  /**
   * Sets the key; returns the value it had, or null.
   */
  public String set(String key, String value) {
    if (user == null) {
      DbGlobalSetting g = cmfEM.findGlobalSettingByKey(key);
      if (g == null) {
        cmfEM.getEntityManager().persist(new DbGlobalSetting(key, value));
        return null;
      }
      String old = g.getValue();
      g.setValue(value);
      return old;
    }
    DbUserSetting s = cmfEM.findUserSettingByKey(user, key);
    if (s == null) {
      s = new DbUserSetting(key, value);
      user.addUserSetting(s);
      cmfEM.getEntityManager().persist(s);
      return null;
    }
    String old = s.getValue();
    s.setValue(value);
    return old;
  }

  /**
   * Removes the key; returns the value it had, or null.
   */
  public String remove(String key) {
    if (user == null) {
      DbGlobalSetting g = cmfEM.findGlobalSettingByKey(key);
      if (g != null) {
        cmfEM.getEntityManager().remove(g);
      }
      return g == null ? null : g.getValue();
    }
    DbUserSetting s = cmfEM.findUserSettingByKey(user, key);
    if (s == null) {
      return null;
    }
    user.removeUserSetting(s);
    cmfEM.getEntityManager().remove(s);
    return s.getValue();
  }

  public void removeAll() {
    for (DbUserSetting s : ImmutableList.copyOf(user.getUserSettings())) {
      user.removeUserSetting(s);
      cmfEM.getEntityManager().remove(s);
    }
  }

  public Map<String, String> getAll() {
    return getAllWithPrefix("");
  }

  /**
   * The settings whose keys start with the prefix.
   */
  public Map<String, String> getAllWithPrefix(String prefix) {
    Map<String, String> ret = Maps.newHashMap();
    if (user == null) {
      for (DbGlobalSetting g : cmfEM.findGlobalSettingsByPrefix(prefix)) {
        ret.put(g.getAttr(), g.getValue());
      }
      return ret;
    }
    List<DbUserSetting> settings = cmfEM.findUserSettingsByPrefix(user, prefix);
    for (DbUserSetting s : settings) {
      ret.put(s.getAttr(), s.getValue());
    }
    return ret;
  }
}
