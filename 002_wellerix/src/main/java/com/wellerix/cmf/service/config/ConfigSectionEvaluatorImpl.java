/*
 * Groups child evaluators under one section whose name can vary by release. The static factories
 * normalise their inputs into a release-to-name range map plus an optional predicate; the
 * unversioned forms map the all-versions range to a single name. shouldEvaluate gates first on
 * whether the release falls in any range and then on the predicate, while evaluateConfig
 * concatenates every child's results in list order.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.List;

/**
 * An implementation of {@link ConfigSectionEvaluator}.
 *
 */
public class ConfigSectionEvaluatorImpl extends
    AbstractGenericConfigEvaluator implements ConfigSectionEvaluator {

  /**
   * Release ranges mapped to section names; a release outside every range has no section.
   */
  private final RangeMap<Release, String> versionedSections;
  private final List<? extends GenericConfigEvaluator> evaluators;
  private final GenericConfigEvaluationPredicate ce;

  public static ConfigSectionEvaluator of(String section,
      List<? extends GenericConfigEvaluator> evaluators) {
    Preconditions.checkNotNull(section);
    Preconditions.checkNotNull(evaluators);

    // Delegates with no predicate, so the section depends only on the release lookup.
    return of(section, null, evaluators);
  }

  public static ConfigSectionEvaluator versioned(
      RangeMap<Release, String> versionedSections,
      List<GenericConfigEvaluator> evaluators) {
    Preconditions.checkNotNull(versionedSections);
    Preconditions.checkNotNull(evaluators);

    return versioned(versionedSections, null, evaluators);
  }

  public static ConfigSectionEvaluator of(String section,
      GenericConfigEvaluationPredicate ce,
      List<? extends GenericConfigEvaluator> evaluators) {
    Preconditions.checkNotNull(section);
    Preconditions.checkNotNull(evaluators);
    // Wraps the single name in a range map over all versions, so getSection returns it for any
    // release inside that range.
    return versioned(
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, section),
        ce, evaluators);
  }

  public static ConfigSectionEvaluator versioned(
      RangeMap<Release, String> versionedSections,
      GenericConfigEvaluationPredicate ce,
      List<? extends GenericConfigEvaluator> evaluators) {
    Preconditions.checkNotNull(versionedSections);
    Preconditions.checkNotNull(evaluators);
    return new ConfigSectionEvaluatorImpl(versionedSections, ce, evaluators);
  }

  private ConfigSectionEvaluatorImpl(
      RangeMap<Release, String> versionedSections,
      GenericConfigEvaluationPredicate ce,
      List<? extends GenericConfigEvaluator> evaluators) {
    super(null, null);
    Preconditions.checkNotNull(versionedSections);
    Preconditions.checkNotNull(evaluators);
    this.versionedSections = versionedSections;
    this.ce = ce;
    this.evaluators = evaluators;
  }

  @Override
  public String getSection(ConfigEvaluationContext context) {
    // Looks up the section name for the context's release; a release in no range yields null.
    return (null != versionedSections) ? versionedSections.get(context
        .getRelease()) : context.getTypeEnum().name().toLowerCase();
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName) throws ConfigGenException {
    List<EvaluatedConfig> ecs = Lists.newArrayList();

    // Each child is evaluated with the context alone and its results appended in list order, so
    // entries from different children are all kept, duplicates included.
    for (GenericConfigEvaluator ce : evaluators) {
      ecs.addAll(ce.evaluateConfig(context));
    }
    return ecs;
  }

  @Override
  public boolean shouldEvaluate(ConfigEvaluationContext context)
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Version check
    if (null != versionedSections  &&
          null == versionedSections.get(context.getRelease())) {
      // A release outside every configured range disables the section before the predicate is
      // consulted.
      return false;
    }
    // With no predicate the section applies to every release that has a name.
    return (ce == null) ? true : ce.checkCondition(context);
  }
}
