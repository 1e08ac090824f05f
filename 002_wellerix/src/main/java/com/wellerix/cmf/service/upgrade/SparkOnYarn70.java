package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Iterators;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * {@link UpgradeHandler} for version 7.0 of the Spark On YARN service.
 */
@RegisteredVersion("7.0.0")
public class SparkOnYarn70 extends AbstractUpgradeHandler {

  private OperationsManager om;
  private ServiceDataProvider sdp;

  /**
   * The operations manager is taken once from the data provider and kept for later config writes.
   */
  public SparkOnYarn70(ServiceDataProvider sdp) {
    super("SPARK_ON_YARN");
    this.sdp = sdp;
    this.om = sdp.getOperationsManager();
  }

  // Enable spark lineage enabled and setting the atlas dependency
  // if Atlas already exists on the cluster. If not, user must ensure
  // enabling lineage and setting the dependency after adding Atlas
  // service
  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ServiceHandler sparkOnYarnServiceHandler = shr.get(service);
    Release version = getRegisteredVersion();
    // Lineage is wired up only when the cluster already has an Atlas service; with none, nothing
    // changes.
    List<DbService> services = em.findServicesInClusterByType(
        service.getCluster(),
        "ATLAS");
    if (CollectionUtils.isNotEmpty(services)) {
      // Throws if the cluster has more than one Atlas service, because it expects exactly one.
      DbService atlas = Iterators.getOnlyElement(services.iterator());

      BooleanParamSpec sparkLineageEnabledBooleanParamSpec = sparkOnYarnServiceHandler
          .getConfigSpec()
          .getParam(FirstPartyCsdServiceTypes.SPARK_ON_YARN_LINEAGE_ENABLED);
      // The lineage parameter may be missing from this config spec; in that case the flag is
      // skipped, but the dependency is still set.
      if (sparkLineageEnabledBooleanParamSpec != null) {
        om.setConfig(em, sparkLineageEnabledBooleanParamSpec,
            Boolean.TRUE, service, null, null,
            null, null);
      }
      Set<ServiceParamSpec> serviceParams = sparkOnYarnServiceHandler
          .getConfigSpec()
          .getServiceParams(version);
      // List of spec which takes dependencies of the cluster
      // e.g sdk_service, yarn_service
      for (ServiceParamSpec serviceParam : serviceParams) {
        // Points every service-dependency parameter that accepts the Atlas service type at the
        // Atlas service found above.
        if (serviceParam.getValidServiceTypes(shr, version,
            ConnectorContext.of(service)).contains(atlas.getServiceType())) {
          om.setConfig(em, serviceParam,
              atlas, service, null, null,
              null, null);
        }
      }
    }
  }
}
