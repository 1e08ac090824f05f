/*
 * Client config handler for the data context connector service that builds nothing of its own.
 * Each operation calls getConfigHandlers to find the first base service of the cluster's data
 * context whose handler supports the HMS connector type, then delegates to that base service's
 * ClientConfigHandler. When no base service qualifies, availability is false, createClientConfig
 * and getClientConfigMetadata return null, and buildClientConfigFiles returns an empty map.
 * buildClientConfigFiles also hands the base handler the services in this cluster whose types
 * match the base service's compute-type dependencies. Configs are never downloadable.
 */
package com.wellerix.cmf.service.dataContextConnector;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.DataContextHelper;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.hive.HMSConnector;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.javatuples.Pair;

/**
 * Client config handler for the data context connector service.
 *
 * Delegates to the client config handler of the base service that supports the HMS connector.
 */
public class DataContextClientConfigHandler extends AbstractClientConfigHandler {

  /**
   * Package-private field set by the constructor; it supplies the service handler and the gateway
   * role handler.
   */
  DataContextConnectorServiceHandler sh;

  public DataContextClientConfigHandler(ServiceDataProvider sdp,
      DataContextConnectorServiceHandler sh) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isCreateClientConfigAvailable(CmfEntityManager em, DbService service) {
    // Availability depends only on whether some base service qualifies; the entity manager is not
    // consulted.
    Pair<ClientConfigHandler, DbService> cchs = getConfigHandlers(service);
    return cchs != null;
  }

  @Override
  public boolean isDownloadable(CmfEntityManager em, DbService service) {
    return false;
  }

  @Override
  public DbClientConfig createClientConfig(DbService service)
      throws ConfigGenException {
    Pair<ClientConfigHandler, DbService> cchs = getConfigHandlers(service);
    if (cchs == null) {
      return null;
    } else {
      // The base handler creates the config for the base service. setService then attaches it to
      // this connector service instead.
      DbClientConfig cc = cchs.getValue0().createClientConfig(cchs.getValue1());
      cc.setService(service);
      return cc;
    }
  }

  @Override
  public ClientConfigMetadata getClientConfigMetadata(DbService service,
      @Nullable DbRole role) {
    Pair<ClientConfigHandler, DbService> cchs = getConfigHandlers(service);
    if (cchs == null) {
      return null;
    } else {
      // Always passes a null role to the base handler, whatever role was requested.
      return cchs.getValue0().getClientConfigMetadata(cchs.getValue1(), null);
    }
  }

  // find the first base service whose service handler supports the HMS connector
  private Pair<ClientConfigHandler, DbService> getConfigHandlers(DbService service) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ConnectorContext context = ConnectorContext.of(service);
    // Only the first qualifying base service is used, so the order of getBaseServices decides the
    // result. The connector context is built from this connector service, not the base one, and
    // the local sh shadows the field.
    for (DbService baseService : service.getCluster().getFromDataContext().getBaseServices()) {
      ServiceHandler sh = shr.get(baseService);
      if (sh.supportsConnectorType(HMSConnector.TYPE, context)) {
        ClientConfigHandler ch = sh.getClientConfigHandler();
        return Pair.with(ch, baseService);
      }
    }
    return null;
  }

  @Override
  public Map<ConfigFile, ConfigFileGenerator> buildClientConfigFiles(
      ConfigEvaluationContext ctx) throws ConfigGenException {
    DbService service = ctx.getService();
    // get the client config handler for the base service
    Pair<ClientConfigHandler, DbService> cchs = getConfigHandlers(service);
    if (cchs == null) {
      return Maps.newHashMap();
    } else {
      // Takes the current entity manager, since this method receives none as a parameter.
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      // extract the base cluster's client config handler and base service
      ClientConfigHandler ch = cchs.getValue0();
      DbService base = cchs.getValue1();

      // compute deployment overlap services
      List<String> dependentTypes = DependencyUtils
          .getAllDependencies(base, shr, em, false)
          .getSatisfied()
          .stream()
          .filter(s -> DataContextHelper.isComputeServiceType(s))
          .map(s -> s.getServiceType())
          .collect(Collectors.toList());
      // Picks the services in this connector's cluster whose type is in that list, keyed by type.
      // Collectors.toMap throws IllegalStateException if two such services share a type.
      Map<String, DbService> overlapServices = em.findServicesInCluster(service.getCluster())
          .stream()
          .filter(s -> dependentTypes.contains(s.getServiceType()))
          .collect(Collectors.toMap(DbService::getServiceType, s -> s));

      // Get the base service's config, using a new evaluation context that carries
      // the overlap services of this service's cluster.
      Map<ConfigFile, ConfigFileGenerator> baseConfigs = ch.buildClientConfigFiles(
          ConfigEvaluationContext.ofCompute(
              ctx.getSdp(),
              base,
              null,
              null,
              overlapServices,
              ctx.getVisited(),
              null));
      return baseConfigs;
    }
  }

  @Override
  protected ServiceHandler getServiceHandler() {
    return sh;
  }

  /**
   * Delegates to the connector service handler rather than to any base service.
   */
  @Override
  public RoleHandler getGatewayRoleHandler() {
    return sh.getGatewayRoleHandler();
  }

}
