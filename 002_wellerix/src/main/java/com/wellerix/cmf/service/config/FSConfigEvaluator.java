/*
 * Produces the fair scheduler XML for a role as a single evaluated config named
 * "current_fair_scheduler". calculateCurrentFairSchedulerXml routes the work. A YARN service is
 * handled directly from its own configs. Any other role is looked up in ROLE_FS_SOURCE to find its
 * safety-valve param and its Yarn/MapReduce dependency param. A set safety valve wins; otherwise a
 * Yarn dependency sends the work through the ResourceManager's prepared configuration, Impala with
 * no Yarn uses its own allocations and rules, and anything else gets an empty allocations
 * document. Generated XML comes from choosing the schedule the rules select for the current
 * instant and serializing that schedule's allocations.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hive.exec.HiveExecutionServiceHandler;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.yarn.FSConfigRule;
import com.wellerix.cmf.service.yarn.FSConfigRuleRunner;
import com.wellerix.cmf.service.yarn.FSSerializer;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config evaluator for the Fair-Scheduler configuration of Yarn, Impala, and
 * Hive services.
 */
public class FSConfigEvaluator extends AbstractConfigEvaluator {

  /**
   * Minimal valid document, returned when there is nothing to generate: a Yarn service older than
   * CDH 5, a Yarn dependency without a ResourceManager, or a non-Impala role with no Yarn
   * dependency.
   */
  @VisibleForTesting
  static final String EMPTY_ALLOCATIONS = "<allocations/>";

  private static final Logger LOG = LoggerFactory
      .getLogger(FSConfigEvaluator.class);

  /**
   * Static, so every evaluator instance shares one runner; schedule selection reaches it through
   * getRuleRunner rather than this field, so a subclass can substitute it.
   */
  private static final FSConfigRuleRunner RULE_RUNNER = new FSConfigRuleRunner();

  /**
   * Per instance, because the legacy-syntax flag given to the constructor decides how this
   * serializer writes XML.
   */
  private final FSSerializer serializer;

