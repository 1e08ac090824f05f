/*
 * Registered as a 7.0.0 migration for the "ATLAS" service type. After the version change it points
 * the service's "ranger_service" connector at the cluster's "RANGER" service. After upgrade it
 * always asks for the "CreateHBaseTablesForAtlas" command. After start it adds
 * "CreateRangerAtlasPluginAuditDirCommand" only when that connector resolves to a service. Both
 * lookups go through the service handler registry held in sdp.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.upgrade.annotations.MigrationHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RegisteredVersion("7.0.0")
@MigrationHandler
public class Atlas70 extends AbstractUpgradeHandler {
  /**
   * Supplies the handler registry and the operations manager; it is read by both the
   * post-version-change step and the post-start command choice.
   */
  private ServiceDataProvider sdp;

  public Atlas70(ServiceDataProvider sdp) {
    super("ATLAS");
    this.sdp = sdp;
  }

  /**
   * Populate the new ranger_service connector as a post-migration step.
   */
  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService serviceAtlas) {
    List<DbService> rangerServices = em.findServicesInClusterByType(serviceAtlas.getCluster(), "RANGER");
    // With no "RANGER" service in the cluster the connector is left untouched and nothing is
    // written.
    if (CollectionUtils.isNotEmpty(rangerServices)) {
      // getOnlyElement throws if the cluster holds more than one "RANGER" service, so the
      // migration requires at most one.
      DbService serviceRanger = Iterators.getOnlyElement(rangerServices.iterator());
      ServiceHandler atlasSH = sdp.getServiceHandlerRegistry().get(serviceAtlas);
      ServiceConnectorParamSpec rangerServiceConnector = atlasSH.getConfigSpec().getParam(ParamSpecId.of("ranger_service"));
      // The Ranger service is the value and the Atlas service is the target. The role and
      // role-config-group slots are null, so the connector is set on the service itself.
      sdp.getOperationsManager().setConfig(em, rangerServiceConnector, serviceRanger, serviceAtlas, null, null, null, null);
    }

  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service, boolean isServiceUpgradeRolling) {
    // The command list is fixed and does not depend on the rolling flag or the service state.
    return ImmutableList.of("CreateHBaseTablesForAtlas");
  }

  @Override
  public List<String> getPostUpgradePostStartCommandNames(CmfEntityManager em, DbService service) {
    ParamSpecId<ServiceConnectorParamSpec> rangerServiceParamId = ParamSpecId.of("ranger_service");
    ServiceConnectorParamSpec rangerServiceParamSpec = sdp.getServiceHandlerRegistry().get(service).getConfigSpec().getParam(rangerServiceParamId);
    // Resolves the service the connector currently names. It is null when the connector was never
    // set, for example when convertPostVersionChange found no "RANGER" service.
    DbService ranger = DependencyUtils.getDependencyService(service, sdp.getServiceHandlerRegistry().get(service), sdp.getServiceHandlerRegistry(), rangerServiceParamSpec, em);
    if (ranger != null) {
      return ImmutableList.of("CreateRangerAtlasPluginAuditDirCommand");
    }
    // Without a connected service, no post-start command is requested.
    return ImmutableList.of();
  }

}
