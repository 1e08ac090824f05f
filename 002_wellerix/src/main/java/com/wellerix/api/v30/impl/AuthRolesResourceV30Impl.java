/*
 * Exposes create, read, update and delete of auth roles plus their metadata listing, each call
 * forwarding to a new auth role manager DAO taken from the shared factory. Every endpoint except
 * the metadata one calls checkForAdmins on that same DAO before its main operation, and the
 * annotations open the endpoints to all callers. The DAO is not cached, so each request gets its
 * own instance.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.AuthRoleManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleMetadataList;
import com.wellerix.api.v30.AuthRoleMetadatasResourceV30;
import com.wellerix.api.v30.AuthRolesResourceV30;

import javax.annotation.security.PermitAll;

public class AuthRolesResourceV30Impl
  implements AuthRolesResourceV30, AuthRoleMetadatasResourceV30 {
  private final DAOFactory daoFactory;

  /**
   * Leaves daoFactory null; every endpoint dereferences it, so requests need an instance built
   * with the factory constructor.
   */
  protected AuthRolesResourceV30Impl() {
    daoFactory = null;
  }

  public AuthRolesResourceV30Impl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  @PermitAll // Source of authorization is in the AuthRoleDao
  public ApiAuthRoleList createAuthRoles(ApiAuthRoleList authRoles) {
    AuthRoleManagerDao dao = daoFactory.newAuthRoleManagerDao();
    dao.checkForAdmins();
    // The false flag goes to the DAO unchanged, and its meaning is decided there.
    return dao.createAuthRoles(authRoles, false);
  }

  @Override
  @PermitAll // Source of authorization is in the AuthRoleDao
  public ApiAuthRole deleteAuthRole(String uuid) {
    AuthRoleManagerDao dao = daoFactory.newAuthRoleManagerDao();
    dao.checkForAdmins();
    return dao.deleteAuthRole(uuid);
  }

  @Override
  @PermitAll // Source of authorization is in the impl
  public ApiAuthRole readAuthRole(String uuid) {
    AuthRoleManagerDao dao = daoFactory.newAuthRoleManagerDao();
    dao.checkForAdmins();
    return dao.getAuthRole(uuid);
  }

  @Override
  @PermitAll // Source of authorization is in the AuthRoleDao
  public ApiAuthRoleList readAuthRoles(DataView view) {
    AuthRoleManagerDao dao = daoFactory.newAuthRoleManagerDao();
    dao.checkForAdmins();
    return dao.listAuthRoles(view);
  }

  @Override
  @PermitAll // Source of authorization is in the AuthRoleDao
  public ApiAuthRole updateAuthRole(String uuid, ApiAuthRole aRole) {
    AuthRoleManagerDao dao = daoFactory.newAuthRoleManagerDao();
    dao.checkForAdmins();
    return dao.updateAuthRole(uuid, aRole);
  }

  @Override
  @PermitAll // Source of authorization is in the AuthRoleDao
  public ApiAuthRoleMetadataList readAuthRolesMetadata(DataView view) {
    // Unlike the other endpoints here, no checkForAdmins call precedes this listing.
    return daoFactory.newAuthRoleManagerDao().listAuthRoleMetadata(view);
  }
}
