/*
 * Entry point for version 1 of the API. Each getter builds a new sub-resource on every call and
 * hands it the DAO factory given at construction. The tools resource is the exception: it is built
 * with no arguments.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v1.ClouderaManagerResource;
import com.wellerix.api.v1.ClustersResource;
import com.wellerix.api.v1.CommandsResource;
import com.wellerix.api.v1.EventsResource;
import com.wellerix.api.v1.HostsResource;
import com.wellerix.api.v1.RootResourceV1;
import com.wellerix.api.v1.ToolsResource;
import com.wellerix.api.v1.UsersResource;

/**
 * Implementation of the root resource for API V1.
 */
public class RootResourceV1Impl implements RootResourceV1 {

  /**
   * Shared by every sub-resource created from this root, so they all reach data through the same
   * factory.
   */
  protected final DAOFactory daoFactory;

  public RootResourceV1Impl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ClouderaManagerResource getClouderaManagerResource() {
    return new ClouderaManagerResourceImpl(daoFactory);
  }

  @Override
  public ClustersResource getClustersResource() {
    return new ClustersResourceImpl(daoFactory);
  }

  @Override
  public CommandsResource getCommandsResource() {
    return new CommandsResourceImpl(daoFactory);
  }

  @Override
  public HostsResource getHostsResource() {
    return new HostsResourceImpl(daoFactory);
  }

  @Override
  public ToolsResource getToolsResource() {
    return new ToolsResourceImpl();
  }

  @Override
  public UsersResource getUsersResource() {
    return new UsersResourceImpl(daoFactory);
  }

  @Override
  public EventsResource getEventsResource() {
    return new EventsResourceImpl(daoFactory);
  }
}
