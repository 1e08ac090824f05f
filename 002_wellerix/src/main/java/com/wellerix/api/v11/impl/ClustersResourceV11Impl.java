/*
 * Version 11 clusters resource. It returns version 11 services subresources for a cluster and
 * issues the ConfigureForKerberos cluster command, copying into the command's argument object only
 * the optional port values the caller supplied.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigureForKerberosArguments;
import com.wellerix.api.v10.impl.ClustersResourceV10Impl;
import com.wellerix.api.v11.ClustersResourceV11;
import com.wellerix.cmf.cluster.ConfigureForKerberosCmdArgs;

/**
 * Implementation of the v11 Clusters API.
 */
public class ClustersResourceV11Impl extends ClustersResourceV10Impl implements ClustersResourceV11 {
  /**
   * To satisfy CXF's stiffness
   */
  @SuppressWarnings("unused")
  protected ClustersResourceV11Impl() {
    this(null);
  }

  public ClustersResourceV11Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV11Impl getServicesResource(String clusterName) {
    return new ServicesResourceV11Impl(daoFactory, clusterName);
  }

  @Override
  public ApiCommand configureForKerberos(String clusterName, ApiConfigureForKerberosArguments args) {
    // Fields left unset keep whatever defaults ConfigureForKerberosCmdArgs holds. A null port in
    // the request leaves that default in place rather than clearing it.
    ConfigureForKerberosCmdArgs cmdArgs = new ConfigureForKerberosCmdArgs();
    if (args.getDatanodeTransceiverPort() != null) {
      cmdArgs.setDatanodeTransceiverPort(args.getDatanodeTransceiverPort());
    }
    if (args.getDatanodeWebPort() != null) {
      cmdArgs.setDatanodeWebPort(args.getDatanodeWebPort());
    }
    // The command is chosen by its string name and run against the cluster given in the path.
    return daoFactory.newCommandManager().issueClusterCommand(clusterName, "ConfigureForKerberos", cmdArgs);
  }
}
