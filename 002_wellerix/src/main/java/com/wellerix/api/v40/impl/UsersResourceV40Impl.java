/*
 * Overrides bulk user creation so that createUsers2TrimNames on the user manager handles the list,
 * once the authorizer bean approves the caller.
 */
package com.wellerix.api.v40.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.v32.impl.UsersResourceV32Impl;
import com.wellerix.api.v40.UsersResourceV40;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Implementation for V40 UsersResource
 */
public class UsersResourceV40Impl extends UsersResourceV32Impl
    implements UsersResourceV40 {

  @SuppressWarnings("unused")
  protected UsersResourceV40Impl() {
    super(null);
  }

  public UsersResourceV40Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }


  /**
   * The expression passes the users argument itself, so the authorization decision can depend on
   * the request content.
   */
  @Override
  @PreAuthorize("@authorizer.createUsers2(authentication, #users)")
  public ApiUser2List createUsers2(ApiUser2List users) {
    return daoFactory.newUserManager().createUsers2TrimNames(users);
  }

}
