/*
 * Implements the core settings service, which allows one instance and reports UNKNOWN health. The
 * constructor wires up the gateway and storage-operations role handlers and a client-config
 * handler built on the gateway handler. It also adds the deploy-client-configs command, two config
 * update listeners and a DFS connector factory. It then calls initialize only when the flag asks
 * for it, after all of these are registered. Kerberos state is read from the service's secure
 * authentication setting; requiresCredentials depends on it. The inner connector describes a plain
 * file system that exposes only its default FS and its storage-operations role.
 */
package com.wellerix.cmf.service.core;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.SecureWebUIConfigUpdateListener;
import com.wellerix.cmf.service.config.SecurityConfigUpdateListener;
import com.wellerix.cmf.service.hdfs.AbstractDfsConnector;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DfsWebInterface;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.Authentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The core settings service manages the core-site.xml file.
 */
public class CoreSettingsServiceHandler extends AbstractServiceHandler  {

  /** The prefix of the alternatives name for the client configurations. */
  public static final String CONF_DIR_PREFIX = "hadoop-conf";

  public static final String SERVICE_TYPE = "CORE_SETTINGS";

  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.core.desc";

  @Override
  public int getMaxInstanceCount() {
    return 1;
  }

  @Override
  public Enums.ScmHealth getHealth(DbService service) {
    return Enums.ScmHealth.UNKNOWN;
  }

  public static enum RoleNames implements ConfigLocator.HasConfigLocator {

    STORAGEOPERATIONS,
    GATEWAY;

    @Override
    public ConfigLocator getConfigLocator() {
      // The locator is keyed by the service type and the constant's name, for example
      // CORE_SETTINGS with GATEWAY.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  /**
   * The registered factory goes through the two-argument constructor, so handlers it creates are
   * always initialized.
   */
  public static final ServiceType TYPE =
      new ServiceType(SERVICE_TYPE, null) {
    @Override
      public ServiceHandler createHandlerImpl(Release release,
          ServiceDataProvider sdp) {
      return new CoreSettingsServiceHandler(sdp, release);
    }
  };

  private final GatewayRoleHandler gatewayRoleHandler;
  private final StorageOperationsRoleHandler storageOperationsRoleHandler;
  private final ImmutableMap<String, RoleHandler> roleHandlers;
  private final ClientConfigHandler clientConfigHandler;

  public CoreSettingsServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion) {
    this(serviceProvider, serviceVersion, true);
  }

  /**
   * Passing false lets a caller build the handler without running initialize.
   */
  public CoreSettingsServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion, boolean initialize) {
    super(serviceProvider, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);

    gatewayRoleHandler = new GatewayRoleHandler(this, serviceProvider);
    storageOperationsRoleHandler =
        new StorageOperationsRoleHandler(this, serviceProvider);

    roleHandlers =
        HandlerUtil.makeRoleHandlerMap(Lists.<RoleHandler>newArrayList(gatewayRoleHandler,
            storageOperationsRoleHandler));

    addServiceCommands(new DeployServiceClientConfigsCommand(serviceProvider));
    // The gateway handler must already exist here, because the client-config handler keeps it as
    // its gateway role handler.
    clientConfigHandler =
        new CoreClientConfigHandler(this, serviceProvider, gatewayRoleHandler);
    // The listener is given the secure authentication param and the kerberos value, the same pair
    // isKerberized compares.
    addConfigUpdateListener(new SecurityConfigUpdateListener(serviceProvider,
        SERVICE_TYPE,
        SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.kerberos.name()));
    addConfigUpdateListener(new SecureWebUIConfigUpdateListener(
        serviceProvider));

    registerConnectorFactory(new AbstractServiceConnector.Factory<DfsConnector>(DfsConnector.TYPE) {
      @Override
      public DfsConnector create(DbService service) {
        // If this is a compute cluster and we can find a corresponding HDFS
        // cluster, create our connector from that cluster instead. Otherwise,
        // create our own stand-alone connector.
        if (service.getCluster().isCompute()) {
          // The first service of type HDFS among the data context's base services is used. If
          // there is none, or the cluster is not a compute cluster, the stand-alone
          // DfsConnectorImpl is built instead.
          DbService baseHdfs = service.getCluster()
              .getFromDataContext()
              .getBaseServices()
              .stream()
              .filter(s -> s.getServiceType().equals("HDFS"))
              .findFirst()
              .orElse(null);
          if (baseHdfs != null) {
            // The provider comes from the enclosing handler instance, not from the anonymous
            // factory.
            ServiceHandlerRegistry shr = CoreSettingsServiceHandler.this.getServiceDataProvider()
                .getServiceHandlerRegistry();
            return DependencyUtils.getDfsConnectorForService(baseHdfs, shr,
                CmfEntityManager.currentCmfEntityManager());
          }
        }
        return new DfsConnectorImpl(service, CoreSettingsServiceHandler.this);
      }
    });

    if (initialize) {
      initialize();
    }
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // The proposed specs are joined with the fixed service params; a spec in both appears once.
    return Sets.union(CoreSettingsParams.SERVICE_PARAMS, proposed);
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    return isKerberized(service);
  }

