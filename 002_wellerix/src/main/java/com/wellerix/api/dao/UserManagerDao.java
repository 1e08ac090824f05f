/*
 * Declares user account and session operations in two parallel sets, one over ApiUser and
 * ApiUserList and one over ApiUser2 and ApiUser2List. Each set has create, delete, a separate
 * delete-for-deployment call, lookup by name, listing by DataView and update by name.
 */
package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.api.model.ApiUserSessionList;

public interface UserManagerDao {
  ApiUserList createUsers(ApiUserList users);
  ApiUser deleteUser(String userName);
  ApiUser deleteUserForDeployment(String userName);
  ApiUser getUser(String userName);
  ApiUserList listUsers(DataView view);
  ApiUser updateUser(String userName, ApiUser user);

  ApiUserSessionList getSessions();

  ApiUser2List createUsers2(ApiUser2List users);
  ApiUser2List createUsers2TrimNames(ApiUser2List users);
  ApiUser2 deleteUser2(String userName);
  ApiUser2 deleteUser2ForDeployment(String userName);
  ApiUser2 getUser2(String userName);
  ApiUser2List listUsers2(DataView view);
  ApiUser2 updateUser2(String userName, ApiUser2 user);

  /**
   * This takes only a user name and returns nothing, so callers get no result describing the
   * sessions affected.
   */
  void expireSessions(String userName);

}
