/*
 * Turns the "provides" sections and dependency extensions of a CSD service descriptor into runtime
 * pieces. These are connector factories for Ranger, Atlas, a DFS, a KMS and YARN auxiliary
 * services, and, when a DFS is provided, HDFS client parameters, a gateway role handler, a
 * client-config handler and extra service commands. Each public method reads the descriptor on its
 * own and returns an immutable collection, or null where nothing applies. The connector factories
 * capture the service handler and the descriptor section, then build a fresh connector for each
 * DbService passed to create. Connectors resolve their templated URLs at call time through the
 * shared StringInterpolator and a CsdVariableProvider built from the service or role.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.YarnAuxServiceConnector;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.AbstractDfsConnector;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DfsWebInterface;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.HdfsClientConfigHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.kms.KmsConnector;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.ProvidesConnectorHelper;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.AbstractRoleDescriptor;
import com.wellerix.csd.descriptors.LegacyProvidesDfs;
import com.wellerix.csd.descriptors.LegacyProvidesKms;
import com.wellerix.csd.descriptors.ProvidesAtlas;
import com.wellerix.csd.descriptors.ProvidesRanger;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.RollingRestartDescriptor;
import com.wellerix.csd.descriptors.RollingRestartNonWorkerStepDescriptor;
import com.wellerix.csd.descriptors.RollingRestartWorkerStepDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.TopologyDescriptor;
import com.wellerix.csd.descriptors.components.ParameterFactory;
import com.wellerix.csd.descriptors.dependencyExtension.ClassAndConfigsExtension;
import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds connectors, parameters, handlers and commands for what a CSD provides.
 */
@Component
public class ProvidesFactory {
  /**
   * Known dependency-extension ids, each paired with a maximum count. YARN_AUX_SERVICE is bounded
   * only by Integer.MAX_VALUE and every other id allows one. Ids are compared by exact string
   * equality against DependencyExtension.getExtensionId().
   */
  public enum ExtensionIds {
    NAVIGATOR_LINEAGE("navigator_lineage_client", 1),
    YARN_AUX_SERVICE("yarnAuxService", Integer.MAX_VALUE),
    CLUSTER_INFO("cluster_info", 1),
    RANGER_PLUGIN("ranger_plugin", 1),
    KAFKA_DEPENDENCY("kafka_dependency", 1),
    ATLAS_DEPENDENCY("atlas_dependency", 1);

    private final String id;
    private final int max;

    ExtensionIds(String id, int max) {
      this.id = id;
      this.max = max;
    }

    public String getId() {
      return id;
    }

    public int getMax() {
      return max;
    }
  }

  /**
   * Looked up through I18n when a KMS URL has to be built from several roles but ZooKeeper-based
   * load balancing is unavailable; public so tests can match the localized message.
   */
  @VisibleForTesting
  public static final String PROVIDES_KMS_MISSING_LOAD_BALANCER_MESSAGE_KEY =
      "message.csd.providesKms.mustSpecifyLoadBalancer";
  /**
   * Removed from the HDFS client-config parameters that getServiceParams exposes for a
   * DFS-providing service.
   */
  private static final ImmutableSet<ParamSpec<?>> PROVIDES_DFS_BLACKLIST =
      ImmutableSet.<ParamSpec<?>>builder()
      .add(SecurityParams.SECURE_AUTHENTICATION)
      .build();
  /**
   * Added for a DFS-providing service whether or not these specs are flagged as client configs.
   */
  private static final ImmutableSet<ParamSpec<?>> PROVIDES_DFS_WHITELIST =
      ImmutableSet.<ParamSpec<?>>builder()
      .add(HdfsParams.HDFS_CLIENT_CONFIG_SAFETY_VALVE)
      .add(CoreSettingsParams.CORE_SITE_SAFETY_VALVE)
      .build();
  /**
   * Builds the "host" variable for KMS URL templates; for example, hosts "b" and "a" become "a;b"
   * after sorting.
   */
  private static final Joiner SEMICOLON_JOINER = Joiner.on(';');
  private final ServiceDataProvider sdp;
  private final StringInterpolator stringInterpolator;
  private final ParameterFactory parameterFactory;
  private final ConfigGeneratorFactory genFactory;

