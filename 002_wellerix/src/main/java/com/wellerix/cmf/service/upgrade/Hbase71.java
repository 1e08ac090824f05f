/*
 * Sets dynamic jar loading to true at service level for HBase services during the 7.1.0 config
 * conversion, through the OperationsManager from the ServiceDataProvider.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;

@RegisteredVersion("7.1.0")
public class Hbase71 extends AbstractUpgradeHandler {

  private ServiceDataProvider sdp;

  public Hbase71(ServiceDataProvider sdp) {
    super("HBASE");
    this.sdp = sdp;
  }

  @Override
  public void convertConfigs(CmfEntityManager entityManager, DbService hbase) {
    OperationsManager em = sdp.getOperationsManager();
    // All scope arguments after the service are null, so the value is stored once for the whole
    // service.
    em.setConfig(entityManager, HbaseParams.HBASE_USE_DYNAMIC_JARS, Boolean.valueOf(true), hbase, null, null, null, null);
  }

}