  private boolean isKerberized(DbService service) {
    try {
      // Calling equals on the constant makes a null extracted value yield false. A
      // ParamParseException is swallowed and also yields false.
      return Authentication.AUTHENTICATION_TYPES.kerberos.name()
          .equals(SecurityParams.SECURE_AUTHENTICATION.extractFromStringMap(service.getServiceConfigsMap(),
              service.getServiceVersion()));
    } catch (ParamParseException e) {
    }
    return false;
  }

  @Override
  public Map<ParamSpec, String> getConfigChangesForKerberos(DbService service) {
    // The same two settings are returned for any service: authentication set to kerberos and
    // authorization set to true.
    ImmutableMap.Builder<ParamSpec, String> builder = ImmutableMap.<ParamSpec, String>builder()
        .put(SecurityParams.SECURE_AUTHENTICATION, "kerberos")
        .put(SecurityParams.SECURE_AUTHORIZATION, "true");
    return builder.build();
  }

  private class DfsConnectorImpl extends AbstractDfsConnector {

    protected CoreSettingsServiceHandler handler;
    String defaultFs;

    public DfsConnectorImpl(DbService service,
        CoreSettingsServiceHandler coreSettingsServiceHandler) {
      super(service, coreSettingsServiceHandler);
      try {
        // A parse failure becomes an unchecked exception, so creating the connector fails at once.
        defaultFs = CoreSettingsParams.CORE_DEFAULT_FS.extract(service);
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The overrides below return fixed answers: no federation, HA, SSL, secure web UI or
     * nameservices, and no directory mapping.
     */
    @Override
    public String getFederatedClusterID() {
      return null;
    }

    @Override
    public String getDefaultFS() {
      // Empty string when no default FS is configured.
      if (defaultFs == null) {
        return "";
      }
      return defaultFs;
    }

    @Override
    public boolean isSslEnabled() {
      return false;
    }

    @Override
    public boolean isFederation() {
      return false;
    }

    @Override
    public boolean isHA() {
      return false;
    }

    @Override
    public Set<String> getNameservices() {
      return ImmutableSet.<String>of();
    }

    @Override
    public boolean isSecureWebUI() {
      return false;
    }

    @Override
    public String getHttpAuthSignatureSecret() {
      return null;
    }

    @Override
    public String getHttpAuthCookieDomain() {
      return null;
    }

    @Override
    public String getDirectoryLocation(String directory) {
      return null;
    }

    @Override
    @Nullable
    public String getNameserviceNameForDirectory(String directory) {
      return null;
    }

    @Override
    public boolean supportsShortCircuitRead() {
      return false;
    }

    @Override
    public List<String> getAllAvailableFs() {
      return ImmutableList.of();
    }

    @Override
    public List<DfsWebInterface> getAvailableWebInterfaces() {
      return ImmutableList.of();
    }

    @Override
    public DbRole getRoleForStorageOperations() {
      // Returns the first STORAGEOPERATIONS role from the service, or null when it has none.
      return getService().getRolesWithType(RoleNames.STORAGEOPERATIONS.name())
          .stream()
          .findFirst()
          .orElse(null);
    }

    @Override
    public Map<String, String> getEnvironmentForStorageOperations() {
      // No extra environment variables are supplied for storage operations.
      return Collections.emptyMap();
    }
  }
}
