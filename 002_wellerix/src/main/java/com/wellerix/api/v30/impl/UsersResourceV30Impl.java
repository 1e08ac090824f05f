/*
 * Adds the User2-typed endpoints to the V11 users resource, each forwarding to a new user manager
 * from the inherited daoFactory. Argument checks run before the manager is reached, so a missing
 * user name or user body fails with IllegalArgumentException and the manager is never called.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.v11.impl.UsersResourceV11Impl;
import com.wellerix.api.v30.UsersResourceV30;
import com.google.common.base.Preconditions;

import javax.annotation.security.PermitAll;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * The V30 implementation of the UsersResource.
 *
 * @see UsersResourceV11Impl
 */
public class UsersResourceV30Impl extends UsersResourceV11Impl
  implements UsersResourceV30 {

  protected UsersResourceV30Impl() {
    super(null);
  }

  public UsersResourceV30Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * The authorizer bean's createUsers2 check decides access from the caller and the submitted list
   * before the body runs.
   */
  @Override
  @PreAuthorize("@authorizer.createUsers2(authentication, #users)")
  public ApiUser2List createUsers2(ApiUser2List users) {
    return daoFactory.newUserManager().createUsers2(users);
  }

  @Override
  @PermitAll
  public ApiUser2 deleteUser2(String userName) {
    // Only null is rejected; an empty name passes on to the manager.
    Preconditions.checkArgument(userName != null, "User name not provided.");
    return daoFactory.newUserManager().deleteUser2(userName);
  }

  @Override
  public ApiUser2 readUser2(String userName) {
    Preconditions.checkArgument(userName != null, "User name not provided.");
    return daoFactory.newUserManager().getUser2(userName);
  }

  @Override
  public ApiUser2List readUsers2(DataView view) {
    // There is no argument check here; view goes to the manager as given.
    return daoFactory.newUserManager().listUsers2(view);
  }

  @Override
  @PermitAll
  public ApiUser2 updateUser2(String userName, ApiUser2 user) {
    Preconditions.checkArgument(userName != null, "User name not provided.");
    Preconditions.checkArgument(user != null, "User information not provided.");
    return daoFactory.newUserManager().updateUser2(userName, user);
  }
}
