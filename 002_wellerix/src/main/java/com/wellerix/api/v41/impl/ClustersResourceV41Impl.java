/*
 * Adds tagging, TLS and Ozone S3 gateway operations to the v40 cluster resource and returns v41
 * services sub-resources. Tag reads and changes go to the tags DAO with the cluster name and the
 * CLUSTER entity type, TLS status and gateway info come from the cluster manager, and disabling
 * TLS is issued as a cluster command.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiOzoneS3GatewayInfo;
import com.wellerix.api.v40.impl.ClustersResourceV40Impl;
import com.wellerix.api.v41.ClustersResourceV41;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;

import java.util.List;

import javax.annotation.security.RolesAllowed;

/**
 * Implementation for ClusterResourceV41.
 */
public class ClustersResourceV41Impl extends ClustersResourceV40Impl
    implements ClustersResourceV41 {

  @SuppressWarnings("unused")
  protected ClustersResourceV41Impl() {
    super(null);
  }

  public ClustersResourceV41Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV41Impl getServicesResource(String clusterName) {
    // Each call builds a new services resource bound to the given cluster name.
    return new ServicesResourceV41Impl(daoFactory, clusterName);
  }

  @Override
  public List<ApiEntityTag> readTags(String clusterName, int offset, int limit) {
    // offset and limit pass through unchanged, so paging rules are those of the tags DAO.
    return daoFactory.newTagsManagerDao().readTags(clusterName, ApiEntityType.CLUSTER, offset, limit);
  }

  /**
   * Adding and deleting tags need AUTH_ADD_REMOVE_TAGS, whereas reading tags carries no role
   * annotation here.
   */
  @RolesAllowed({"AUTH_ADD_REMOVE_TAGS"})
  @Override
  public List<ApiEntityTag> deleteTags(String clusterName, List<ApiEntityTag> tags) {
    return daoFactory.newTagsManagerDao().deleteTags(clusterName, ApiEntityType.CLUSTER, tags);
  }

  @RolesAllowed({"AUTH_ADD_REMOVE_TAGS"})
  @Override
  public List<ApiEntityTag> addTags(String clusterName, List<ApiEntityTag> tags) {
    return daoFactory.newTagsManagerDao().addTags(clusterName, ApiEntityType.CLUSTER, tags);
  }

  @Override
  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public boolean isTlsEnabled(String clusterName) {
    return daoFactory.newClusterManager().isTlsEnabled(clusterName);
  }

  @Override
  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public ApiCommand disableTls(String clusterName) {
    // Unlike isTlsEnabled, this returns an ApiCommand for the issued DISABLE_TLS command rather
    // than a direct value.
    return daoFactory.newCommandManager()
            .issueClusterCommand(clusterName, CommandPurpose.DISABLE_TLS, BasicCmdArgs.of());
  }

  @Override
  @RolesAllowed({"ROLE_ADMIN"})
  public ApiOzoneS3GatewayInfo getOzoneS3GatewayInfo(String clusterName, String bucketName) {
    return daoFactory.newClusterManager().getOzoneS3GatewayInfo(clusterName, bucketName);
  }
}