  /**
   * Constructs a config evaluator with legacy syntax mode enabled.
   */
  public FSConfigEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Callers that do not choose a syntax mode get legacy syntax.
    this(roleTypesToEmitFor, true);
  }

  public FSConfigEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      boolean forceLegacySyntax) {
    super(roleTypesToEmitFor, null);
    this.serializer = new FSSerializer(forceLegacySyntax);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs,
      String propertyName) throws ConfigGenException {

    // Any failure is rethrown as ConfigGenException, including the IllegalArgumentException for an
    // unsupported role and the NullPointerException from missing allocations or rules.
    try {
      return ImmutableList.of(new EvaluatedConfig("current_fair_scheduler",
          calculateCurrentFairSchedulerXml(sdp, service, role, configs)));
    } catch (Exception e) {
      throw new ConfigGenException("Could not generate fair scheduler XML file.", e);
    }
  }

  /**
   * Where a role finds its fair scheduler configuration: an optional safety
   * valve, and the Yarn or MapReduce service it depends on.
   */
  private static class FsSource {

    private final ParamSpec<String> safetyValve;
    private final ServiceParamSpec yarnOrMrDependency;

    private FsSource(ParamSpec<String> safetyValve,
        ServiceParamSpec yarnOrMrDependency) {
      this.safetyValve = safetyValve;
      this.yarnOrMrDependency = yarnOrMrDependency;
    }
  }

  /**
   * Keyed by service type plus role type. Impala roles find their Yarn service through
   * YARN_FOR_RM, while all four HiveServer2 variants share the same safety valve and the
   * MAPREDUCE_YARN dependency, so adding a new Hive flavour needs its own entry here.
   */
  private static final ImmutableMap<ConfigLocator, FsSource> ROLE_FS_SOURCE =
      new ImmutableMap.Builder<ConfigLocator, FsSource>()
          .put(ImpalaServiceHandler.RoleNames.IMPALAD.getConfigLocator(),
              new FsSource(ImpalaParams.IMPALAD_FAIR_SCHEDULER_SAFETY_VALVE,
                  ImpalaParams.YARN_FOR_RM))
          .put(ImpalaServiceHandler.RoleNames.LLAMA.getConfigLocator(),
              new FsSource(ImpalaParams.LLAMA_FAIR_SCHEDULER_SAFETY_VALVE,
                  ImpalaParams.YARN_FOR_RM))
          .put(HiveServiceHandler.RoleNames.HIVESERVER2.getConfigLocator(),
              new FsSource(HiveParams.HS2_FAIR_SCHEDULER_SAFETY_VALVE,
                  HiveParams.MAPREDUCE_YARN))
          .put(HiveOnTezServiceHandler.RoleNames.HIVESERVER2.getConfigLocator(),
                  new FsSource(HiveParams.HS2_FAIR_SCHEDULER_SAFETY_VALVE,
                          HiveParams.MAPREDUCE_YARN))
          .put(HiveLlapServiceHandler.RoleNames.HIVESERVER2.getConfigLocator(),
                  new FsSource(HiveParams.HS2_FAIR_SCHEDULER_SAFETY_VALVE,
                          HiveParams.MAPREDUCE_YARN))
          .put(HiveExecutionServiceHandler.RoleNames.HIVESERVER2.getConfigLocator(),
                  new FsSource(HiveParams.HS2_FAIR_SCHEDULER_SAFETY_VALVE,
                          HiveParams.MAPREDUCE_YARN))
          .build();

  /**
   * Returns the fair scheduler XML that currently applies to the given role,
   * taken from a safety valve if set, otherwise generated from the configured
   * allocations and schedule rules.
   *
   * @param sdp
   * @param service
   * @param role
   * @param configs Config being generated
   * @return An XML string fit to be served to the Fair Scheduler
   * @throws Exception When the XML cannot be generated.
   */
  public String calculateCurrentFairSchedulerXml(ServiceDataProvider sdp, DbService service, DbRole role, Map<String, Object> configs) throws Exception {
    final String serviceType = service.getServiceType();
    // YARN is tested before the map lookup, so YARN roles need no ROLE_FS_SOURCE entry and the
    // role argument is not consulted for them.
    if ("YARN".equals(serviceType)) {
      return handleYarnService(configs, service);
    }

    final FsSource fsSource = ROLE_FS_SOURCE.get(
        ConfigLocator.getConfigLocator(serviceType, role.getRoleType()));
    // A service/role pair missing from ROLE_FS_SOURCE is rejected rather than given empty
    // allocations.
    if (null == fsSource) {
      throw new IllegalArgumentException("Unsupported role type for " +
          "fair-scheduler.xml generation: " + role.getRoleType());
    }

    // A null extracted value means the safety valve is unset, and generation falls through to the
    // dependency and Impala cases.
    if (null != fsSource.safetyValve) {
      final String safetyValve = fsSource.safetyValve.extract(configs);
      if (null != safetyValve) {
        return safetyValve;
      }
    }

    final DbService yarnOrMr = fsSource.yarnOrMrDependency.extract(configs);
    // The dependency param may name a MapReduce service. Only a YARN service leads to delegation;
    // a MapReduce or absent dependency falls through.
    if (null != yarnOrMr && "YARN".equals(
        yarnOrMr.getServiceType())) {
      return handleYarnDependent(sdp, service, yarnOrMr);
    }

    // Impala without a Yarn dependency schedules from its own allocation and rule params.
    if ("IMPALA".equals(serviceType)) {
      return handleStandaloneImpala(configs);
    }

    // No Yarn dependency and not Impala.
    return FSConfigEvaluator.EMPTY_ALLOCATIONS;
  }

  private String handleStandaloneImpala(Map<String, Object> configs) throws Exception {
    final SchedulableAllocations allocs =
        ImpalaParams.IMPALA_FS_SCHEDULED_ALLOCATIONS.extract(configs);

    final List<FSConfigRule> rules =
        ImpalaParams.IMPALA_FS_SCHEDULE_RULES.extract(configs);

    // True selects the Impala memory handling in the serializer; the Yarn path passes false.
    return calculateFairSchedulerXmlFromJsonParamSpecs(rules, allocs, true);
  }

  private String handleYarnDependent(ServiceDataProvider sdp, DbService dependent,
      DbService yarn) throws Exception {

    // Only the first ResourceManager returned by the Yarn service is used; its configuration
    // stands for the whole service.
    final DbRole rm = Iterables.getFirst(yarn.getRolesWithType(
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()), null);
    // A misconfigured dependency is logged and answered with empty allocations instead of failing
    // config generation.
    if (null == rm) {
      LOG.error("Service " + dependent.getDisplayName() + " configured with Yarn " +
          "dependency, but no ResourceManager found in Yarn service " +
          yarn.getDisplayName());
      return FSConfigEvaluator.EMPTY_ALLOCATIONS;
    }

    // Prepares the configuration with the ResourceManager's own role handler. As a result, the
    // dependent role sees the same safety valve, allocations and rules that the Yarn service uses
    // for itself.
    final RoleHandler rmRh = sdp.getServiceHandlerRegistry().getRoleHandler(rm);
    return handleYarnService(rmRh.prepareConfiguration(rm), yarn);
  }

  private String handleYarnService(Map<String, Object> configs, DbService service)
      throws Exception {
    // The ResourceManager safety valve overrides any scheduled allocations.
    final String safetyValveXml =
        YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE.extract(configs);
    if (null != safetyValveXml) {
      return safetyValveXml;
    }

    // No schedules before CDH 5.
    if (service.getServiceVersion().lessThan(CdhReleases.CDH5_0_0)) {
      // The version tested is the Yarn service's own, even when this runs on behalf of a dependent
      // Hive or Impala role.
      return FSConfigEvaluator.EMPTY_ALLOCATIONS;
    }

    final SchedulableAllocations allocs =
        YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS.extract(configs);
    final List<FSConfigRule> rules =
        YarnParams.YARN_FS_SCHEDULE_RULES.extract(configs);
    return calculateFairSchedulerXmlFromJsonParamSpecs(rules, allocs, false);
  }

  /**
   * Returns an XML string for the allocations of the schedule that the rules
   * select for now.
   *
   * Exposed for testing.
   *
   * @param scheduledRules Rules selecting the schedule.
   * @param scheduledAllocs Allocations per schedule.
   * @return An XML configuration as string.
   * @throws JAXBException If serialization fails.
   */
  @VisibleForTesting
  String calculateFairSchedulerXmlFromJsonParamSpecs(
      List<FSConfigRule> scheduledRules,
      SchedulableAllocations scheduledAllocs,
      boolean useImpalaMaxMemory)
      throws JAXBException,
      FSSerializer.InvalidQueueResourcesException,
      FSSerializer.InvalidQueueException,
      UnsupportedEncodingException {

    // Both must be present; an unset allocations or rules param fails here.
    Preconditions.checkNotNull(scheduledAllocs);
    Preconditions.checkNotNull(scheduledRules);

    // Picks the schedule that applies now.
    final String scheduleName =
        getRuleRunner().computeScheduleForInstant(DateTime.now(), scheduledRules);

    // The schedule is picked from the current wall-clock time, so identical inputs can yield
    // different XML when evaluated at different times.
    return generateXmlForSchedule(scheduledAllocs,
        scheduleName,
        useImpalaMaxMemory);
  }

  /**
   * Serializes the allocations of the named schedule to XML.
   *
   * @throws JAXBException If serialization fails.
   */
  @VisibleForTesting
  String generateXmlForSchedule(SchedulableAllocations allocs,
      String scheduleName,
      boolean useImpalaMaxMemory)
      throws JAXBException,
      FSSerializer.InvalidQueueResourcesException,
      FSSerializer.InvalidQueueException,
      UnsupportedEncodingException {

    // Two steps: reduce the allocations to those of the chosen schedule, then serialize them with
    // the chosen memory handling.
    return serializer.toXml(
        serializer.getAllocationsForSchedule(allocs, scheduleName), useImpalaMaxMemory);
  }

  /**
   * @return The shared rule runner.
   */
  @VisibleForTesting
  FSConfigRuleRunner getRuleRunner() {
    return RULE_RUNNER;
  }
}
