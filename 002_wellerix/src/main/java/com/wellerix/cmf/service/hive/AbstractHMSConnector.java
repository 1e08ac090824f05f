/*
 * Base for Hive metastore connectors that registers each instance under HMSConnector.TYPE for the
 * given service and handler.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.ServiceHandler;

public abstract class AbstractHMSConnector extends AbstractServiceConnector
    implements HMSConnector {

  protected AbstractHMSConnector(DbService service, ServiceHandler handler) {
    super(HMSConnector.TYPE, service, handler);
  }
}
