/*
 * Implements the user endpoints. Each method checks its arguments with Guava preconditions, asks
 * the injected DAO factory for a user manager on that call, and returns whatever the manager
 * returns. A failed check throws IllegalArgumentException with the given message before any
 * manager is requested.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.api.v1.UsersResource;
import com.google.common.base.Preconditions;

public class UsersResourceImpl implements UsersResource {

  /**
   * Set once in the constructor and shared by every request this instance serves.
   */
  protected final DAOFactory daoFactory;

  public UsersResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ApiUserList createUsers(ApiUserList users) {
    // The short-circuit order matters: a null list fails the check before getUsers() is touched.
    // An empty list is rejected as well.
    Preconditions.checkArgument(users != null && !users.getUsers().isEmpty(),
        "List of users to create must be provided.");
    return daoFactory.newUserManager().createUsers(users);
  }

  @Override
  public ApiUser deleteUser(String userName) {
    Preconditions.checkArgument(userName != null, "The user name must be specified");
    return daoFactory.newUserManager().deleteUser(userName);
  }

  @Override
  public ApiUserList readUsers(DataView view) {
    // A view left out by the caller arrives as null and falls back to DataView.SUMMARY.
    return daoFactory.newUserManager().listUsers(view == null ? DataView.SUMMARY : view);
  }

  @Override
  public ApiUser readUser(String userName) {
    Preconditions.checkArgument(userName != null, "The user name must be specified");
    return daoFactory.newUserManager().getUser(userName);
  }

  @Override
  public ApiUser updateUser(String userName, ApiUser user) {
    Preconditions.checkArgument(user != null, "User information must be provided.");
    // Only user is checked here. userName goes to the manager as given.
    return daoFactory.newUserManager().updateUser(userName, user);
  }
}
