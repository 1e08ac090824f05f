/*
 * Adds session expiry for a named user on top of the version 30 user operations.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v30.impl.UsersResourceV30Impl;
import com.wellerix.api.v32.UsersResourceV32;

public class UsersResourceV32Impl extends UsersResourceV30Impl implements UsersResourceV32 {

  protected UsersResourceV32Impl() {
    super(null);
  }

  public UsersResourceV32Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public void expireSessions(String userName) {
    // The user name is forwarded unchanged to a new user manager.
    daoFactory.newUserManager().expireSessions(userName);
  }
}
