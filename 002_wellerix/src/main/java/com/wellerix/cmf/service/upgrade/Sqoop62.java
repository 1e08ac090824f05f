/*
 * Upgrade step to 6.2.0 for SQOOP_CLIENT services that, after the version change, writes three
 * service-level configs: the Parquet and Avro logical type flags set to false and the Parquet job
 * configurator implementation set to kite. The ServiceDataProvider kept at construction supplies
 * both the handler registry, used to find the config spec that defines these parameters, and the
 * OperationsManager that performs the writes.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;

/**
 * {@link UpgradeHandler} for version 6.2 of the Sqoop client service.
 */
@RegisteredVersion("6.2.0")
class Sqoop62 extends AbstractUpgradeHandler {
  private final ServiceDataProvider sdp;

  Sqoop62(ServiceDataProvider sdp) {
    super("SQOOP_CLIENT");
    this.sdp = sdp;
  }

  /**
   * Disables the Parquet and Avro logical type parameters and sets the
   * Parquet job configurator implementation to kite.
   */
  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    ServiceHandler sqoopServiceHandler = sdp.getServiceHandlerRegistry().get(service);
    OperationsManager om = sdp.getOperationsManager();
    ConfigSpec cs = sqoopServiceHandler.getConfigSpec();
    // getParam is generic, so the declared type of each variable (BooleanParamSpec or
    // StringParamSpec) fixes the spec type, which matches the boolean and string values written
    // below.
    BooleanParamSpec parquetParamSpec = cs.getParam(FirstPartyCsdServiceTypes.SQOOP_PARQUET_LOGICAL_TYPE_ENABLE);
    BooleanParamSpec avroParamSpec = cs.getParam(FirstPartyCsdServiceTypes.SQOOP_AVRO_LOGICAL_TYPE_ENABLE);
    StringParamSpec parquetImplementationParamSpec =
        cs.getParam(
            FirstPartyCsdServiceTypes.SQOOP_PARQUETJOB_CONFIGURATOR_IMPLEMENTATION);
    // Each write passes the service and null for the last four arguments, and no write depends on
    // another's result.
    om.setConfig(em, parquetParamSpec, false, service, null, null, null, null);
    om.setConfig(em, avroParamSpec, false, service, null, null, null, null);
    om.setConfig(em, parquetImplementationParamSpec, "kite", service, null, null, null, null);
  }
}
