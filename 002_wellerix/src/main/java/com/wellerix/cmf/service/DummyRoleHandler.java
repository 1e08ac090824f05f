/*
 * RoleHandler with no behaviour and no state. Hooks have empty bodies. Most lookups, commands,
 * generators and authorities return null, while collection-valued queries such as alwaysWithAny,
 * neverWith, resources and params return empty immutable collections. Boolean capability queries
 * return false, except isLogFileBelongsToRole, which accepts any file. Callers must therefore
 * handle null from lookups such as getConfigSpec, getRoleCommands and generateConfiguration.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dummy implementation of {@link RoleHandler} that returns null, empty or
 * default values.
 */
public class DummyRoleHandler implements RoleHandler {

  /**
   * No validation result is produced, so callers get null rather than an empty collection; the
   * role overload below behaves the same.
   */
  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr,
      DbService service, DbRoleConfigGroup roleConfigGroup) {
    return null;
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr,
      DbRole role) {
    return null;
  }

  @Override
  public ConfigSpec getConfigSpec() {
    return null;
  }

  /**
   * Null rather than an empty collection, unlike neverWith and getRoletypeParams.
   */
  @Override
  public Collection<Validator> getValidators() {
    return null;
  }

  @Override
  public String getRoleName() {
    return null;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return null;
  }

  /**
   * Neither health nor health with reason is reported; both return null.
   */
  @Override
  public Enums.ScmHealth getHealth(DbRole role) {
    return null;
  }

  @Override
  public ScmHealthAndReason getHealthAndReason(DbRole role) {
    return null;
  }

  @Override
  public ServiceHandler getServiceHandler() {
    return null;
  }

  /**
   * Creation and startup hooks leave the role untouched.
   */
  @Override
  public void onCreate(CmfEntityManager cmfEM, DbRole role) {
  }

  @Override
  public void onStartup(CmfEntityManager cmfEM, DbRole role) {
  }

  /**
   * Null rather than empty, and the lookups below return null for any name or purpose.
   */
  @Override
  public Collection<RoleCommandHandler<? extends CmdArgs>> getRoleCommands() {
    return null;
  }

  @Override
  public RoleCommandHandler<CmdArgs> getRoleCommandUnsafe(String commandName) {
    return null;
  }

  @Override
  public RoleCommandHandler<? extends CmdArgs> getRoleCommand(
      String commandName) {
    return null;
  }

  @Override
  public RoleCommandHandler<? extends CmdArgs> getRoleCommand(
      CommandPurpose purpose) {
    return null;
  }

  /**
   * No credentials are ever requested for a role.
   */
  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    return false;
  }

  @Override
  public Map<String, String> getRequiredPrincipals(DbRole role,
      String instanceOverride) {
    return null;
  }

  /**
   * Auto-TLS setup gets no config changes for any type or service.
   */
  @Override
  public Map<ParamSpec<?>, String> getConfigChangesForAutoTls(
      ScmParams.AutoTLSServicesType type, DbService service) {
    return ImmutableMap.of();
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    return null;
  }

  @Override
  public Map<String, Object> prepareConfiguration(DbRole role) {
    return null;
  }

  /**
   * No configuration bytes are produced; the overload with extra transforms also returns null and
   * ignores them.
   */
  @Override
  public byte[] generateConfiguration(DbRole role, Map<String, Object> configs) {
    return null;
  }

  @Override
  public byte[] generateConfiguration(DbRole role, Map<String, Object> configs,
      List<ConfigFilesTransform> addlTransforms) {
    return null;
  }

  @Override
  public Validator makeRoleCountValidator() {
    return null;
  }

  /**
   * All four instance bounds are 0, so minimum and maximum coincide.
   */
  @Override
  public int getMinInstanceCount() {
    return 0;
  }

  @Override
  public int getMaxInstanceCount() {
    return 0;
  }

  @Override
  public int getSoftMinInstanceCount() {
    return 0;
  }

  @Override
  public int getSoftMaxInstanceCount() {
    return 0;
  }

  @Override
  public boolean isSingleton() {
    return false;
  }

  @Override
  public boolean isSingletonForWizards() {
    return false;
  }

  /**
   * Null here, while the collection variants below return empty lists.
   */
  @Override
  public RoleHandler alwaysWith(DbService s) {
    return null;
  }

  @Override
  public Collection<RoleHandler> alwaysWithAny(DbService s) {
    return ImmutableList.of();
  }


  @Override
  public Collection<RoleHandler> neverWith(DbService s) {
    return ImmutableList.of();
  }

  @Override
  public boolean isSlave() {
    return false;
  }

  @Override
  public boolean supportsStacksCollection() {
    return false;
  }

  /**
   * No directories are monitored for any role or config.
   */
  @Override
  public List<AbstractDaemonRoleHandler.MonitoredDirectory> getMonitoredDirectories(DbRole role, Map<String, Object> config) {
    return ImmutableList.of();
  }

  @Override
  public String getLogDirectory(DbRole role) {
    return null;
  }

  @Override
  public String getLogFileName(DbRole role) {
    return null;
  }

  /**
   * Delegates to getLogFileName, so it is null here and follows any subclass override of that
   * method.
   */
  @Override
  public String getLogFileNameSearchPattern(DbRole role) {
    return getLogFileName(role);
  }

  /**
   * Accepts every filename for any role, even though no log file name is defined.
   */
  @Override
  public boolean isLogFileBelongsToRole(DbRole role, String logFilename) {
    return true;
  }

  /**
   * Log search is reported as unsupported, and getLogFileType gives null.
   */
  @Override
  public boolean supportsLogSearch() {
    return false;
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    return null;
  }

  @Override
  public RoleState getDefaultState(){
    return null;
  }

  @Override
  public boolean isDaemon() {
    return false;
  }

  @Override
  public ProductState.Feature getFeature() {
    return null;
  }

  @Override
  public ResourceManagementHandler getResourceManagementHandler() {
    return null;
  }

  /**
   * Empty immutable set, so no role-type params are contributed.
   */
  @Override
  public Set<ParamSpec<?>> getRoletypeParams() {
    return ImmutableSet.of();
  }

  @Override
  public Map<String, String> getDerivedConfigsForDescriptor(DbRole role,
      CmfEntityManager cmfEM) {
    return ImmutableMap.of();
  }

  /**
   * No authority is named for power-state or add/remove actions.
   */
  @Override
  public String getAuthorityForPowerState() {
    return null;
  }

  @Override
  public String getAuthorityForAddRemove() {
    return null;
  }

  /**
   * All three config file generator overloads return null rather than an empty map.
   */
  @Override
  public Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(
      DbService service, DbRole role, Map<String, Object> configData) {
    return null;
  }

  @Override
  public Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(
      ConfigEvaluationContext ctx) {
    return null;
  }

  @Override
  public Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(
      ConfigEvaluationContext ctx, List<ConfigFilesTransform> addlTransforms) {
    return null;
  }

  /**
   * Returns null, not the given environment unchanged.
   */
  @Override
  public Map<String, String> redactEnvironment(Map<String, String> origEnv) {
    return null;
  }

  /**
   * Initialization and uninstall have nothing to set up or clean up.
   */
  @Override
  public void initialize() {
  }

  @Override
  public void onUninstall(CmfEntityManager cmfEM) {
  }

  @Override
  public String getKillScriptPath() {
    return null;
  }

  /**
   * No resources are produced, whatever the config data.
   */
  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    return ImmutableList.of();
  }

  @Override
  public boolean isFirehoseClient() {
    return false;
  }

  @Override
  public CommandContainer<RoleCommandHandler<? extends CmdArgs>> getCommandContainer() {
    return null;
  }

  /**
   * Returns an empty list, so no explicit credential provider evaluators apply.
   */
  @Override
  public List<ConfigEvaluator> getExplicitCredProvEvaluators(ConfigEvaluationContext ctx)
  {
    return Collections.emptyList();
  }
}
