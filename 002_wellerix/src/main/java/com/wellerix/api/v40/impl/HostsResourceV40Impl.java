/*
 * Lists hosts through the host manager, either all of them or only those matching a configuration
 * name and value, shaped by the requested DataView and wrapped in an ApiHostList.
 */
package com.wellerix.api.v40.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.v31.impl.HostsResourceV31Impl;
import com.wellerix.api.v40.HostsResourceV40;

import java.util.List;

/**
 * Implementation for HostsResourceV40.
 */
public class HostsResourceV40Impl extends HostsResourceV31Impl implements HostsResourceV40 {

  @SuppressWarnings("unused")
  protected HostsResourceV40Impl() {
    super(null);
  }

  public HostsResourceV40Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiHostList readHosts(String configName, String configValue, DataView view) {
    List<ApiHost> allHosts;

    // Only configName decides the branch; a null configValue with a non-null name still goes to
    // the filtered query.
    if (configName == null) {
      allHosts = daoFactory.newHostManager().getAllHosts(view);
    } else {
      allHosts = daoFactory.newHostManager().getFilteredHosts(configName, configValue, view);
    }
    return new ApiHostList(allHosts);
  }
}
