/*
 * Produces one Hue config section whose name can depend on the service version. A range map from
 * releases to section names picks the name. The section is evaluated only when the service version
 * falls in a mapped range and the optional predicate passes. Evaluation concatenates the child
 * evaluators' results in list order, and the argument-list methods convert to and from a
 * ConfigEvaluationContext.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;

public class HueConfigSectionEvaluator extends AbstractConfigEvaluator
    implements ConfigSectionEvaluator {

  /**
   * Maps release ranges to section names; the single-name constructors map the whole all-versions
   * range to one name.
   */
  private final RangeMap<Release, String> versionedSections;
  private final List<? extends GenericConfigEvaluator> evaluators;
  private final ConfigEvaluationPredicate ce;

  HueConfigSectionEvaluator(String section,
      List<? extends GenericConfigEvaluator> evaluators) {
    this(section, null, evaluators);
  }

  HueConfigSectionEvaluator(RangeMap<Release, String> versionedSections,
      List<? extends GenericConfigEvaluator> evaluators) {
    this(versionedSections, null, evaluators);
  }

  HueConfigSectionEvaluator(String section,
      ConfigEvaluationPredicate ce,
      List<? extends GenericConfigEvaluator> evaluators) {
    this(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, section), ce, evaluators);
  }
  HueConfigSectionEvaluator(RangeMap<Release, String> versionedSections,
      ConfigEvaluationPredicate ce,
      List<? extends GenericConfigEvaluator> evaluators) {
    super(null, null);
    this.versionedSections = versionedSections;
    this.ce = ce;
    this.evaluators = evaluators;
  }

  String getSection(DbService hue) {
    // Returns null when the service version lies outside every range.
    return versionedSections.get(hue.getServiceVersion());
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName)
          throws ConfigGenException {
    // Bundles the separate arguments into a context and reuses the context-based evaluation.
    return evaluateConfig(ConfigEvaluationContext.of(sdp, service, role, rh, configs));
  }

  public boolean shouldEvaluate(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs)
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // An unmapped version has no section name, so the section is skipped without consulting the
    // predicate.
    if (versionedSections.get(service.getServiceVersion()) == null) {
      return false;
    }

    // With no predicate, a mapped version is always evaluated.
    return ce == null ? true : ce.checkCondition(sdp, service, role, rh, configs);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx)
      throws ConfigGenException {
    List<EvaluatedConfig> ecs = Lists.newArrayList();

    // Add evaluator results
    for (GenericConfigEvaluator ce : evaluators) {
      // This loop variable ce shadows the predicate field of the same name and refers to each
      // child evaluator.
      ecs.addAll(ce.evaluateConfig(ctx));
    }

    return ecs;
  }

  @Override
  public String getSection(ConfigEvaluationContext ctx) {
    return getSection(ctx.getService());
  }

  @Override
  public boolean shouldEvaluate(ConfigEvaluationContext ctx)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    return shouldEvaluate(ctx.getSdp(), ctx.getService(), ctx.getRole(), ctx.getRh(), ctx.getConfigs());
  }
}
