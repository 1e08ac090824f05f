/*
 * Defines the MapReduce gateway (client) role. It supplies client params, writes client config
 * files into a "hadoop-conf" directory, and registers validators that recommend values for client
 * settings. The three nested validators look up role-level or role-config-group-level config from
 * the ValidationContext. From that they compute a minimum or a range, and for any other scope they
 * return null. getAdditionalValidators adds these validators plus a replication check to whatever
 * the superclass supplies.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.MapredSubmitReplicationValidator;
import com.wellerix.cmf.service.config.MapreduceConfigFileDefinitions;
import com.wellerix.cmf.service.config.MinMaxRecommendationValidation;
import com.wellerix.cmf.service.config.MinRecommendationValidation;
import com.wellerix.cmf.service.config.MinRecommendationValidationByte;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.TopologyMapConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayRoleHandler extends AbstractGatewayRoleHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(GatewayRoleHandler.class);

  /**
   * A {@link Validator} that recommends a minimum value for
   * mapred.reduce.tasks.
   */
  public static class MapredReduceTasksRecommendation
      extends MinRecommendationValidation<Long> {
    public MapredReduceTasksRecommendation() {
      super(MapReduceParams.CLIENT_MAPRED_REDUCE_TASKS,
          "50% of the number of reduce slots across all TaskTrackers");
    }

    @Override
    public Long getMinRecommendedValue(ValidationContext context) {
      // The minimum comes wholly from ClusterUtils, computed over the context's service.
      return ClusterUtils.computeRecommendedMRTasks(context.getService());
    }
  }

  public static class MapredChildUlimitRecommendation
      extends MinRecommendationValidationByte {
    public MapredChildUlimitRecommendation() {
      super(MapReduceParams.CLIENT_MAPRED_CHILD_ULIMIT,
          "twice the mapreduce child java max heap size");
    }

    @Override
    public Long getMinRecommendedValue(ValidationContext context)
        throws ParamParseException {
      DbService service = context.getService();
      DbConfig heapSizeConfig;
      // A single role reads its own config. A role config group reads the service config for that
      // group. For any other scope the method returns null and computes nothing.
      switch (context.getLevel()) {
        case ROLE:
          heapSizeConfig = context.getRole().getConfig(
              MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP.
                  getTemplateName());
          break;
        case ROLE_CONFIG_GROUP:
          heapSizeConfig = service.getServiceConfig(context.getRoleConfigGroup(),
              MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP.
                  getTemplateName());
          break;
        default:
          return null;
      }
      // A missing config passes null to extract, so the result then depends on how the param spec
      // handles null.
      Long heapSize = MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP
          .extract(heapSizeConfig == null
              ? null
              : heapSizeConfig.getValueCoercingNull(),
              context.getService().getServiceVersion());
      // In kilobytes. See mapred.child.ulimit definition.
      return (long) (heapSize / 1024.0) * 2;
    }
  }

  public static class IOSortMBMinMaxRecommendation
      extends MinMaxRecommendationValidation<Long> {

    /**
     * The two fractions drive both the message built in the constructor (25% to 70%) and the
     * range.
     */
    private static final double LOWER_BOUND = 0.25;
    private static final double UPPER_BOUND = 0.70;

    public IOSortMBMinMaxRecommendation() {
      super(MapReduceParams.CLIENT_IO_SORT_MB, String.format("%d%% to %d%% " +
              "of the value of %s", (int) (100 * LOWER_BOUND),
          (int) (100 * UPPER_BOUND),
          MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP.getDisplayName()));
    }

    @Override
    public Range<Long> getRecommendedValue(ValidationContext context)
        throws ParamParseException {
      // The map starts empty, but every branch that goes on past the switch replaces it.
      Map<String, String> configsMap = Maps.newHashMap();
      switch (context.getLevel()) {
        case ROLE:
          DbRole ttRole = context.getRole();
          // A role-scope context must carry a role. Without one this fails fast with a
          // NullPointerException.
          Preconditions.checkNotNull(ttRole);
          configsMap = ttRole.getConfigsMap();
          break;
        case ROLE_CONFIG_GROUP:
          DbService mr = context.getService();
          configsMap =
              mr.getServiceConfigsMap(context.getRoleConfigGroup());
          break;
        default:
          return null;
      }

      // This starts at 0, so if parsing fails the warning is logged and both bounds fall back to
      // the param's minimum.
      long childJavaOptsMaxHeap = 0L;
      try {
        childJavaOptsMaxHeap =
            MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP
                .extractFromStringMap(
                    configsMap, context.getService().getServiceVersion());
      } catch (ParamParseException e) {
        LOG.warn("Exception while computing " +
            getParamSpec().getDisplayName() + ": " + e.getMessage());
      }

      // Keep these values in MB for use in recommended range.
      long childJavaOptsMaxHeapMB = childJavaOptsMaxHeap / (1024 * 1024);

      // Worked example: 1073741824 bytes gives 1024 MB, so the lower bound is 256 and the upper
      // bound is floor(716.8) = 716. Each bound is then raised to at least the param's minimum.
      long realLowerBound = Math.max(getParamSpec().getMin(),
          (long) Math.floor(LOWER_BOUND * childJavaOptsMaxHeapMB));
      long realUpperBound = Math.max(getParamSpec().getMin(),
          (long) Math.floor(UPPER_BOUND * childJavaOptsMaxHeapMB));

      // The range is closed, so both bounds count as within the recommendation.
      return Range.closed(realLowerBound, realUpperBound);
    }
  }

  public GatewayRoleHandler(
      AbstractServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The superclass list is added to in place, so it must be a modifiable list.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new MapredReduceTasksRecommendation());
    validators.add(new MapredChildUlimitRecommendation());
    validators.add(new IOSortMBMinMaxRecommendation());
    // The replication check is given both the client replication param and the DFS connector
    // param.
    validators.add(new MapredSubmitReplicationValidator(
        MapReduceParams.CLIENT_MAPRED_SUBMIT_REPLICATION, MapReduceParams.DFS_CONNECTOR));
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MapReduceServiceHandler.RoleNames.GATEWAY;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(MapReduceParams.CLIENT_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // Every generated client file is written under this relative directory. File.getPath joins the
    // directory and name with the platform separator.
    String confDir = "hadoop-conf";

    cfgs.add(new XMLConfigFileGenerator(
        MapreduceConfigFileDefinitions.MAPRED_SITE,
        new File(confDir, "mapred-site.xml").getPath()));

    cfgs.add(new PropertiesConfigFileGenerator(
        MapreduceConfigFileDefinitions.LOG4J_PROPERTIES,
        new File(confDir, "log4j.properties").getPath()));

    cfgs.add(new PropertiesConfigFileGenerator(
        MapreduceConfigFileDefinitions.HADOOP_ENV,
        new File(confDir, "hadoop-env.sh").getPath(), true));

    // Both topology files keep the output names defined in CoreConfigFileDefinitions, but are
    // placed under the conf directory.
    cfgs.add(new TopologyMapConfigFileGenerator(
        CoreConfigFileDefinitions.TOPOLOGY_MAP_EVALUATOR,
        new File(confDir, CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName()).getPath()));

    cfgs.add(new TextConfigFileGenerator(
        CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_EVALUATOR,
        new File(confDir, CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG.getOutputFileName()).
        getPath()));

    // Proposed generators are kept alongside these five.
    return Sets.union(cfgs, proposed);
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform>
        getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // ImmutableMap.Builder.build rejects duplicate keys. The superclass map therefore must not
    // already hold DFS_CONNECTOR. This differs from a HashMap, where a later put would simply win.
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b =
        ImmutableMap.builder();
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    // This uses the false variant of the DFS client-config transform, with no file excluded.
    b.put(MapReduceParams.DFS_CONNECTOR, BaseMapReduceRoleHandler.getDfsCcTransform(false));
    return b.build();
  }
}
