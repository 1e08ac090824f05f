/*
 * Adds host tagging to the v40 hosts resource, routing reads, additions and deletions to the tags
 * DAO with the hostname as the entity name and HOST as the entity type.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.v40.impl.HostsResourceV40Impl;
import com.wellerix.api.v41.HostsResourceV41;

import java.util.List;

import javax.annotation.security.RolesAllowed;

/**
 * Implementation for Hosts resources
 */
public class HostsResourceV41Impl extends HostsResourceV40Impl
    implements HostsResourceV41 {

  @SuppressWarnings("unused")
  protected HostsResourceV41Impl() {
    super(null);
  }

  public HostsResourceV41Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public List<ApiEntityTag> readTags(String hostname, int offset, int limit) {
    // offset and limit are handed to the DAO unchanged; reading tags needs no tag role here,
    // unlike the two changing methods.
    return daoFactory.newTagsManagerDao().readTags(hostname, ApiEntityType.HOST, offset, limit);
  }

  /**
   * Deletion returns the DAO's list of tags, passed back to the caller as is.
   */
  @RolesAllowed({"AUTH_ADD_REMOVE_TAGS"})
  @Override
  public List<ApiEntityTag> deleteTags(String hostname, List<ApiEntityTag> tags) {
    return daoFactory.newTagsManagerDao().deleteTags(hostname, ApiEntityType.HOST, tags);
  }

  @RolesAllowed({"AUTH_ADD_REMOVE_TAGS"})
  @Override
  public List<ApiEntityTag> addTags(String hostname, List<ApiEntityTag> tags) {
    return daoFactory.newTagsManagerDao().addTags(hostname, ApiEntityType.HOST, tags);
  }
}
