/*
 * Manages watched directories for a service name and, when given, a nameservice name. It passes
 * both stored names to a new watched-directory manager on every list, add and remove call.
 */
package com.wellerix.api.v14.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiWatchedDir;
import com.wellerix.api.model.ApiWatchedDirList;
import com.wellerix.api.v14.WatchedDirResource;

public class WatchedDirResourceImpl implements WatchedDirResource {

  protected final DAOFactory daoFactory;
  protected final String serviceName;
  protected final String nameservice;

  /**
   * This public no-arg constructor leaves every field null, so the three calls below would then
   * throw NullPointerException on the factory.
   */
  public WatchedDirResourceImpl() {
    this.daoFactory = null;
    this.serviceName = null;
    this.nameservice = null;
  }

  public WatchedDirResourceImpl(
      DAOFactory daoFactory, String serviceName, String nameservice) {
    this.daoFactory = daoFactory;
    this.serviceName = serviceName;
    this.nameservice = nameservice;
  }

  @Override
  public ApiWatchedDirList listWatchedDirectories() {
    return daoFactory.newWatchedDirManager().listWatchedDirectories(serviceName, nameservice);
  }

  @Override
  public ApiWatchedDir addWatchedDirectory(ApiWatchedDir dir) {
    return daoFactory.newWatchedDirManager().addWatchedDirectory(serviceName, nameservice, dir);
  }

  @Override
  public ApiWatchedDir removeWatchedDirectory(String path) {
    return daoFactory.newWatchedDirManager().removeWatchedDirectory(serviceName, nameservice, path);
  }

}
