package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.yarn.Allocations;
import com.wellerix.cmf.service.yarn.FSConfigRule;
import com.wellerix.cmf.service.yarn.FSConfigRuleRunner;
import com.wellerix.cmf.service.yarn.FSSerializer;
import com.wellerix.cmf.service.yarn.Queue;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Evaluator used on an Impala role config group, to dynamically generate the pool scheduling
 * properties in llama-site.xml based on the active Fair Scheduler allocations file.
 *
 * For an Impala service with RM dependency, the Fair Scheduler Allocations is retrieved directly
 * from the corresponding YARN service. For a standalone Impala, the Fair Scheduler Allocations
 * is retrieved from the local Impala service.
 */
public class ImpalaLlamaSitePoolConfigsEvaluator extends AbstractConfigEvaluator {
  @VisibleForTesting
  static final String MAX_QUEUED_QUERIES_PREFIX
      = "llama.am.throttling.maximum.queued.reservations.";
  @VisibleForTesting
  static final String MAX_QUERIES_RUNNING_PREFIX =
      "llama.am.throttling.maximum.placed.reservations.";
  @VisibleForTesting
  static final String QUEUE_TIMEOUT_PREFIX =
      "impala.admission-control.pool-queue-timeout-ms.";
  @VisibleForTesting
  static final String DEFAULT_QUERY_OPTIONS_PREFIX =
      "impala.admission-control.pool-default-query-options.";
  @VisibleForTesting
  static final String MAX_QUERY_MEM_LIMIT_BYTES =
      "impala.admission-control.max-query-mem-limit.";
  @VisibleForTesting
  static final String MIN_QUERY_MEM_LIMIT_BYTES =
      "impala.admission-control.min-query-mem-limit.";
  @VisibleForTesting
  static final String CLAMP_MEM_LIMIT_QUERY_OPTION =
      "impala.admission-control.clamp-mem-limit-query-option.";

  private static final FSConfigRuleRunner RULE_RUNNER = new FSConfigRuleRunner();
  private static final FSSerializer UTIL = new FSSerializer(true);

  public ImpalaLlamaSitePoolConfigsEvaluator() {
    // Applies to all role types, and is keyed by the impalad llama-site safety valve property
    // names.
    super(Collections.<Enum<?>> emptySet(),
          ImpalaParams.IMPALAD_LLAMA_SITE_SAFETY_VALVE.getPropertyNameMap());
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs,
      String propertyName) throws ConfigGenException {
    try {
      return generateLlamaSitePoolConfigs(sdp, service, role, rh, configs);
    } catch (Exception e) {
      throw new ConfigGenException("Could not generate pool properties for llama-site", e);
    }
  }

  private List<EvaluatedConfig> generateLlamaSitePoolConfigs(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs)
      throws Exception {
    // If the user has specified fair-scheduler.xml code, we should respect their settings,
    // and shouldn't add any llama-site.xml configs of our own that might conflict.
    ParamSpec<String> safetyValveParamSpec;
    // Only IMPALAD and LLAMA roles have a fair-scheduler safety valve. Any other role type is
    // rejected.
    if (ImpalaServiceHandler.RoleNames.IMPALAD.name().equals(role.getRoleType())) {
      safetyValveParamSpec = ImpalaParams.IMPALAD_FAIR_SCHEDULER_SAFETY_VALVE;
    } else if (ImpalaServiceHandler.RoleNames.LLAMA.name().equals(role.getRoleType())) {
      safetyValveParamSpec = ImpalaParams.LLAMA_FAIR_SCHEDULER_SAFETY_VALVE;
    } else {
      throw new IllegalArgumentException("Unsupported role type: " + role.getRoleType());
    }

    // Any user-supplied fair-scheduler content disables all generated pool configs, to avoid
    // conflicts.
    if (safetyValveParamSpec.extract(configs) != null) {
      return Collections.emptyList();
    }

    DbService yarnDependency = ImpalaParams.YARN_FOR_RM.extract(configs);
    if (yarnDependency != null) {
      // With an RM dependency, allocations come from the YARN ResourceManager. Otherwise they come
      // from Impala's own configs.
      return handleImpalaWithRm(sdp, yarnDependency);
    } else {
      return handleStandaloneImpala(configs);
    }
  }

  private List<EvaluatedConfig> handleStandaloneImpala(Map<String, Object> configs)
      throws Exception {
    SchedulableAllocations allocs = ImpalaParams.IMPALA_FS_SCHEDULED_ALLOCATIONS.extract(configs);
    List<FSConfigRule> rules = ImpalaParams.IMPALA_FS_SCHEDULE_RULES.extract(configs);
    return createEvaluatedConfigs(getCurrentAllocations(allocs, rules));
  }

