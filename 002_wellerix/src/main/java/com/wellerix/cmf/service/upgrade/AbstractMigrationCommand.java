/*
 * Base for service migration commands that need a service's stored configuration read through the
 * REST API instead of the entity model. getRawConfigValueProvider builds an ApiContext from the
 * service's cluster name and reads the service's raw configuration through that cluster's services
 * resource on the latest API root. It then wraps the resulting list, together with a release, in a
 * RawConfigValueProvider that answers lookups by name.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v30.impl.RootResourceV30Impl;
import com.wellerix.api.v30.impl.ServicesResourceV30Impl;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;

public abstract class AbstractMigrationCommand<A extends SvcCmdArgs> extends
    AbstractServiceCmdWorkCommand<A> {

  public AbstractMigrationCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * Binds a cluster name to a newly built latest API root, so each lookup resolves services within
   * that one cluster.
   */
  private static class ApiContext {
    private final String clusterName;
    private final RootResourceV30Impl root;

    private ApiContext(String clusterName) {
      ApiRootResourceImpl api = new ApiRootResourceImpl(
          ScmDAOFactory.getSingleton());
      this.clusterName = clusterName;
      this.root = api.getLatestRoot();
    }

    /**
     * Resolves the services resource on every call, so the context keeps no per-service state
     * between lookups.
     */
    public ApiServiceConfig getServiceConfigs(String serviceName) {
      ServicesResourceV30Impl servicesResource = root.getClustersResource()
          .getServicesResource(clusterName);
      return servicesResource.readServiceConfigRaw(serviceName);
    }

    public static ApiContext of(DbCluster cluster) {
      return new ApiContext(cluster.getName());
    }
  }

  /**
   * Answers config lookups from a list fetched once at construction. getEffectiveConfigs throws
   * UnsupportedOperationException, so callers may only use lookups by name and the release.
   */
  protected static class RawConfigValueProvider implements ConfigValueProvider {

    private final ApiConfigList configs;
    private final Release version;

    public RawConfigValueProvider(ApiConfigList configs, Release version) {
      this.configs = configs;
      this.version = version;
    }

    @Override
    public String getConfigValue(String name) {
      // Scans the whole list on each call and returns the value of the first config with that
      // name. A name absent from the list falls back to a placeholder ApiConfig built with a null
      // value.
      return configs.getConfigs().stream()
          .filter(config -> name.equals(config.getName())).findFirst()
          .orElse(new ApiConfig(name, null)).getValue();
    }

    @Override
    public Release getConfigRelease() {
      return version;
    }

    @Override
    public Collection<DbConfig> getEffectiveConfigs() {
      throw new UnsupportedOperationException();
    }

    private static RawConfigValueProvider forService(DbService service,
        Release version) {
      ApiContext context = ApiContext.of(service.getCluster());
      return new RawConfigValueProvider(
          context.getServiceConfigs(service.getName()), version);
    }
  }

  /**
   * Protected and visible for testing, so a test subclass can return its own provider instead of
   * reaching the REST API.
   */
  @VisibleForTesting
  protected ConfigValueProvider getRawConfigValueProvider(DbService service,
      Release version) {
    return RawConfigValueProvider.forService(service, version);
  }

}
