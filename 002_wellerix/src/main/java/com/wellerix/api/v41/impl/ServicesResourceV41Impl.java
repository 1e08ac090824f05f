/*
 * Serves service-level API calls for one cluster, with each method building a fresh manager or DAO
 * from the shared DAOFactory and scoping it by the cluster name fixed at construction. Tag calls
 * add the SERVICE entity type to the service name. Service creation checks the whole list before
 * anything is created. Command methods return whatever ApiCommand the manager issues.
 */
package com.wellerix.api.v41.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.internal.Internal;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiHBaseShellCommand;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v33.impl.ServicesResourceV33Impl;
import com.wellerix.api.v41.ServicesResourceV41;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.security.RolesAllowed;

public class ServicesResourceV41Impl extends ServicesResourceV33Impl implements ServicesResourceV41 {

  /**
   * Passes null for both the factory and the cluster name, so any method here that dereferences
   * daoFactory needs an instance built with the two-argument constructor.
   */
  protected ServicesResourceV41Impl() {
    this(null, null);
  }

  public ServicesResourceV41Impl(DAOFactory daoFactory,
                                 String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  public RolesResourceV41Impl getRolesResource(String serviceName) {
    // Builds a new roles resource on every call, carrying the same factory and cluster plus the
    // chosen service name.
    return new RolesResourceV41Impl(daoFactory, clusterName,
        serviceName);
  }

  @Override
  public List<ApiEntityTag> readTags(String serviceName, int offset, int limit) {
    // Offset and limit are forwarded unchanged here, with no cap on the page size.
    return daoFactory.newTagsManagerDao().readTags(serviceName,
        ApiEntityType.SERVICE, offset, limit);
  }

  @Override
  @RolesAllowed("AUTH_ADD_REMOVE_TAGS")
  public List<ApiEntityTag> deleteTags(String serviceName, List<ApiEntityTag> tags) {
    return daoFactory.newTagsManagerDao().deleteTags(serviceName,
        ApiEntityType.SERVICE, tags);
  }

  @Override
  @RolesAllowed("AUTH_ADD_REMOVE_TAGS")
  public List<ApiEntityTag> addTags(String serviceName, List<ApiEntityTag> tags) {
    return daoFactory.newTagsManagerDao().addTags(serviceName,
        ApiEntityType.SERVICE, tags);
  }

  @Override
  public ApiServiceList createServices(ApiServiceList services) {
    // The short-circuit keeps getServices from being called on a null list. A null or empty list
    // fails with IllegalArgumentException carrying this message.
    checkArgument(services != null && services.getServices().size() > 0, "Service list is required.");
    // Every entry is checked before the manager is reached, so one entry without a name or type
    // rejects the whole batch and nothing is created.
    for (ApiService service : services) {
      checkArgument(service != null, "Service information is required.");
      checkArgument(service.getName() != null, "Service name is required.");
      checkArgument(service.getType() != null, "Service type is required.");
    }
    return daoFactory.newServiceManager().createServicesCustomVersion(clusterName, services);
  }

  @Internal
  @Override
  public ApiCommand hbaseShellCommand(String serviceName,
                                      ApiHBaseShellCommand hBaseShellCommand) {
    // Only the payload of the request body is forwarded, so the body must be non-null.
    return daoFactory.newServiceManager().hbaseShellCommand(clusterName,
        serviceName, hBaseShellCommand.getPayload());
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand createHiveWarehouseExternalCommand(String serviceName, String directory) {
    // A null directory fails here with NullPointerException and this message, before any command
    // manager is created.
    checkNotNull(directory, "Directory is required.");
    List<String> args = ImmutableList.of(directory);
    // Issues the HIVE_CREATE_WAREHOUSE_EXTERNAL command with the directory as its single argument.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
            serviceName, CommandPurpose.HIVE_CREATE_WAREHOUSE_EXTERNAL, null,
            args);
  }
}
