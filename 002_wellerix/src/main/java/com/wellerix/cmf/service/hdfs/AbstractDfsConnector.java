/*
 * Base for DFS connectors that registers each under the DfsConnector type and reports
 * HA-or-federation when either isFederation or isHA returns true.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.ServiceHandler;

public abstract class AbstractDfsConnector
    extends AbstractServiceConnector
    implements DfsConnector
{
  public AbstractDfsConnector(DbService service,
                              ServiceHandler handler)
  {
    super(DfsConnector.TYPE, service, handler);
  }

  @Override
  public boolean isHAOrFederation() {
    return isFederation() || isHA();
  }
}
