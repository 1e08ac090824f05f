/*
 * Extends ServicesResourceV18 with POST commands under /{serviceName}/commands. Each takes only
 * the service name from the path, reads no body and returns an ApiCommand.
 * ClustersResourceV30.getServicesResource hands requests here after it has consumed the
 * clusters/{clusterName}/services prefix.
 */
package com.wellerix.api.v30;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v18.ServicesResourceV18;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV30 extends ServicesResourceV18 {

  // For example, POST clusters/c1/services/s1/commands/installMrFrameworkJars calls this method
  // with serviceName s1.
  @POST
  @Path("/{serviceName}/commands/installMrFrameworkJars")
  ApiCommand installMrFrameworkJars(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/solrValidateMetadata")
  ApiCommand solrValidateMetadataCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/solrMigrateSentryPrivileges")
  ApiCommand solrMigrateSentryPrivilegesCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/solrReinitializeStateForUpgrade")
  ApiCommand solrReinitializeStateForUpgradeCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/solrBootstrapConfig")
  ApiCommand solrBootstrapConfigCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/solrBootstrapCollections")
  ApiCommand solrBootstrapCollectionsCommand(@PathParam("serviceName") String serviceName);

  // Routing follows @Path, not the Java name. ksMigrateToSentry and installMrFrameworkJars are
  // therefore reached the same way as the methods ending in Command.
  @POST
  @Path("/{serviceName}/commands/ksMigrateToSentry")
  ApiCommand ksMigrateToSentry(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/solrConfigBackup")
  ApiCommand solrConfigBackupCommand(@PathParam("serviceName") String serviceName);
}
