/*
 * Supplies the SecondaryNameNode role's process setup to the shared HDFS role code: the fixed
 * daemon argument, an environment built from heap, Java option, Kerberos and log settings, on-disk
 * resources, web UI ports, the config files written for the role, and its validators. The base
 * class calls these overrides, and each one extends or unions what the base or the caller proposes
 * instead of replacing it. The checkpoint directory list appears in three places: as created
 * directory resources, as monitored directories, and, through the added validator, as a setting
 * that must not be empty.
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

/**
 * Role handler for SecondaryNameNodes, which checkpoint the namespace of the NameNode of their
 * nameservice (or of the only NameNode when there is no nameservice) into local directories.
 */
public class SecondaryNameNodeRoleHandler extends BaseHdfsRoleHandler {

  SecondaryNameNodeRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    // Both arguments go straight to the base handler. The service handler kept there is read again
    // later for the service version when config files are chosen.
    super(serviceHandler, serviceProvider);
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The validator is appended to the list the base class returns, so add needs that list to be
    // mutable. The checkpoint check then runs alongside every inherited check.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new SecondaryNameNodeCheckpointDirValidator());
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HdfsServiceHandler.RoleNames.SECONDARYNAMENODE;
  }

  @Override
  protected List<String> getArgument(Map<String, Object> props, List<String> arguments) {
    // Both inputs are ignored, so the daemon is always started with the single argument
    // secondarynamenode, whatever the props hold.
    return ImmutableList.of("secondarynamenode");
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // A fresh map is built on each call and filled in a fixed order: the Java options variable,
    // then the Kerberos variables, then the log variables.
    Map<String, String> env = Maps.newHashMap();
    // The value combines the SecondaryNameNode heap size spec, its extra Java options spec and the
    // role's heap dump file.
    env.put("HADOOP_SECONDARYNAMENODE_OPTS", HadoopCommonHelpers.makeJavaOpts(
        HdfsParams.SECONDARY_NAMENODE_HEAPSIZE, HdfsParams.SECONDARY_NAMENODE_JAVA_OPTS,
        getHeapDumpFile(role), configData, this, role, role.getService(), serviceProvider));
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);
    HadoopCommonHelpers.addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env, role,
        HdfsParams.SECONDARY_NAMENODE_LOG_DIR, configData);
    return env;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    // The base resources come first, then one directory per checkpoint path, then the port
    // resources. With two checkpoint paths configured, two directory entries are added before the
    // ports.
    List<ResourceUnion> resources = super.makeResources(role, configData);

    // The checkpoint directories belong to the process user and the hadoop group.
    for (String path : HdfsParams.FS_CHECKPOINT_DIR_LIST.extract(configData)) {
      // Each directory gets the permission mode carried by the checkpoint list spec itself, so
      // changing that spec changes every directory created here.
      resources.add(HandlerUtil.newDirectoryResource(path, configData,
          getProcessUser(configData), HdfsParams.HDFS_HADOOP_GROUP_NAME,
          HdfsParams.FS_CHECKPOINT_DIR_LIST.getMode()));
    }
    resources.addAll(makePortResources(role, configData));
    return resources;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return HdfsParams.SECONDARY_NAMENODE_WEB_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return HdfsParams.SECONDARY_NAMENODE_HTTPS_PORT;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
    // Web UI TLS follows the Hadoop SSL setting resolved for this role, read through the entity
    // manager returned by currentCmfEntityManager.
    return DependencyUtils.hadoopSSLEnabledForRole(role, this, shr,
        CmfEntityManager.currentCmfEntityManager());
  }

  /**
   * @return the nameservice whose NameNode this SecondaryNameNode checkpoints, or null if none is
   *         configured
   */
  public String getNameservice(DbRole role) {
    try {
      // Parses the nameservice from the role's raw config map for the service's version.
      return HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE.extractFromStringMap(
          role.getConfigsMap(), role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      // A parse failure is rethrown as an unchecked exception that names the role, so callers do
      // not have to handle ParamParseException.
      throw new IllegalArgumentException(
          "Could not parse SecondaryNameNode's nameservice " + role.getName(), e);
    }
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a live union view of the SecondaryNameNode specs and the proposed ones; a spec
    // present in both appears only once.
    return Sets.union(HdfsParams.SECONDARYNAMENODE_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // The fixed generators are collected in a new set and unioned with the proposed ones at the
    // end, so a generator equal to a proposed one is not duplicated.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(CoreConfigFileDefinitions.CORE_SITE, "core-site.xml"));
    cfgs.add(new XMLConfigFileGenerator(HDFSConfigFileDefinitions.HDFS_SITE, "hdfs-site.xml"));
    cfgs.add(new KerberosKeytabGenerator("hdfs.keytab"));
    cfgs.add(new PropertiesConfigFileGenerator(HDFSConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(
        HDFSConfigFileDefinitions.SECONDARY_NAMENODE_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);
    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);

    // Version 4 and above use metrics2; older versions the legacy metrics file.
    if (serviceHandler.getServiceVersion() >= 4L) {
      // Example: service version 4 or 5 writes hadoop-metrics2.properties, while version 3 takes
      // the else branch and writes hadoop-metrics.properties.
      cfgs.add(new PropertiesConfigFileGenerator(CoreConfigFileDefinitions.HADOOP_METRICS2,
          "hadoop-metrics2.properties"));
    } else {
      cfgs.add(new PropertiesConfigFileGenerator(CoreConfigFileDefinitions.HADOOP_METRICS,
          "hadoop-metrics.properties"));
    }

    // The SSL server and client files are added only from version 5, so a version 4 role gets the
    // metrics2 file but no SSL files.
    if (serviceHandler.getServiceVersion() >= 5L) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_SERVER_XML);
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_CLIENT_XML);
    }
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // Keeps every inherited collection method and adds servlet; the builder drops servlet as a
    // duplicate if the base already lists it.
    return ImmutableSet.<String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    // The URL for the servlet collection method is built by the shared Hadoop SSL-aware helper
    // with the stacks path.
    return getHadoopSSLAwareStacksServletURLConfigEvaluator("stacks");
  }

  @Override
  protected ImmutableSet getMonitoredDirectoriesParamSpecs() {
    // Only the checkpoint directory list is reported as a monitored directory spec for this role.
    return ImmutableSet.of(HdfsParams.FS_CHECKPOINT_DIR_LIST);
  }
}
