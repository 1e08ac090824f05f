package com.wellerix.server.web.common;

import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.enterprise.JsonUtil;

import java.util.List;

/**
 * This helper allows storage of a list of strings as json.
 */
public class DbUserSettingDaoListHelper {

  /**
   * Deserializes the json string (if it exists) for setting `key` into
   * a list of strings.
   *
   * @param userSetting The dao for user settings
   * @param key The setting to retrieve
   * @return A list of strings.
   */
  public static List<String> get(DbUserSettingDao userSetting, String key) {
    return JsonUtil.safeListFromString(userSetting.get(key));
  }

  /**
   * Serializes the list of strings into an encoded json string and stores it
   * under `key` in the user settings.
   *
   * @param userSetting The dao for user settings.
   * @param key The key to store the value.
   * @param list The list of values to persist
   */
  public static void set(DbUserSettingDao userSetting, String key,
      List<String> list) {
    userSetting.set(key, JsonUtil.safeStringFromList(list));
  }
}
