/*
 * Defines the MapReduce 2 gateway (client) role of a YARN service: its validators, client params,
 * client config files and dependency client configs. The validators check client settings against
 * each other and against service-wide values, such as map memory against the largest NodeManager
 * container memory and AM attempts against the YARN retry limit. Every generated config file is
 * written under the yarn-conf/ subdirectory, and the DFS dependency's client config is added with
 * the same directory name.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HeapSizeValidation;
import com.wellerix.cmf.service.config.MR2ConfigFileDefinitions;
import com.wellerix.cmf.service.config.MapRedHeapSizeValidation;
import com.wellerix.cmf.service.config.MapredSubmitReplicationValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.TopologyMapConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MR2GatewayRoleHandler extends AbstractGatewayRoleHandler {

  public MR2GatewayRoleHandler(AbstractServiceHandler serviceHandler,
                               ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  /**
   * Computes the largest container memory across all NodeManager roles of the service and uses it
   * as the upper bound for the gateway map memory check, e.g. NodeManagers with 8192 and 16384
   * give 16384.
   */
  private static final RelativeValueValidator.ComputedValue<Long>
      MAX_CONTAINER_MEMORY_IN_NM_ROLES =
      new RelativeValueValidator.ComputedValue<Long>() {
        @Override
        public Long getValue(ValidationContext context) throws
            ConfigGenException, ParamParseException {
          String nmtype =
              YarnServiceHandler.RoleNames.NODEMANAGER.toString();
          Collection<DbRole> nodeManagers =
              context.getService().getRolesWithType(nmtype);
          // An empty role list throws a config error, since Collections.max would otherwise fail
          // on an empty list.
          if (nodeManagers.isEmpty()) {
            throw new ConfigGenException("No NodeManager roles available");
          }
          List<Long> values = Lists.newArrayList();
          for (ConfigValueProvider nm : nodeManagers) {
            values.add(YarnParams.NM_CONTAINER_MEMORY.extract(nm));
          }
          return Collections.max(values);
        }

        @Override
        public String getNameForMessage() {
          return YarnParams.NM_CONTAINER_MEMORY.getDisplayName();
        }
      };

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    // These are appended after the base validators. Each heap validator pairs a container memory
    // param with its max heap param, and the map and reduce checks also use the heap-to-memory
    // ratio. The sort buffer check reports its error only when the predicate below returns true.
    validators.addAll(ImmutableList.of(
        new MapredSubmitReplicationValidator(
            MR2Params.CLIENT_MAPRED_SUBMIT_REPLICATION,
            YarnParams.DFS_CONNECTOR),
        new HeapSizeValidation(MR2Params.AM_RESOURCE_MB,
            MR2Params.AM_MAX_HEAP),
        new MapRedHeapSizeValidation(
            MR2Params.MAP_MEMORY_MB, MR2Params.CLIENT_MAPRED_MAP_TASK_MAX_HEAP,
            MR2Params.MAPRED_JOB_HEAP_MEMORY_MB_RATIO),
        new RelativeValueValidator(MR2Params.MAP_MEMORY_MB,
            RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL,
            MAX_CONTAINER_MEMORY_IN_NM_ROLES,
            "message.relativeValueValidator.maxGWMapMemInMr2GreaterThanContainer",
            true, "yarn_mapreduce_gw_map_memory_validator"),
        ConditionalErrorParamSpecValidator.builder(serviceProvider,
            MR2Params.CLIENT_IO_SORT_MB,
            "map_sort_buffer_validator",
            "message.mapreduce.validator.map_sort_buffer_validator.error")
            .condition(new MapSortBufferRelativeConfigEvalPredicate()).build(),
        new MapRedHeapSizeValidation(
            MR2Params.REDUCE_MEMORY_MB,
            MR2Params.CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP,
            MR2Params.MAPRED_JOB_HEAP_MEMORY_MB_RATIO),
        new RelativeValueValidator(serviceProvider,
            MR2Params.MR_AM_MAX_ATTEMPTS,
            RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL,
            YarnParams.RM_AM_MAX_RETRIES,
            "message.relativeValueValidator.maxAttemptsInMr2GreaterThanYarn",
            true, "yarn_mapreduce_max_attempts_validator")
    ));
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return YarnServiceHandler.RoleNames.GATEWAY;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a union view of the client params and the proposed ones.
    return Sets.union(MR2Params.MAPREDUCE_CLIENT_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // Every output path gets this prefix, so each file lands in yarn-conf, the same name used as
    // the source directory in MR2ClientConfigHandler's metadata.
    String subdir = "yarn-conf/";
    ImmutableSet.Builder<ConfigFileGenerator> b = ImmutableSet.builder();
    // Each generator pairs a definition or evaluator with a path under yarn-conf/, reusing the
    // output file names of the daemon definitions; only hadoop-env.sh is named directly here.
    b.add(new XMLConfigFileGenerator(YarnConfigFileDefinitions.YARN_SITE,
            subdir + YarnConfigFileDefinitions.YARN_SITE_XML.getOutputFileName()),
        new XMLConfigFileGenerator(MR2ConfigFileDefinitions.MAPRED_SITE,
            subdir + MR2ConfigFileDefinitions.MAPRED_SITE_XML.getOutputFileName()),
        new PropertiesConfigFileGenerator(
            MR2ConfigFileDefinitions.HADOOP_ENV,
            subdir + "hadoop-env.sh", true),
        new PropertiesConfigFileGenerator(
            YarnConfigFileDefinitions.LOG4J_PROPERTIES,
            subdir + YarnConfigFileDefinitions.LOG4J_PROP.getOutputFileName()),
        new TopologyMapConfigFileGenerator(
            CoreConfigFileDefinitions.TOPOLOGY_MAP_EVALUATOR,
            subdir + CoreConfigFileDefinitions
                .TOPOLOGY_MAP_CFG.getOutputFileName()),
        new TextConfigFileGenerator(
            CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_EVALUATOR,
            subdir + CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG
                .getOutputFileName()));
    // Returns only these six generators; the proposed set is not included.
    return b.build();
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform>
      getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b =
        ImmutableMap.builder();
    // The base transforms are added first; ImmutableMap.Builder rejects duplicate keys at build
    // time, so the base map must not already contain DFS_CONNECTOR.
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    b.put(YarnParams.DFS_CONNECTOR,
        BaseYarnRoleHandler.getDfsCcTransform("yarn-conf"));
    return b.build();
  }

  /**
   * Returns true when the client sort buffer exceeds the map task memory, which triggers the
   * validator's error. A non-positive map memory, or a failure to evaluate either value, counts as
   * no error. For example, a sort buffer of 512 with map memory of 256 gives true, while 256 with
   * 1024 gives false.
   */
  private final class MapSortBufferRelativeConfigEvalPredicate
      implements ConfigEvaluationPredicate {

    @Override
    public boolean checkCondition(ServiceDataProvider sdp, DbService service,
        DbRole role, RoleHandler rh, Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

      ConfigEvaluationContext evalContext = ConfigEvaluationContext.of(sdp,
          service, role, rh, configs);

      try {
        Long mapMemory = ConfigEvaluatorHelpers.getParamSpecValue(evalContext,
            MR2Params.MAP_MEMORY_MB);
        if (mapMemory <= 0) {
          return false;
        }
        Long sortBuffer = ConfigEvaluatorHelpers.getParamSpecValue(evalContext,
            MR2Params.CLIENT_IO_SORT_MB);
        return sortBuffer > mapMemory;
      } catch (ConfigGenException ignored) {
        return false;
      }

    }
  }
}
