/*
 * Adds role tagging to the v31 roles resource, passing the role name with the ROLE entity type to
 * the tags DAO for reads, additions and deletions.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.v31.impl.RolesResourceV31Impl;
import com.wellerix.api.v41.RolesResourceV41;

import java.util.List;

import javax.annotation.security.RolesAllowed;

/**
 * Implementation for RolesResourceV41
 */
public class RolesResourceV41Impl extends RolesResourceV31Impl
    implements RolesResourceV41 {

  @SuppressWarnings("unused")
  protected RolesResourceV41Impl() {
    super(null, null, null);
  }

  public RolesResourceV41Impl(DAOFactory daoFactory, String clusterName,
                              String serviceName) {
    // The cluster and service names go to the parent, but the tag methods below pass only the role
    // name to the DAO.
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public List<ApiEntityTag> readTags(String roleName, int offset, int limit) {
    return daoFactory.newTagsManagerDao().readTags(roleName, ApiEntityType.ROLE, offset, limit);
  }

  /**
   * Both tag changes require AUTH_ADD_REMOVE_TAGS; reads are not annotated here.
   */
  @RolesAllowed({"AUTH_ADD_REMOVE_TAGS"})
  @Override
  public List<ApiEntityTag> deleteTags(String roleName, List<ApiEntityTag> tags) {
    return daoFactory.newTagsManagerDao().deleteTags(roleName, ApiEntityType.ROLE, tags);
  }

  @RolesAllowed({"AUTH_ADD_REMOVE_TAGS"})
  @Override
  public List<ApiEntityTag> addTags(String roleName, List<ApiEntityTag> tags) {
    return daoFactory.newTagsManagerDao().addTags(roleName, ApiEntityType.ROLE, tags);
  }
}