   @Autowired
  public ProvidesFactory(ServiceDataProvider sdp, StringInterpolator stringInterpolator,
      ParameterFactory parameterFactory, ConfigGeneratorFactory genFactory) {
    this.sdp = sdp;
    this.stringInterpolator = stringInterpolator;
    this.parameterFactory = parameterFactory;
    this.genFactory = genFactory;
  }

  /**
   * When the descriptor provides a DFS, keeps each HDFS service parameter that is a client config
   * and not blacklisted, then adds the whitelist. Duplicates collapse because the builder is a
   * set; a descriptor without a DFS yields an empty set.
   */
  public Iterable<? extends ParamSpec<?>> getServiceParams(ServiceDescriptor descriptor) {
    ImmutableSet.Builder<ParamSpec<?>> builder = ImmutableSet.builder();
    if (ProvidesConnectorHelper.getProvidesDfs(descriptor) != null) {
      for (ParamSpec<?> ps : HdfsParams.SERVICE_PARAMS) {
        if (ps.isClientConfig() && !PROVIDES_DFS_BLACKLIST.contains(ps)) {
          builder.add(ps);
        }
      }
      builder.addAll(PROVIDES_DFS_WHITELIST);
    }
    return builder.build();
  }

  /**
   * The anonymous factory keeps sh and providesDfs and takes sdp and stringInterpolator from this
   * instance, so every create call builds a new DfsConnectorImpl bound to the given service.
   */
  private AbstractServiceConnector.Factory<DfsConnector> createDfsConnectorFactory(final ServiceHandler sh,
      final LegacyProvidesDfs providesDfs) {
    return new AbstractServiceConnector.Factory<DfsConnector>(DfsConnector.TYPE) {
      @Override
      public DfsConnector create(DbService service) {
        return new DfsConnectorImpl(sdp, service, sh, providesDfs, stringInterpolator);
      }
    };
  }

  /**
   * Same pattern as the DFS factory, but keyed by KmsConnector.CONNECTOR_TYPE and building a
   * KmsConnectorImpl per service.
   */
  private AbstractServiceConnector.Factory<KmsConnector> createKmsConnectorFactory(final ServiceHandler sh,
      final LegacyProvidesKms providesKms) {
    return new AbstractServiceConnector.Factory<KmsConnector>(KmsConnector.CONNECTOR_TYPE) {
      @Override
      public KmsConnector create(DbService service) {
        return new KmsConnectorImpl(sdp, service, sh, providesKms, stringInterpolator);
      }
    };
  }
  /**
   * Same pattern, keyed by RangerConnector.TYPE and building a RangerConnectorImpl per service.
   */
  private AbstractServiceConnector.Factory<RangerConnector> createRangerConnectorFactory(final ServiceHandler sh,
                                                                final ProvidesRanger providesRanger) {
    return new AbstractServiceConnector.Factory<RangerConnector>(RangerConnector.TYPE) {
      @Override
      public RangerConnector create(DbService service) {
        return new RangerConnectorImpl(sdp, service, sh, providesRanger, stringInterpolator);
      }
    };
  }

  /**
   * Same pattern, keyed by AtlasConnector.TYPE and building an AtlasConnectorImpl per service.
   */
  private AbstractServiceConnector.Factory<AtlasConnector> createAtlasConnectorFactory(final ServiceHandler sh,
      final ProvidesAtlas providesAtlas) {
    return new AbstractServiceConnector.Factory<AtlasConnector>(AtlasConnector.TYPE) {
      @Override
      public AtlasConnector create(DbService service) {
        return new AtlasConnectorImpl(sdp, service, sh, providesAtlas, stringInterpolator);
      }
    };
  }

