/*
 * Wraps a path evaluator and rewrites its single result from comma-separated local paths into
 * comma-separated file URIs. The wrapped evaluator runs first. An empty result, or a service
 * version outside a non-empty supported set, is passed back unchanged; otherwise the value is
 * split, prefixed and rejoined.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Formats one or more files paths into file URIs.
 */
public class FileURIFormatterEvaluator extends AbstractConfigEvaluator {
  static final Joiner COMMA_JOINER = Joiner.on(",");

  static final Function<String, String> PATH_URI_TRANFORMER = new Function<String, String>() {
    @Override
    public String apply(String path) {
      return "file://" + path;
    }
  };

  private Set<Long> supportedVersions;

  private ConfigEvaluator pathEvaluator;

  /**
   * @param supportedVersions set of supported config version. If null, then all versions will be
   *          supported
   * @param pathEvaluator ConfigEvaluator that will return local paths
   */
  protected FileURIFormatterEvaluator(Set<Long> supportedVersions, ConfigEvaluator pathEvaluator) {
    super(null, null);

    this.pathEvaluator = pathEvaluator;

    if (supportedVersions == null) {
      // An empty set stands for all versions in the check inside evaluateConfig.
      this.supportedVersions = ImmutableSet.of();
    } else {
      this.supportedVersions = supportedVersions;
    }
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    List<EvaluatedConfig> evaluatedConfigs =
        pathEvaluator.evaluateConfig(sdp, service, role, rh, configs);
    if (evaluatedConfigs.isEmpty()) {
      return evaluatedConfigs;
    }

    // The wrapped evaluator may emit at most one config; two or more throw IllegalStateException.
    Preconditions.checkState(evaluatedConfigs.size() == 1);

    if (!supportedVersions.isEmpty() && !supportedVersions.contains(service.getServiceVersion())) {
      return evaluatedConfigs;
    }

    EvaluatedConfig ec = Iterables.getOnlyElement(evaluatedConfigs);
    // The name and final-config flag of the wrapped result are kept and only the value changes.
    // String.split drops trailing empty pieces, so "/a,/b," yields two URIs.
    EvaluatedConfig evaluatedConfigsURI =
        new EvaluatedConfig(ec.getName(), formatURIs(Lists.newArrayList(ec.getValue().split(","))),
            ec.isFinalConfig());
    return Lists.newArrayList(evaluatedConfigsURI);
  }

  static String formatURIs(List<String> paths) {
    List<String> uris = Lists.transform(paths, PATH_URI_TRANFORMER);
    return COMMA_JOINER.join(uris);
  }
}
