package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A custom evaluator class for paths. Performs standard path
 * evaluations, but also allows PathParamSpecs to be prefixed
 * with the base HDFS path of the cluster.
 */
public class PathParamSpecEvaluator extends ParamSpecEvaluator<String> {

  /**
   * Prefixes absolute path values with the cluster's base path prefix when the spec asks for it
   * and the cluster is a compute cluster with a local data context.
   */
  private static Logger LOG = LoggerFactory.getLogger(PathParamSpecEvaluator.class);

  // Whether paths are prefixed with the base HDFS path
  private boolean translateToBaseHdfs = false;

  public PathParamSpecEvaluator(PathParamSpec paramSpec) {
    super(paramSpec);
    translateToBaseHdfs = paramSpec.isTranslateToBaseHdfs();
  }

  /**
   * Checks if a path should be translated to the base HDFS directory: there is an
   * evaluated value and the cluster is a compute cluster with a local data context.
   */
  public static boolean shouldTranslateToBaseHdfs(EvaluatedConfig config, ConfigEvaluationContext context) {
    DbCluster cluster = context.getClusterFromScope();
    // The cluster is dereferenced unconditionally, so this requires the context to supply a
    // cluster from its scope.
    return config != null
        && cluster.isCompute()
        // We don't want to prefix with the base URI if the data context is remote.
        && !cluster.getFromDataContext().isRemote();
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> result = super.evaluateConfig(context, propertyName);
    // getOnlyElement fails if the base evaluator returned more than one config; an empty result
    // gives null, and null makes shouldTranslateToBaseHdfs return false.
    EvaluatedConfig config = Iterables.getOnlyElement(result, null);

    // Handle prefixing the value with the base hdfs prefix
    if (translateToBaseHdfs && shouldTranslateToBaseHdfs(config, context)) {
      String baseValue = config.getValue();

      // only translate absolute paths
      if (baseValue.startsWith("/")) {
        String basePathPrefix = DataContextConnectorServiceHandler.getBasePathPrefix(
            context.getClusterFromScope());
        // With no base prefix available the value is returned unchanged rather than failing. For
        // example, prefix "/base" and value "/user/x" give "/base/user/x"; the two are
        // concatenated with no separator.
        if (basePathPrefix != null) {
          String newValue = basePathPrefix + baseValue;
          LOG.debug("Path translated from {} to {}", baseValue, newValue);
          return ImmutableList.of(config.newValue(newValue));
        }
      }
    }
    return result;
  }
}