  /**
   * Adds factories in the order Ranger, Atlas, DFS, KMS, YARN auxiliary service, each only when
   * its descriptor section is present. A KMS declaration is validated first, so an invalid one
   * makes this method throw instead of returning factories.
   */
  public Iterable<? extends ServiceConnector.Factory<? extends ServiceConnector>> getConnectorFactories(
      ServiceDescriptor descriptor, final ServiceHandler sh) {
    ImmutableSet.Builder<ServiceConnector.Factory<?>> builder = ImmutableSet.builder();
    ProvidesRanger providesRanger = ProvidesConnectorHelper.getProvidesConnector(descriptor, ProvidesRanger.class);
    if (providesRanger != null) {
      builder.add(createRangerConnectorFactory(sh, providesRanger));
    }
    ProvidesAtlas providesAtlas = ProvidesConnectorHelper.getProvidesConnector(descriptor, ProvidesAtlas.class);
    if (providesAtlas != null) {
      builder.add(createAtlasConnectorFactory(sh, providesAtlas));
    }
    LegacyProvidesDfs providesDfs = ProvidesConnectorHelper.getProvidesDfs(descriptor);
    if (providesDfs != null) {
      builder.add(createDfsConnectorFactory(sh, providesDfs));
    }
    LegacyProvidesKms providesKms = ProvidesConnectorHelper.getProvidesKms(descriptor);
    if (providesKms != null) {
      // Any exception from validation propagates, so no factory set is returned for this
      // descriptor.
      validateProvidesKms(providesKms, descriptor.getRoles());
      builder.add(createKmsConnectorFactory(sh, providesKms));
    }

    // A descriptor without dependency extensions skips the YARN auxiliary-service handling
    // entirely.
    if (descriptor.getDependencyExtensions() != null) {
      final List<ClassAndConfigsExtension> extensions = Lists.newArrayList();
      for (DependencyExtension ext : descriptor.getDependencyExtensions()) {
        // Extensions with other ids are ignored here. Matching ones are validated and cast one by
        // one, so a malformed entry throws from here.
        if (ext.getExtensionId().equals(ExtensionIds.YARN_AUX_SERVICE.getId())) {
          extensions.add(YarnAuxServiceConnectorImpl.validateAndCast(ext));
        }
      }
      // All matching extensions go into one list held by a single factory, so several
      // auxiliary-service extensions still produce one YarnAuxServiceConnector per service.
      if (!extensions.isEmpty()) {
        builder.add(new AbstractServiceConnector.Factory<YarnAuxServiceConnector>(
            YarnAuxServiceConnector.CONNECTOR_TYPE) {
          @Override
          public YarnAuxServiceConnector create(DbService service) {
            return YarnAuxServiceConnectorImpl.of(sdp, service, sh, extensions, stringInterpolator);
          }
        });
      }
    }

    return builder.build();
  }

  /**
   * A DFS described only by a URI template and optional web interface and storage-operation
   * settings. It reports no federation, HA, SSL, nameservices, secure web UI, short-circuit reads
   * or auth secrets, returning fixed false, null or empty values for them.
   */
  private static class DfsConnectorImpl extends AbstractDfsConnector {
    private final ServiceDataProvider sdp;
    private final LegacyProvidesDfs providesDfs;
    private final StringInterpolator stringInterpolator;

    private DfsConnectorImpl(ServiceDataProvider sdp, DbService service, ServiceHandler sh, LegacyProvidesDfs providesDfs,
                             StringInterpolator stringInterpolator) {
      super(service, sh);
      this.providesDfs = providesDfs;
      this.stringInterpolator = stringInterpolator;
      this.sdp = sdp;
    }

    @Override
    public String getFederatedClusterID() {
      return null;
    }

