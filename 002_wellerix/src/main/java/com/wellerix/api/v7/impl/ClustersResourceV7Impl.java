/*
 * Version 7 cluster resource that turns requests into work for the DAO layer. Service lookups get
 * a version 7 services resource bound to the given cluster name. Client-config deployment and
 * first run become commands from the command manager, and the client-config archive is wrapped for
 * download. Each call obtains its manager from the factory at call time rather than keeping one.
 */
package com.wellerix.api.v7.impl;

import com.wellerix.api.DownloadableClientConfig;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v7.ClustersResourceV7;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.activation.DataSource;

import org.apache.cxf.jaxrs.ext.multipart.InputStreamDataSource;

public class ClustersResourceV7Impl extends ClustersResourceV6Impl
    implements ClustersResourceV7 {

  protected ClustersResourceV7Impl() {
    super(null);
  }

  public ClustersResourceV7Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV7Impl getServicesResource(String clusterName) {
    return new ServicesResourceV7Impl(daoFactory, clusterName);
  }

  @Override
  public ApiCommand deployClusterClientConfig(String clusterName, ApiHostRefList hostsToDeploy) {
    // Only the host ids are collected, in the order the list yields them. An empty host list gives
    // an empty id list, which is still sent with the command.
    List<String> hostIds = Lists.newArrayList();
    for (ApiHostRef hostRef : hostsToDeploy) {
      hostIds.add(hostRef.getHostId());
    }
    return daoFactory.newCommandManager().issueClusterCommand(clusterName,
        CommandPurpose.DEPLOY_CLUSTER_CLIENT_CONFIG, BasicCmdArgs.of(hostIds));
  }

  @Override
  public DataSource getClientConfig(String clusterName) {
    // A null cluster name fails here with IllegalArgumentException, before the cluster manager is
    // asked for anything.
    Preconditions.checkArgument(clusterName != null);
    DownloadableClientConfig cc = daoFactory.newClusterManager()
        .getClientConfig(clusterName);
    // The archive bytes are served from memory, tagged with the MIME type and file name that the
    // cluster manager reported.
    return new InputStreamDataSource(new ByteArrayInputStream(cc.getArchive()),
        cc.getMimeType(), cc.getFilename());
  }

  /** {@inheritDoc} */
  public ApiCommand firstRun(String name) {
    return daoFactory.newCommandManager().issueFirstRunCommand(name);
  }
}
