/*
 * Handles create, read, update and delete of mappings from external users to roles, with each call
 * going to a new external user mapping DAO from the factory. Create, delete and update first call
 * checkForAdmins on that DAO, while the two read methods go straight to the lookup. No state is
 * kept besides the factory.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ExternalUserMappingManagerDao;
import com.wellerix.api.model.ApiExternalUserMapping;
import com.wellerix.api.model.ApiExternalUserMappingList;
import com.wellerix.api.v30.ExternalUserMappingsResourceV30;

/**
 * CRUD for the external users mapping to configured roles.
 */
public class ExternalUserMappingsResourceV30Impl
  implements ExternalUserMappingsResourceV30 {
  private final DAOFactory daoFactory;

  /**
   * Leaves daoFactory null; each endpoint dereferences it, so serving requests needs the factory
   * constructor.
   */
  protected ExternalUserMappingsResourceV30Impl() {
    this.daoFactory = null;
  }

  public ExternalUserMappingsResourceV30Impl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ApiExternalUserMappingList createExternalUserMappings(
    ApiExternalUserMappingList authRoles) {
    ExternalUserMappingManagerDao dao =
      daoFactory.newExternalUserMappingManagerDao();
    // The same DAO instance serves both the check and the creation that follows it.
    dao.checkForAdmins();
    return dao.createExternalUserMappings(authRoles);
  }

  @Override
  public ApiExternalUserMapping deleteExternalUserMapping(String uuid) {
    ExternalUserMappingManagerDao dao =
      daoFactory.newExternalUserMappingManagerDao();
    dao.checkForAdmins();
    return dao.deleteExternalUserMapping(uuid);
  }

  @Override
  public ApiExternalUserMapping readExternalUserMapping(String uuid) {
    // Reads skip the checkForAdmins step that the writing methods in this class perform.
    return
      daoFactory.newExternalUserMappingManagerDao().getExternalUserMapping(uuid);
  }

  @Override
  public ApiExternalUserMappingList readExternalUserMappings(DataView view) {
    return
      daoFactory.newExternalUserMappingManagerDao().listExternalUserMappings(
        view);
  }

  @Override
  public ApiExternalUserMapping updateExternalUserMapping(String uuid,
    ApiExternalUserMapping ext) {
    ExternalUserMappingManagerDao dao =
      daoFactory.newExternalUserMappingManagerDao();
    dao.checkForAdmins();
    return dao.updateExternalUserMapping(uuid, ext);
  }
}
