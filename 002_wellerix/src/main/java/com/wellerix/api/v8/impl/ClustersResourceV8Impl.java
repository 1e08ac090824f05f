/*
 * Version 8 cluster resource: it hands out version 8 services resources per cluster and adds a
 * host-inspection endpoint. That endpoint is mapped directly with JAX-RS annotations on the
 * method.
 */
package com.wellerix.api.v8.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v7.impl.ClustersResourceV7Impl;
import com.wellerix.api.v8.ClustersResourceV8;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.inspector.Inspection;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

public class ClustersResourceV8Impl extends ClustersResourceV7Impl
    implements ClustersResourceV8 {

  protected ClustersResourceV8Impl() {
    super(null);
  }

  public ClustersResourceV8Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV8Impl getServicesResource(String clusterName) {
    return new ServicesResourceV8Impl(daoFactory, clusterName);
  }

  @POST
  @Consumes
  @Path("/{clusterName}/commands/inspectHosts")
  public ApiCommand inspectHostsCommand(@PathParam("clusterName") String clusterName) {
    // The command is issued under the name "ClusterInspector" with a single argument: the name of
    // the DEFAULT constant of Inspection.Inspections.
    return daoFactory.newCommandManager().issueClusterCommand(clusterName, "ClusterInspector",
        BasicCmdArgs.of(Inspection.Inspections.DEFAULT.name()));
  }
}