    /**
     * Re-interpolates the fileSystemUri template on each call with variables from a service-level
     * ConfigEvaluationContext, so configuration changes show up without recreating the connector.
     */
    @Override
    public String getDefaultFS() {
      return stringInterpolator.interpolate(providesDfs.getFileSystemUri(),
          CsdVariableProvider.of(ConfigEvaluationContext.of(sdp, getService(), null)));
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
      return Collections.emptySet();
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

    /**
     * The directory argument is not consulted; every directory maps to the default file system.
     */
    @Override
    public String getDirectoryLocation(String directory) {
      if (isFederation()) {
        throw new UnsupportedOperationException("getDirectoryLocation is not supported");
      }
      return getDefaultFS();
    }

    @Nullable
    @Override
    public String getNameserviceNameForDirectory(String directory) {
      return null;
    }

    @Override
    public boolean supportsShortCircuitRead() {
      return false;
    }

    @Override
    public List<String> getAllAvailableFs() {
      String defaultFS = getDefaultFS();
      if (defaultFS != null) {
        return ImmutableList.of(defaultFS.replaceFirst("hdfs://", ""));
      }
      return ImmutableList.of();
    }

    @Override
    public List<DfsWebInterface> getAvailableWebInterfaces() {
      if (providesDfs.getWebInterface() != null) {
        String url;
        try {
          url = stringInterpolator.interpolate(providesDfs.getWebInterface(),
              CsdVariableProvider.of(ConfigEvaluationContext.of(sdp, getService(), null)));
        } catch (IllegalArgumentException e) {
          // The web interface template could not be interpolated; report none.
          return ImmutableList.of();
        }
        return ImmutableList.of(new DfsWebInterface(
            getService().getName() + url, url, url));
      }
      return ImmutableList.of();
    }

    /**
     * Picks the first role of the configured type in the order the role set iterates. It returns
     * null when the role name is null or empty or the service has no role of that type.
     */
    @Override
    public DbRole getRoleForStorageOperations() {
      if (!StringUtils.isEmpty(providesDfs.getRoleName())) {
        return getService().getRolesWithType(providesDfs.getRoleName()).stream()
          .findFirst()
          .orElse(null);
      }
      return null;
    }

    /**
     * Environment is produced only when both a storage-operations descriptor and a storage role
     * exist. Each variable value is interpolated with role-level variables from that role's
     * handler; otherwise the map is empty.
     */
    @Override
    public Map<String, String> getEnvironmentForStorageOperations() {
      LegacyProvidesDfs.StorageOperationsInvocationDescriptor soi =
        providesDfs.getStorageOperationsInvocation();
      DbRole role = getRoleForStorageOperations();

      if (soi != null && role != null) {
        // The role handler is cast to DaemonRoleHandler, so a role whose handler is not a daemon
        // handler fails here with a ClassCastException.
        DaemonRoleHandler rh = (DaemonRoleHandler)sdp.getServiceHandlerRegistry()
          .getRoleHandler(role);
        CsdVariableProvider csdVariableProvider =
          CsdVariableProvider.of(sdp, role, rh, null);
        return stringInterpolator.interpolateValues(soi.getEnvironmentVariables(),
          csdVariableProvider);
      }
      return Collections.emptyMap();
    }
  }

