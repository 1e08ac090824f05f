/*
 * Serves the list of auth role metadata by passing the view to a new auth role manager DAO from
 * the injected factory, which is the only state the class holds.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiAuthRoleMetadataList;
import com.wellerix.api.v30.AuthRoleMetadatasResourceV30;

/**
 * API for listing auth role metadata.
 */
public class AuthRoleMetadatasResourceV30Impl
  implements AuthRoleMetadatasResourceV30 {
  private final DAOFactory daoFactory;

  /**
   * Leaves daoFactory null; readAuthRolesMetadata dereferences it, so requests need the factory
   * constructor.
   */
  protected AuthRoleMetadatasResourceV30Impl() {
    daoFactory = null;
  }

  public AuthRoleMetadatasResourceV30Impl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ApiAuthRoleMetadataList readAuthRolesMetadata(DataView view) {
    return daoFactory.newAuthRoleManagerDao().listAuthRoleMetadata(view);
  }
}
