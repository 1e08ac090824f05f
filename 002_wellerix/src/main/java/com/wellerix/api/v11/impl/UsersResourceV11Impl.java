/*
 * Extends the version-one users resource with a session listing, read on each call from a user
 * manager newly obtained from the DAO factory.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiUserSessionList;
import com.wellerix.api.v1.impl.UsersResourceImpl;
import com.wellerix.api.v11.UsersResourceV11;

public class UsersResourceV11Impl extends UsersResourceImpl implements UsersResourceV11 {

  protected UsersResourceV11Impl() {
    this(null);
  }

  public UsersResourceV11Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiUserSessionList getSessions() {
    return daoFactory.newUserManager().getSessions();
  }

}
