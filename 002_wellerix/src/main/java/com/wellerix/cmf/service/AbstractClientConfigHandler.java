/*
 * Builds the downloadable client-config zip for a service or for one of its gateway roles. Each
 * public entry point wraps its service or role in a ConfigEvaluationContext.
 * buildClientConfigFiles asks the gateway role handler for the config files under privileged auth
 * mode, and buildClientConfig packs those files into bytes. createClientConfig wraps the bytes in
 * a DbClientConfig, adding metadata from the subclass's ClientConfigMetadata, the effective
 * configs and satisfied dependencies, then resources and a generation value. Subclasses supply the
 * metadata, the service handler and the gateway role handler.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * Base implementation to help with client config generation.  The service
 * specific class is responsible for implementing various methods that control
 * client configs.
 * <ul>
 *  <li> To create resources, override {@link #buildResources} and add the
 *       necessary resources.
 * </ul>
 */
public abstract class AbstractClientConfigHandler implements ClientConfigHandler {
  private static final String ZIP_MIMETYPE = "application/zip";

  /**
   * Appended to the lowercased service name, so a service named "Files" yields
   * "files-clientconfig.zip".
   */
  static final String ZIP_SUFFIX = "-clientconfig.zip";
  private static final Joiner SPACE_JOINER = Joiner.on(' ');

  protected ServiceDataProvider sdp;

  protected AbstractClientConfigHandler(ServiceDataProvider sdp) {
    this.sdp = sdp;
  }

  /** {@inheritDoc}. */
  @Override
  public boolean isDownloadable(CmfEntityManager em, DbService service) {
    // A service is downloadable exactly when a client config can be created for it.
    return isCreateClientConfigAvailable(em, service);
  }

  /** {@inheritDoc}.*/
  @Override
  public DbClientConfig createClientConfig(DbService service)
      throws ConfigGenException {
    Preconditions.checkNotNull(service);
    // A null role gives a service-level context with no gateway role or gateway role handler.
    return createClientConfig(ConfigEvaluationContext.of(sdp, service, null));
  }

  /** {@inheritDoc}.*/
  @Override
  public DbClientConfig createClientConfig(DbRole role)
      throws ConfigGenException {
    Preconditions.checkNotNull(role);
    // The role's type must equal the gateway handler's role name, otherwise an
    // IllegalArgumentException is thrown.
    Preconditions.checkArgument(role.getRoleType().equals(
        getGatewayRoleHandler().getRoleName()));
    return createClientConfig(ConfigEvaluationContext.of(
        sdp, role.getService(), role, getGatewayRoleHandler()));
  }

  private DbClientConfig createClientConfig(ConfigEvaluationContext ctx)
      throws ConfigGenException {
    Preconditions.checkNotNull(ctx.getService());
    // The zip bytes are built first, so a ConfigGenException aborts before any DbClientConfig
    // exists.
    byte[] configData = buildClientConfig(ctx);
    DbService service = ctx.getService();
    DbRole role = ctx.getRole();
    DbClientConfig cc = new DbClientConfig(
        service.getName().toLowerCase() + ZIP_SUFFIX,
        ZIP_MIMETYPE,
        configData);
    cc.setService(service);
    cc.setGateway(role);
    ClientConfigMetadata ccm = getClientConfigMetadata(service, role);

    // process metadata.
    Map<String, Object> configs = HandlerUtil.getConfigs(getServiceHandler(),
        service, role, getGatewayRoleHandler());
    Map<String, String> metadata = Maps.newHashMap();
    metadata.put("directory_name", ccm.srcName);
    metadata.put("alt_name", ccm.altName);
    metadata.put("alt_link", ccm.altLink);
    // The root directory is extracted from the effective configs gathered above, then turned into
    // a full conf path for this service.
    metadata.put("dest_path",
        GenerateClientConfigsCmdWork.getFullConfDir(ccm.rootDir.extract(configs), service));
    // Worked example: a configured priority of 90 is stored as "88" for this service type and as
    // "90" for any other.
    if (service.getServiceType().equals("DATA_CONTEXT_CONNECTOR")) {
      // Data Context Connector is deployed with a priority two below the configured one.
      metadata.put("priority", Long.toString(ccm.priority.extract(configs) - 2));
    } else {
      metadata.put("priority", ccm.priority.extract(configs).toString());
    }
    RunnerStruct runner = ccm.optionalScript;
    if (runner != null) {
      metadata.put("runner_program", runner.getProgram());
      metadata.put("runner_args", SPACE_JOINER.join(runner.getArgs()));
      // Runner environment variables go in after the fixed keys, so one with the same name as a
      // key such as "priority" replaces that value.
      metadata.putAll(runner.getEnvironmentVariables());
    }
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Only satisfied dependencies contribute variables, and a later dependency overwrites an
    // earlier one on a shared key.
    for (DbService dependency: DependencyUtils.getAllDependencies(service, shr,
          CmfEntityManager.currentCmfEntityManager(), false).getSatisfied()) {
      metadata.putAll(shr.get(dependency).getEnvironmentVariablesForClients(dependency));
    }
    cc.setMetadata(metadata);
    cc.setResources(buildResources(service, role));
    cc.setGeneration(cc.generateGeneration());
    return cc;
  }

