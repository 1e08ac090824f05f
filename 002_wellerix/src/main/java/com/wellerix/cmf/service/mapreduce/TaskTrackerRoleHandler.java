/*
 * Describes how the TaskTracker role is launched and configured: its command-line argument, its
 * process environment, one directory resource per configured local directory, its daemon parameter
 * specs and the configuration files it gets. Most hooks take what the base handler or the
 * framework proposes and add to it, so their results are unions rather than replacements. Two
 * choices depend on the service version read from the service handler: a flag passed when building
 * the Java options (version 4 or higher) and the MR1 SSL server file (version 5 or higher). The
 * HTTP port spec also feeds the stack-collection servlet URL.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.BasicResourceManagementHandler;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopPolicyConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MapreduceConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler of the TaskTracker, the MR1 worker that runs the map and reduce tasks in its slots,
 * with its local directories and, on a secure cluster, the task-controller configuration.
 */
public class TaskTrackerRoleHandler extends BaseMapReduceRoleHandler {

  /**
   * Package-private, so only code in this package can create the handler.
   */
  TaskTrackerRoleHandler(MapReduceServiceHandler mapReduceServiceHandler,
      ServiceDataProvider serviceProvider) {
    super(mapReduceServiceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MapReduceServiceHandler.RoleNames.TASKTRACKER;
  }

  @Override
  protected List<String> getArguments(DbRole role) {
    // A new modifiable list holding the single daemon argument "tasktracker"; the role passed in
    // does not change it.
    return Lists.newArrayList("tasktracker");
  }

  /** TaskTrackers are the workers that MapReduceDecommission takes out of service. */
  @Override
  public boolean isSlave() {
    return true;
  }

  @Override
  protected ResourceManagementHandler constructResourceManagementHandler() {
    // The resource limits cover only the memory limit params picked out of this role type's own
    // config spec params.
    return new BasicResourceManagementHandler(
        getMemoryLimitParams(getConfigSpec().getParams()));
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return MapReduceParams.TASK_TRACKER_HTTP_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return MapReduceParams.TASK_TRACKER_HTTP_PORT;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // The options string combines the heap size, the extra Java options and the catch-events spec
    // with the heap dump file and config data. The boolean argument is true only for service
    // version 4 or above, so version 3 passes false.
    env.put("HADOOP_TASKTRACKER_OPTS",
        HadoopCommonHelpers.makeJavaOpts(
            MapReduceParams.TASK_TRACKER_JAVA_HEAPSIZE,
            MapReduceParams.TASKTRACKER_JAVA_OPTS,
            MapReduceParams.MAPRED_CATCH_EVENTS,
            getServiceHandler().getServiceVersion() >= 4L,
            getHeapDumpFile(role), configData, this, role, role.getService(),
            serviceProvider));
    // Kerberos and log variables go into the same map after the options entry.
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);
    HadoopCommonHelpers.addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env,
        role, MapReduceParams.TASK_TRACKER_LOG_DIR, configData);
    return env;
  }

  /**
   * Adds one directory per configured local directory, owned by the process user and group.
   */
  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    // Extends the list the base handler returns in place, so that list must accept additions.
    List<ResourceUnion> resources = super.makeResources(role, configData);
    // One directory resource per path, owned by the process user and group, with the mode taken
    // from the list spec. Two configured paths give two extra resources, and an empty list adds
    // none.
    for (String path : MapReduceParams.TASKTRACKER_MAPRED_LOCAL_DIR_LIST.extract(configData)) {
      resources.add(ResourcesUtil.newDirectoryResource(path,
          getProcessUser(configData),
          getProcessGroup(configData),
          MapReduceParams.TASKTRACKER_MAPRED_LOCAL_DIR_LIST.getMode()));
    }
    return resources;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Guava's union is a view: the TaskTracker specs come first, then the proposed ones not
    // already among them, so a spec in both appears once.
    return Sets.union(MapReduceParams.TASK_TRACKER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // A hash set, so generator order is not kept, and which generators count as duplicates is
    // decided by each generator's equals.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(MapreduceConfigFileDefinitions.MAPRED_SITE,
        "mapred-site.xml"));
    cfgs.add(new PropertiesConfigFileGenerator(MapreduceConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(CoreConfigFileDefinitions.HADOOP_METRICS,
        "hadoop-metrics.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(
        MapreduceConfigFileDefinitions.TASKCONTROLLER_PROPERTIES, "taskcontroller.cfg"));
    cfgs.add(new TextConfigFileGenerator(
        MapreduceConfigFileDefinitions.TASKTRACKER_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));
    cfgs.add(new KerberosKeytabGenerator("mapred.keytab"));
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);
    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);
    // The MR1 SSL server file is added only for service version 5 or higher. Version 4 gets every
    // other file but not this one.
    if (serviceHandler.getServiceVersion() >= 5) {
      cfgs.add(HadoopSSLConfigFileDefinitions.MR1_SSL_SERVER_XML);
    }
    // The union keeps every proposed generator alongside the ones built here.
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // An immutable set of the base methods plus "servlet"; if the base already lists "servlet", it
    // still appears once.
    return ImmutableSet.<String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    // The stacks servlet URL is built from STACKS_ENDPOINT and the same TaskTracker HTTP port the
    // web UI uses.
    return getStacksServletURLConfigEvaluator(STACKS_ENDPOINT,
        MapReduceParams.TASK_TRACKER_HTTP_PORT);
  }
}
