/*
 * Exposes HTTP endpoints under userSettings/ that read and write string key/value settings through
 * a DbUserSettingDao, which UserSettingTransactionManager hands to an anonymous callback. The read
 * endpoints get, getPrefix and getAll pass their callback to runInRollbackTransaction. The write
 * endpoints put, putAll, remove and clear pass theirs to runInTransaction. Every endpoint catches
 * RuntimeException and returns it inside a JsonResponse, so a failure reaches the client as a JSON
 * body and not as a thrown exception.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/*")
public class UserSettingsController extends WebController {
  /**
   * Spring injects this field. It is package-private so tests in this package can assign a manager
   * directly. If it is null, each handler's call on it throws NullPointerException, which the
   * handler's catch block turns into an error JsonResponse.
   */
  @VisibleForTesting
  @Autowired
  UserSettingTransactionManager txnManager;

  public UserSettingsController() {
  }

  @RequestMapping("userSettings/get")
  public @ResponseBody
  JsonResponse get(@RequestParam(value = "key", required = true) final String key) {
    // Request parameters are declared final so the anonymous callback can capture them.
    try {
      String result = txnManager.runInRollbackTransaction(true,
          new UserSettingTransactionManager.CallableWithDao<String>() {
            @Override
             public String call(DbUserSettingDao dao) {
              // The DAO's return value becomes the payload unchanged, including whatever it
              // returns for a key that is not stored.
              return dao.get(key);
            }
          });
      return new JsonResponse<String>("OK", result);
    } catch (RuntimeException e) {
      return new JsonResponse<String>(e);
    }
  }

  @RequestMapping("userSettings/getPrefix")
  public @ResponseBody
  JsonResponse getPrefix(@RequestParam(value = "prefix", required = true) final String prefix) {
    try {
      Map<String, String> result = txnManager.runInRollbackTransaction(true,
          new UserSettingTransactionManager.CallableWithDao<Map<String, String>>(){
            @Override
            public Map<String, String> call(DbUserSettingDao dao) {
              // Prefix matching is left entirely to the DAO. The resulting map is returned as the
              // payload under "OK".
              return dao.getAllWithPrefix(prefix);
            }
          });
      return new JsonResponse<Map<String,String>>("OK", result);
    } catch (RuntimeException e) {
      return new JsonResponse<Map<String,String>>(e);
    }
  }

  @RequestMapping("userSettings/getAll")
  public @ResponseBody
  JsonResponse getAll() {
    try {
      Map<String, String> result = txnManager.runInRollbackTransaction(true,
          new UserSettingTransactionManager.CallableWithDao<Map<String, String>>(){
            @Override
            public Map<String, String> call(DbUserSettingDao dao) {
              return dao.getAll();
            }
          });
      return new JsonResponse<Map<String,String>>("OK", result);
    } catch (RuntimeException e) {
      return new JsonResponse<Map<String,String>>(e);
    }
  }

  @RequestMapping("userSettings/put")
  public @ResponseBody
  JsonResponse put(@RequestParam(value = "key", required = true) final String key,
      @RequestParam(value = "value", required = true) final String value) {
    try {
      // Writes use runInTransaction rather than the rollback variant that the read endpoints use.
      String result = txnManager.runInTransaction(true,
          new UserSettingTransactionManager.CallableWithDao<String>() {
            @Override
             public String call(DbUserSettingDao dao) {
              // The payload is whatever dao.set returns for this key.
              return dao.set(key, value);
            }
          });
      JsonResponse resp = new JsonResponse<String>("OK", result);
      return resp;
    } catch (RuntimeException e) {
      return new JsonResponse<String>(e);
    }
  }

  @RequestMapping("userSettings/putAll")
  public @ResponseBody
  JsonResponse putAll(@RequestParam(value = "map", required = true) final String mapJson) {
    try {
      txnManager.runInTransaction(true, new UserSettingTransactionManager.CallableWithDao<Void>() {
            @Override
            public Void call(DbUserSettingDao dao) {
              // The JSON is parsed inside the callback, so parsing and every set call happen
              // within one runInTransaction call.
              Map<String, String> map = JsonUtil.jsonStringToMap(mapJson);
              // Entries are written one by one in the map's iteration order. For an empty map such
              // as "{}", no set is made, and the response is still "OK".
              for (Map.Entry<String, String> s : map.entrySet()) {
                dao.set(s.getKey(), s.getValue());
              }
              return null;
            }
          });
      // A successful bulk write carries no payload, only the "OK" status.
      return new JsonResponse<String>("OK");
    } catch (RuntimeException e) {
      return new JsonResponse<String>(e);
    }
  }

  @RequestMapping("userSettings/remove")
  public @ResponseBody
  JsonResponse remove(@RequestParam(value = "key", required = true) final String key) {
    try {
      String result = txnManager.runInTransaction(true,
          new UserSettingTransactionManager.CallableWithDao<String>() {
            @Override
             public String call(DbUserSettingDao dao) {
              // The payload is whatever dao.remove returns for the key.
              return dao.remove(key);
            }
          });
      return new JsonResponse<String>("OK", result);
    } catch (RuntimeException e) {
      return new JsonResponse<String>(e);
    }
  }

  @RequestMapping("userSettings/clear")
  public @ResponseBody
  JsonResponse clear() {
    try {
      txnManager.runInTransaction(true, new UserSettingTransactionManager.CallableWithDao<Void>() {
            @Override
            public Void call(DbUserSettingDao dao) {
              // Removes every setting the DAO can reach. The response carries only "OK".
              dao.removeAll();
              return null;
            }
          });
      return new JsonResponse<String>("OK");
    } catch (RuntimeException e) {
      return new JsonResponse<String>(e);
    }
  }

}