  /** {@inheritDoc}. */
  @Override
  public byte[] buildClientConfig(DbService service) throws ConfigGenException {
    return buildClientConfig(ConfigEvaluationContext.of(sdp, service, null));
  }

  /** {@inheritDoc}. */
  @Override
  public Map<ConfigFile, ConfigFileGenerator> buildClientConfigFiles(
      DbService service) throws ConfigGenException {
    return buildClientConfigFiles(ConfigEvaluationContext.of(sdp, service, null));
  }

  /** {@inheritDoc}. */
  @Override
  public Map<ConfigFile, ConfigFileGenerator> buildClientConfigFiles(DbRole gw)
      throws ConfigGenException {
    Preconditions.checkNotNull(gw);
    // Unlike createClientConfig(DbRole), this overload checks the role type against the literal
    // "GATEWAY".
    Preconditions.checkArgument(gw.getRoleType().equals("GATEWAY"));
    return buildClientConfigFiles(ConfigEvaluationContext.of(
        sdp, gw.getService(), gw, getGatewayRoleHandler()));
  }

  @Override
  public Map<ConfigFile, ConfigFileGenerator> buildClientConfigFiles(
      final ConfigEvaluationContext ctx) throws ConfigGenException {
    try {
    // File generation runs inside privileged mode, and every exception it throws, a
    // ConfigGenException included, is wrapped in a new ConfigGenException.
    return AuthScopeContext
                    .privilegedMode(new Callable<Map<ConfigFile, ConfigFileGenerator>>() {
        @Override
        public Map<ConfigFile, ConfigFileGenerator> call() throws Exception {
          return buildClientConfigFilesHelper(ctx);
        }});
    } catch (Exception e) {
      throw new ConfigGenException("Failed to generate client configs", e);
    }
  }

  private Map<ConfigFile, ConfigFileGenerator> buildClientConfigFilesHelper(
      ConfigEvaluationContext ctx) throws ConfigGenException {
    RoleHandler rh = getGatewayRoleHandler();
    // The gateway role handler produces the files even for service-level contexts, which carry a
    // null role.
    return rh.generateConfigFiles(ctx);
  }

  protected byte[] buildClientConfig(ConfigEvaluationContext ctx)
      throws ConfigGenException {
    return HandlerUtil.emitConfigFiles(buildClientConfigFiles(ctx), true);
  }

  /**
   * Reads the root directory from the service's stored config map, not from the effective configs
   * used in createClientConfig.
   */
  public String getRootDir(DbService service, DbRole role) {
    PathParamSpec ps = getClientConfigMetadata(service, role).rootDir;
    try {
      return ps.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion());
    } catch(ParamParseException e) {
      // A value that fails to parse falls back to the default for the service's version instead of
      // propagating the exception.
      return ps.getDefaultValue(service.getServiceVersion());
    }
  }

  @Override
  abstract public ClientConfigMetadata getClientConfigMetadata(
      DbService service, @Nullable DbRole role);

  @Override
  public List<ResourceUnion> buildResources(DbService service, DbRole role) {
    // No resources by default; the list returned here is stored on the DbClientConfig by
    // createClientConfig.
    return ImmutableList.of();
  }

  protected abstract ServiceHandler getServiceHandler();

  protected abstract RoleHandler getGatewayRoleHandler();

}
