/*
 * Configures how a JournalNode daemon of the HDFS service is launched and supervised. The
 * constructor registers a command that checks the edits directory. The overrides supply the
 * environment variables, directory and port resources, config files and parameter specs that the
 * base handler gathers when it builds the process. The edits directory parameter links several
 * parts: it becomes a directory resource owned by the process user, it is the path the registered
 * command validates, and getEditsDirectory reads it back from a stored role's config. Web UI ports
 * come from JournalNode-specific parameters, and stack collection gains a servlet method that uses
 * an SSL-aware URL evaluator.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopPolicyConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role handler for JournalNodes.
 */
public class JournalNodeRoleHandler extends BaseHdfsRoleHandler {

  /**
   * Used only by getEditsDirectory, to report an edits directory value that cannot be parsed.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(JournalNodeRoleHandler.class);

  JournalNodeRoleHandler(AbstractServiceHandler serviceHandler,
                         ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // The command validates the same DFS_JOURNALNODE_EDITS_DIR parameter that makeResources turns
    // into a directory resource, so both must keep naming the same spec or the path checked would
    // differ from the path created.
    addRoleCommands(
        new ValidateWritableEmptyDirsCommand(this, serviceProvider,
                                             HdfsParams.DFS_JOURNALNODE_EDITS_DIR));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Extends the parent's validators rather than replacing them, so the base HDFS checks still
    // run; the list returned by the parent must be mutable for add to succeed.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new JournalNodeConfigValidator());
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HdfsServiceHandler.RoleNames.JOURNALNODE;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // A new map is built on each call, and makeJavaOpts folds the heap size, extra Java options
    // and the role's heap dump file into the single HADOOP_JOURNALNODE_OPTS value.
    Map<String, String> env = Maps.newHashMap();
    env.put("HADOOP_JOURNALNODE_OPTS", HadoopCommonHelpers.makeJavaOpts(
        HdfsParams.JOURNALNODE_HEAPSIZE, HdfsParams.JOURNALNODE_JAVA_OPTS,
        getHeapDumpFile(role), configData, this, role, role.getService(),
        serviceProvider));

    // Kerberos and logging variables are merged into the same map; the log helper takes its
    // directory from JOURNALNODE_LOG_DIR in configData.
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);
    HadoopCommonHelpers.addLogEnvironments(serviceProvider.getServiceHandlerRegistry(),
        env, role, HdfsParams.JOURNALNODE_LOG_DIR, configData);
    return env;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    // Starts from the base resources and appends the edits directory first, then the port
    // resources.
    List<ResourceUnion> resources = super.makeResources(role, configData);

    String jnEditsDir = HdfsParams.DFS_JOURNALNODE_EDITS_DIR.extract(configData);
    // The edits directory is created as the configured process user with the HDFS group parameter
    // and the mode declared on the parameter spec itself.
    resources.add(HandlerUtil.newDirectoryResource(jnEditsDir, configData,
          getProcessUser(configData), HdfsParams.HDFS_HADOOP_GROUP_NAME,
          HdfsParams.DFS_JOURNALNODE_EDITS_DIR.getMode()));

    resources.addAll(makePortResources(role, configData));

    return resources;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return HdfsParams.DFS_JOURNALNODE_HTTP_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return HdfsParams.DFS_JOURNALNODE_HTTPS_PORT;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    // The answer comes from a dependency check through the handler registry and the current entity
    // manager, not from this role's configuration alone.
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
    return DependencyUtils.hadoopSSLEnabledForRole(role, this, shr,
        CmfEntityManager.currentCmfEntityManager());
  }

  @Override
  protected List<String> getArgument(Map<String, Object> props,
      List<String> arguments) {
    // Both inputs are ignored; the daemon is always started with the single subcommand
    // "journalnode".
    return ImmutableList.of("journalnode");
  }

  /**
   * @param role JournalNode role
   * @return Absolute path to the JournalNode edits dir.
   */
  public String getEditsDirectory(DbRole role) {
    try {
      // Reads the role's stored string config map, interpreted for the service version, rather
      // than an evaluated configData map.
      return HdfsParams.DFS_JOURNALNODE_EDITS_DIR.extractFromStringMap(
          role.getConfigsMap(), role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      LOG.warn("Could not parse JournalNode edits directory " + role.getName(), e);
      // A parse failure is logged and turned into null, so callers must handle a null path.
      return null;
    }
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // A union view of the JournalNode parameters and the proposed ones; a spec present in both
    // appears once.
    return Sets.union(HdfsParams.JOURNALNODE_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(
      CoreConfigFileDefinitions.CORE_SITE, "core-site.xml"));
    cfgs.add(new XMLConfigFileGenerator(
      HDFSConfigFileDefinitions.HDFS_SITE, "hdfs-site.xml"));
    cfgs.add(new KerberosKeytabGenerator("hdfs.keytab"));
    cfgs.add(new PropertiesConfigFileGenerator(HDFSConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(
        HDFSConfigFileDefinitions.JOURNALNODE_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);
    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);

    // Only services at version 5 or higher get the SSL server and client XML files; lower versions
    // get neither from this method.
    if (serviceHandler.getServiceVersion() >= 5) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_SERVER_XML);
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_CLIENT_XML);
    }

    // Merged with the proposed generators as a set union, so a generator equal to one already
    // proposed is not added twice.
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected boolean shouldAutoRestartByDefault() {
    // Returning true makes automatic restart the default for this role type.
    return true;
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // Keeps every collection method of the parent and adds "servlet"; the builder drops a
    // duplicate if the parent already lists it.
    return ImmutableSet.<String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    // Supplies the URL for the "servlet" method added above, built for the "stacks" path by the
    // Hadoop SSL-aware helper.
    return getHadoopSSLAwareStacksServletURLConfigEvaluator("stacks");
  }
}
