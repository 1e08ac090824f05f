package com.wellerix.server.web.common;

import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.enterprise.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that inspects, stores, and retrieves json string objects in an
 * instance of {@link com.wellerix.cmf.persist.DbUserSettingDao}.
 */
public class DbUserSettingDaoJsonHelper {

  private final static Logger LOG = LoggerFactory.getLogger(DbUserSettingDaoJsonHelper.class);

  private static <T> String toString(T obj) {
    try {
      if (null == obj) {
        return null;
      }
      return JsonUtil.valueAsString(obj);
    } catch (JsonUtil.JsonRuntimeException ex) {
      LOG.error("Unable to convert from an object to a json string.", ex);
      return null;
    }
  }

  private static <T> T fromString(Class<T> clazz, String s) {
    try {
      if (null == s) {
        return null;
      }
      return JsonUtil.valueFromString(clazz, s);
    } catch (JsonUtil.JsonRuntimeException ex) {
      LOG.error("Unable to convert from a json string to object.", ex);
      return null;
    }
  }

  /**
   * Deserializes the json string (if it exists) for setting `key` to obj using
   * the class specified by `clazz`.  If a string doesn't exist for `key` then
   * this method will return null.  If deserialization of `key`'s string value
   * fails (i.e. subclassing {@link com.wellerix.enterprise.JsonUtil.JsonRuntimeException})
   * then this method will return null.
   *
   * @param <T> The type we'd like to convert the setting to
   * @param userSetting The userSetting dao
   * @param clazz The class of T
   * @param key The setting to retrieve
   * @return An object of type T if successful, null otherwise.
   */
  public static <T> T get(DbUserSettingDao userSetting, Class<T> clazz, String key) {
    return fromString(clazz, userSetting.get(key));
  }

  /**
   * Serializes `obj` to a json string and stores it in `userSetting` under
   * `key`. If serialization of obj fails (i.e. subclassing {@link com.wellerix.enterprise.JsonUtil.JsonRuntimeException})
   * then this method will set a null value in the `userSetting` under
   * `key`.
   *
   * @param <T> The type we'd like to set
   * @param userSetting The userSetting dao
   * @param key The setting to persist
   * @param obj The object of type T to set
   */
  public static <T> void set(DbUserSettingDao userSetting, String key, T obj) {
    userSetting.set(key, toString(obj));
  }

}
