/*
 * Serves the configuration shared by all hosts. Reads and updates each go to a host manager
 * obtained fresh from the injected factory on every call.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v3.AllHostsResource;

public class AllHostsResourceImpl implements AllHostsResource {

  protected final DAOFactory daoFactory;

  public AllHostsResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ApiConfigList readConfig(DataView view) {
    return daoFactory.newHostManager().getAllHostsConfig(view);
  }

  @Override
  public ApiConfigList updateConfig(String message, ApiConfigList config) {
    // The message is passed to the manager unchanged, together with the new settings.
    return daoFactory.newHostManager().updateAllHostsConfig(message, config);
  }
}