  private List<EvaluatedConfig> handleImpalaWithRm(ServiceDataProvider sdp,
      DbService yarnDependency) throws Exception {
    // The role handler is looked up before the role exists check. It is used only if an RM is
    // found.
    RoleHandler rmRh = sdp.getServiceHandlerRegistry().getRoleHandler(yarnDependency,
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    // Only the first ResourceManager is read. Under HA, the roles are assumed to share scheduler
    // settings.
    DbRole rm = Iterables.getFirst(yarnDependency.getRolesWithType(
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()), null);
    if (rm == null) {
      // If the depending Yarn service doesn't have a RM, the Impala llama-site pool configs
      // will be empty.
      return Collections.emptyList();
    }
    Map<String, Object> rmConfigs = rmRh.prepareConfiguration(rm);
    // If the user has code in yarn's fair-scheduler.xml safety valve, we should not add
    // configs to llama-site.xml, since the custom configuration may conflict.
    if (YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE.extract(rmConfigs) != null) {
      return Collections.emptyList();
    }

    SchedulableAllocations allocs =
        YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS.extract(rmConfigs);
    List<FSConfigRule> rules = YarnParams.YARN_FS_SCHEDULE_RULES.extract(rmConfigs);
    return createEvaluatedConfigs(getCurrentAllocations(allocs, rules));
  }

  /**
   * Convert the allocation schedule to llama-site.xml configs.
   */
  @VisibleForTesting
  List<EvaluatedConfig> createEvaluatedConfigs(Allocations allocs) {
    List<EvaluatedConfig> result = Lists.newArrayList();
    // A null prefix marks the top level, so top-level queue names get no leading dot.
    populateConfigs(null, allocs.queues, result);
    return result;
  }

  /**
   * Recursively descend through the Queues to generate llama-site.xml configs.
   * @param prefix Queue's parent queue name, excluding the 'root.' prefix. Named 'prefix' because
   * it is prepended to generate the absolute queue name, not the parent queue's name.
   */
  private void populateConfigs(String prefix, List<Queue> queues,
      List<EvaluatedConfig> configs) {
    if (queues == null || queues.isEmpty()) {
      return;
    }
    for (Queue queue : queues) {
      // Absolute queue name is assumed to not include the "root." prefix.
      String absoluteQueueName;
      if (prefix == null) {
        absoluteQueueName = queue.name;
      } else {
        // Builds dotted names from the parent path. For example, child "b" under "a" becomes
        // "a.b", giving the key MAX_QUERIES_RUNNING_PREFIX + "a.b".
        absoluteQueueName = prefix + "." + queue.name;
      }
      if (queue.impalaMaxRunningQueries != null) {
        configs.add(new EvaluatedConfig(MAX_QUERIES_RUNNING_PREFIX + absoluteQueueName,
            queue.impalaMaxRunningQueries.toString()));
      }
      if (queue.impalaMaxQueuedQueries != null) {
        configs.add(new EvaluatedConfig(MAX_QUEUED_QUERIES_PREFIX + absoluteQueueName,
            queue.impalaMaxQueuedQueries.toString()));
      }
      if (queue.impalaQueueTimeout != null) {
        configs.add(new EvaluatedConfig(QUEUE_TIMEOUT_PREFIX + absoluteQueueName,
            queue.impalaQueueTimeout.toString()));
      }
      // One default-options entry is emitted if either the mem limit or any explicit option is
      // set.
      if (queue.impalaDefaultQueryMemLimit != null ||
          (queue.impalaDefaultQueryOptions != null && !queue.impalaDefaultQueryOptions.isEmpty())) {
        configs.add(new EvaluatedConfig(DEFAULT_QUERY_OPTIONS_PREFIX + absoluteQueueName,
            getImpalaQueueDefaultQueryOptions(queue)));
      }
      if (queue.impalaMaxQueryMemLimit != null) {
        configs.add(new EvaluatedConfig(MAX_QUERY_MEM_LIMIT_BYTES + absoluteQueueName,
            queue.impalaMaxQueryMemLimit.toString()));
      }
      if (queue.impalaMinQueryMemLimit != null) {
        configs.add(new EvaluatedConfig(MIN_QUERY_MEM_LIMIT_BYTES + absoluteQueueName,
            queue.impalaMinQueryMemLimit.toString()));
      }
      if (queue.impalaClampMemLimitQueryOption != null) {
        configs.add(new EvaluatedConfig(CLAMP_MEM_LIMIT_QUERY_OPTION + absoluteQueueName,
            queue.impalaClampMemLimitQueryOption.toString()));
      }
      // Children are visited depth-first right after their parent, so output order follows the
      // tree.
      populateConfigs(absoluteQueueName, queue.queues, configs);
    }
  }

  /**
   * Returns the value of impala default query options to use in the
   * impala.admission-control.pool-default-query-options.&lt;queueName&gt; setting.
   */
  private String getImpalaQueueDefaultQueryOptions(Queue queue) {
    List<String> parts = Lists.newLinkedList();

    if (queue.impalaDefaultQueryMemLimit != null) {
      // The query option is in MB.
      parts.add("mem_limit=" + queue.impalaDefaultQueryMemLimit.toString() + "m");
    }

    Map<String, String> queryOptions = queue.impalaDefaultQueryOptions;
    if (queryOptions != null && !queryOptions.isEmpty()) {
      for (Map.Entry<String, String> entry : queryOptions.entrySet()) {
        parts.add(entry.getKey() + "=" + entry.getValue());
      }
    }
    // The mem_limit entry always comes first, followed by the map's options in iteration order,
    // joined by commas.
    return Joiner.on(",").join(parts);
  }

  /**
   * @return The Allocations schedule for the current datetime.
   */
  private Allocations getCurrentAllocations(SchedulableAllocations sAllocs,
      List<FSConfigRule> rules) throws Exception {
    // The schedule depends on the current time, so output can differ between runs as schedule
    // rules switch.
    String scheduleName = getRuleRunner().computeScheduleForInstant(DateTime.now(), rules);
    return UTIL.getAllocationsForSchedule(sAllocs, scheduleName);
  }

  /**
   * Allows overriding by tests.
   */
  @VisibleForTesting
  FSConfigRuleRunner getRuleRunner() {
    return RULE_RUNNER;
  }
}