  /**
   * Checks that a KMS declaration can yield a URL and is consistent with its role. A null
   * declaration is accepted as-is.
   */
  @VisibleForTesting
  public static void validateProvidesKms(LegacyProvidesKms providesKms, List<RoleDescriptor> roles) {
    if (null == providesKms) {
      return;
    }

    String roleName = providesKms.getRoleName();
    String loadBalancerUrl = providesKms.getLoadBalancerUrl();
    String insecureUrl = providesKms.getInsecureUrl();
    String secureUrl = providesKms.getSecureUrl();
    boolean hasSslServer = false;

    // To make things easier, locate the role descriptor now.
    RoleDescriptor roleDesc = null;
    if (null != roleName) {
      for (RoleDescriptor candidate : roles) {
        if (roleName.equals(candidate.getName())) {
          roleDesc = candidate;
          break;
        }
      }
      // A role name that matches none of the given role descriptors throws NullPointerException
      // here.
      Preconditions.checkNotNull(roleDesc);
    }

    if (null != roleDesc) {
      hasSslServer = (null != roleDesc.getSslServer());
    }

    // The KMS URL needs either a load balancer URL, or a role together with an insecure URL
    // or (for an SSL-enabled role) a secure URL.
    if (Strings.isNullOrEmpty(loadBalancerUrl)
        && (Strings.isNullOrEmpty(roleName) || Strings.isNullOrEmpty(insecureUrl))
        && (Strings.isNullOrEmpty(roleName) || Strings.isNullOrEmpty(secureUrl) || !hasSslServer)) {
      throw new IllegalArgumentException("providesKms is not configured with enough information to construct the " +
          "KMS URL.");
    }

    // Without a load balancer, the role must be limited to a single instance.
    if (Strings.isNullOrEmpty(loadBalancerUrl)) {
      // roleDesc is non-null here, because passing the previous check without a load balancer
      // needs a role name, and a named role that was not found already threw.
      TopologyDescriptor topology = roleDesc.getTopology();
      // Comparing through Integer.valueOf(1).equals treats a null maxInstances as a mismatch
      // rather than throwing.
      if (null == topology || !Integer.valueOf(1).equals(topology.getMaxInstances())) {
        throw new IllegalArgumentException("providesKms is not configured with a load balancer, so the role " +
            "[" + roleName + "] must have a topology with maxInstances = 1.");
      }
    }

    // secureUrl must be set exactly when the role declares an SSL server; either mismatch throws.
    if (!hasSslServer) {
      if (!Strings.isNullOrEmpty(secureUrl)) {
        // target role is not SSL enabled, but secureUrl is set
        throw new IllegalArgumentException("providesKms has secureUrl set, but role is missing sslServer.");
      }
    } else {
      if (Strings.isNullOrEmpty(secureUrl)) {
        // target role is SSL enabled, but secureUrl is not set
        throw new IllegalArgumentException("providesKms has no secureUrl, but role has sslServer.");
      }
    }
  }

  /**
   * KMS connector whose URI comes from a load balancer URL template or, failing that, from the KMS
   * role instances of the service.
   */
  private static class KmsConnectorImpl extends AbstractServiceConnector implements KmsConnector {
    // First release from which ZooKeeper-based KMS load balancing can be used.
    private static final Release ZK_LOAD_BALANCING_SINCE = CdhReleases.CDH5_4_0;
    private final LegacyProvidesKms providesKms;
    private final StringInterpolator stringInterpolator;
    private final ServiceDataProvider sdp;

    private KmsConnectorImpl(ServiceDataProvider sdp, DbService service, ServiceHandler sh, LegacyProvidesKms providesKms,
                             StringInterpolator stringInterpolator) {
      super(KmsConnector.CONNECTOR_TYPE, service, sh);
      this.providesKms = providesKms;
      this.stringInterpolator = stringInterpolator;
      this.sdp = sdp;
    }

    /**
     * Returns the KMS URI in the format:
     * kms://<http or https>@<KMS hostname or IP address>:<port number>/kms
     */
    @Override
    public URI getUri() {
      try {
        String urlString = constructUrlString();
        URL url = new URL(urlString);
        return new URI("kms://" + url.getProtocol() + "@" + urlString.substring(url.getProtocol().length() + 3));
      } catch (MalformedURLException e) {
        // Malformed URL or URI text is rethrown unchecked, unlike a parameter evaluation failure.
        throw new RuntimeException(e);
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      } catch (ParamParseException e) {
        // The configuration could not be evaluated, so no URI is available.
        return null;
      }
    }

