/*
 * Extends the v11 nameservices resource so that a watched-directory sub-resource can be opened for
 * a named nameservice of the service held by the superclass.
 */
package com.wellerix.api.v14.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v11.impl.NameservicesResourceV11Impl;
import com.wellerix.api.v14.NameservicesResourceV14;

public class NameservicesResourceV14Impl extends NameservicesResourceV11Impl
  implements NameservicesResourceV14
{
  protected NameservicesResourceV14Impl()
  {
    super(null, null, null);
  }

  public NameservicesResourceV14Impl(DAOFactory daoFactory,
    String clusterName, String serviceName)
  {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public WatchedDirResourceImpl getWatchedDirResource(String name) {
    // The cluster name is not passed on; the watched-directory calls are keyed by service and
    // nameservice only.
    return new WatchedDirResourceImpl(daoFactory, serviceName, name);
  }
}