    /**
     * Prefers a non-empty interpolated load balancer URL. Otherwise it interpolates the secure or
     * insecure template with role-level variables, and the "host" variable is overridden by all
     * KMS hosts joined with ';'.
     */
    private String constructUrlString() throws ParamParseException {
      String kmsRoleType = providesKms.getRoleName();
      String insecureUrlTemplate = providesKms.getInsecureUrl();
      String loadBalancerUrlTemplate = providesKms.getLoadBalancerUrl();
      String secureUrlTemplate = providesKms.getSecureUrl();

      CsdVariableProvider svcVarProvider =
              CsdVariableProvider.of(ConfigEvaluationContext.of(sdp, getService(), null));
      // A null template skips interpolation. An empty interpolation result also falls through to
      // the role-based URL.
      String loadBalancerUrl = (null == loadBalancerUrlTemplate
              ? null : stringInterpolator.interpolate(loadBalancerUrlTemplate, svcVarProvider));
      if (!Strings.isNullOrEmpty(loadBalancerUrl)) {
        return loadBalancerUrl;
      }

      // No usable load balancer URL: build the URL from the KMS role instances instead.
      Set<DbRole> kmsRoles = getService().getRolesWithType(kmsRoleType);
      // Anything other than exactly one KMS role needs ZooKeeper-based load balancing.
      if (1 != kmsRoles.size()) {
        boolean canUseZkLoadBalancing = false;
        // ZooKeeper balancing needs a service version at least ZK_LOAD_BALANCING_SINCE and a
        // satisfied dependency whose service type is "ZOOKEEPER"; unsatisfied dependencies do not
        // count.
        if (getService().getServiceVersion().atLeast(ZK_LOAD_BALANCING_SINCE)) {
          for (DbService dep :
                getServiceHandler().getDependencies(CmfEntityManager.currentCmfEntityManager(), getService(), false).getSatisfied()) {
            if ("ZOOKEEPER".equals(dep.getServiceType())) {
              canUseZkLoadBalancing = true;
              break;
            }
          }
        }

        if (!canUseZkLoadBalancing) {
          throw new RuntimeException(I18n.t(PROVIDES_KMS_MISSING_LOAD_BALANCER_MESSAGE_KEY));
        }
      }
      Map<String, String> variableOverrides = ImmutableMap.of("host", SEMICOLON_JOINER.join(getHostNames(kmsRoles)));
      // The first role in set iteration order supplies every variable except host and decides SSL
      // for the whole URL.
      DbRole kms = kmsRoles.iterator().next();
      CsdVariableProvider roleVarProvider =
          CsdVariableProvider.of(sdp, kms,
              (DaemonRoleHandler) getServiceHandler().getRoleHandler(kmsRoleType),
              variableOverrides);

      // The KMS role handler is cast to DynamicDaemonRoleHandler; its per-role SSL flag chooses
      // between the secure and insecure templates.
      boolean ssl = ((DynamicDaemonRoleHandler) getServiceHandler().getRoleHandler(kmsRoleType))
          .isSslEnabled(kms);
      if (ssl) {
        return stringInterpolator.interpolate(secureUrlTemplate, roleVarProvider);
      } else {
        return stringInterpolator.interpolate(insecureUrlTemplate, roleVarProvider);
      }
    }

    /**
     * Sorting makes the joined host list independent of the role set's iteration order.
     */
    private List<String> getHostNames(Collection<DbRole> roles) {
      List<String> names = Lists.newArrayList();
      for (DbRole r : roles) {
        names.add(r.getHost().getName());
      }
      Collections.sort(names);
      return names;
    }
  }

  /**
   * Only a DFS-providing descriptor gets an extra gateway role handler; otherwise the set is
   * empty.
   */
  public Iterable<? extends RoleHandler> getRoleHandlers(ServiceDescriptor descriptor,
      DynamicServiceHandler serviceHandler) {
    ImmutableSet.Builder<RoleHandler> builder = ImmutableSet.builder();
    if (ProvidesConnectorHelper.getProvidesDfs(descriptor) != null) {
      builder.add(new ProvidesDfsGatewayRoleHandler(serviceHandler, sdp, parameterFactory, genFactory, descriptor));
    }
    return builder.build();
  }

  /**
   * For a DFS-providing descriptor, serviceHandler must already hold a role handler under
   * HdfsServiceHandler's GATEWAY role name, or checkNotNull throws. Without a DFS the result is
   * null, not an empty handler.
   */
  public ClientConfigHandler getClientConfigHandler(ServiceDescriptor descriptor,
      DynamicServiceHandler serviceHandler) {
    if (ProvidesConnectorHelper.getProvidesDfs(descriptor) != null) {
      RoleHandler gw = Preconditions.checkNotNull(
          serviceHandler.getRoleHandler(HdfsServiceHandler.RoleNames.GATEWAY.toString()));
      return new HdfsClientConfigHandler(serviceHandler, sdp, gw);
    }
    return null;
  }

  /**
   * A DFS-providing service gains client-config deployment and DistCp commands; other services get
   * an empty set.
   */
  public Iterable<? extends ServiceCommandHandler<?>> getServiceCommands(ServiceDescriptor descriptor,
      DynamicServiceHandler serviceHandler) {
    ImmutableSet.Builder<ServiceCommandHandler<?>> builder = ImmutableSet.builder();
    if (ProvidesConnectorHelper.getProvidesDfs(descriptor) != null) {
      builder.add(new DeployServiceClientConfigsCommand(sdp));
      builder.add(new DistCpCommand(sdp));
    }
    return builder.build();
  }

  public RollingRestartProvider constructRollingRestartProvider(final RollingRestartDescriptor rrDesc,
      final DynamicServiceHandler sh) {
    Preconditions.checkState("Start".equals("Start"));
    Preconditions.checkState("Stop".equals("Stop"));
    // The anonymous provider reads rrDesc on each call instead of precomputing steps. It has no
    // post command, claims availability for any roles and gives no caveat.
    return new RollingRestartProvider() {
      @Override
      public CmdStep getPostCommand(DbService service, Collection<DbRole> nonSlaveRoles, Collection<DbRole> slaveRoles) {
        return null;
      }

      @Override
      public List<CmdStep> getCommandsBeforeSlaveRestarts(DbService service, Collection<DbRole> nonSlaveRoles,
          Collection<DbRole> slaveRoles, UpgradeRange upgradeRange) {
        // Walks non-worker steps in descriptor order and each step's roles sorted by host name,
        // skipping roles outside nonSlaveRoles. Each role is brought down and then up before the
        // next: hosts h2 and h1 give h1 stop, h1 start, h2 stop, h2 start.
        List<RollingRestartNonWorkerStepDescriptor> rrSteps = rrDesc.getNonWorkerSteps();
        if (rrSteps == null) {
          return ImmutableList.of();
        }

        List<CmdStep> steps = Lists.newArrayList();
        for (RollingRestartNonWorkerStepDescriptor rrStep : rrSteps) {
          for (DbRole r : Util.sortRolesByHostNames(service.getRolesWithType(rrStep.getRoleName()))) {
            if (!nonSlaveRoles.contains(r)) {
              continue;
            }
            steps.addAll(getNonSlaveSteps(r, rrStep, false));
            steps.addAll(getNonSlaveSteps(r, rrStep, true));
          }
        }
        return steps;
      }

      // The service argument is not consulted; worker stop commands come only from the descriptor.
      @Override
      public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(DbService service) {
        return getSlaveCommands(rrDesc, sh, false);
      }

      // Neither service nor upgradeRange affects the result; it mirrors getSlaveStopCommands with
      // bring-up commands.
      @Override
      public List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands(DbService service,
          UpgradeRange upgradeRange) {
        return getSlaveCommands(rrDesc, sh, true);
      }

      @Override
      public boolean isAvailableForRoles(DbService service, Collection<DbRole> roles) {
        return true;
      }

      @Override
      public String getCaveatMessage(DbService service, Set<String> roleTypes) {
        return null;
      }

      // Batch restart targets the worker step's role type, or none when the descriptor has no
      // worker steps.
      @Override
      public String getRoleTypeForBatchRestart() {
        if (rrDesc.getWorkerSteps() != null) {
          return rrDesc.getWorkerSteps().getRoleName();
        }
        return null;
      }
    };
  }

  /**
   * A null command list falls back to one "Start" or "Stop" role command. A non-null list gives
   * one step per named command in order, so an empty list gives no steps at all.
   */
  private List<CmdStep> getNonSlaveSteps(DbRole r,
      RollingRestartNonWorkerStepDescriptor rrStep, boolean isStart) {
    List<CmdStep> steps = Lists.newArrayList();
    List<String> commands = isStart ? rrStep.getBringUpCommands() : rrStep.getBringDownCommands();
    if (commands == null) {
      steps.add(CmdStep.of(
          ExecRoleCmdWork.of(r, isStart ? "Start" : "Stop",
              BasicCmdArgs.of())));
    } else {
      for (String cmd : commands) {
        steps.add(CmdStep.of(ExecRoleCmdWork.of(r, cmd, BasicCmdArgs.of())));
      }
    }
    return steps;
  }

  /**
   * Same fallback rule as getNonSlaveSteps, but at service level through sh.getServiceCommand; no
   * worker steps gives an empty list. ImmutableList rejects null entries, so each name must
   * resolve to a service command.
   */
  private List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveCommands(RollingRestartDescriptor rrDesc,
      DynamicServiceHandler sh, boolean isStart) {

    RollingRestartWorkerStepDescriptor rrStep = rrDesc.getWorkerSteps();
    if (rrStep == null) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<ServiceCommandHandler<? extends SvcCmdArgs>> builder = new ImmutableList.Builder();
    List<String> commands = isStart ? rrStep.getBringUpCommands(): rrStep.getBringDownCommands();
    if (commands == null) {
      builder.add(sh.getServiceCommand(isStart ? "Start" : "Stop"));
    } else {
      for (String cmd : commands) {
        builder.add(sh.getServiceCommand(cmd));
      }
    }
    return builder.build();
  }

  /**
   * Scans the role descriptors and the gateway for a navigator lineage extension. If any has one,
   * it returns a single lineage-collection parameter defaulting to true; otherwise it returns an
   * empty mutable list.
   */
  protected List<ParamSpec<?>> makeLineageParams(ServiceDescriptor serviceDescriptor) {
    List<ParamSpec<?>> lineagePs = Lists.newArrayList();
    boolean shouldEmitLineagePs = false;
    List<AbstractRoleDescriptor> descriptors = Lists.newArrayList();
    if (serviceDescriptor.getRoles() != null) {
      descriptors.addAll(serviceDescriptor.getRoles());
    }
    if (serviceDescriptor.getGateway() != null) {
      descriptors.add(serviceDescriptor.getGateway());
    }
    for (AbstractRoleDescriptor descriptor : descriptors) {
      if (descriptor.getDependencyExtensions() != null) {
        for (DependencyExtension ext : descriptor.getDependencyExtensions()) {
          if (ext.getExtensionId().equals(ExtensionIds.NAVIGATOR_LINEAGE.getId())) {
            shouldEmitLineagePs = true;
            // The break leaves only the inner loop; later descriptors are still scanned, which
            // cannot change the result once the flag is set.
            break;
          }
        }
      }
    }
    if (shouldEmitLineagePs) {
      lineagePs.add(NavigatorClientParams.enableLineageCollectionParamSpecBuilder()
          .supportedVersions("config.navigator.lineage_enabled")
          .defaultValue(true)
          .build());
    }
    return lineagePs;
  }

}
