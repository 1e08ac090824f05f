/*
 * Computes where a role's stack-collection output goes and emits it as one config named
 * "stacks_collection_log_file", or nothing when the role has no log file. The directory is read
 * from the STACKS_COLLECTION_DIRECTORY parameter in the context's configs. If that is unset, it
 * falls back to the role's log directory plus a "stacks" or "jstacks" subfolder picked by cluster
 * version. The static getStacksLogFile runs the evaluator directly, without a file generator, and
 * unwraps its single result.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.util.List;
import java.util.Map;

public class StacksLogFileEvaluator extends AbstractGenericConfigEvaluator {

  public StacksLogFileEvaluator() {
    super(null, null);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    RoleHandler rh = context.getRh();
    DbRole role = context.getRole();
    Map<String, Object> configs = context.getConfigs();
    Preconditions.checkNotNull(rh);
    Preconditions.checkNotNull(role);

    // A role with no log file yields an empty list, so the config is left out of generated files
    // entirely.
    String logFile = rh.getLogFileName(role);
    if (logFile == null) {
      return ImmutableList.of();
    }

    String stacksDirectory = rh.getConfigSpec().getParam(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY).extract(configs);
    if (stacksDirectory == null) {
      stacksDirectory = getDefaultStacksDirectory(rh, role);
    }

    // The file is named after the log file with a ".stacks" suffix. For example, "/var/log/app/"
    // and "app.log" give "/var/log/app//app.log.stacks", which simplifyPath collapses to
    // "/var/log/app/app.log.stacks".
    return ImmutableList.of(new EvaluatedConfig("stacks_collection_log_file",
        Files.simplifyPath(String.format("%s/%s.stacks", stacksDirectory, logFile))));
  }

  public static String getDefaultStacksDirectory(RoleHandler roleHandler, DbRole role) {
    Preconditions.checkNotNull(roleHandler);
    Preconditions.checkNotNull(role);
    String logDirectory = roleHandler.getLogDirectory(role);

    if (logDirectory == null) {
      return null;
    }

    String stacksDir = "stacks";
    DbCluster cluster = role.getHost().getCluster();
    // A host without a cluster keeps the "stacks" name; only clusters whose version is in that
    // constant set get "jstacks".
    if (cluster != null && Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0.contains(cluster.getCdhVersion())) {
      stacksDir = "jstacks";
    }

    return Files.simplifyPath(String.format("%s/%s", logDirectory, stacksDir));
  }

  /**
   * Gets the stacks log file of the given role.
   * We just invoke the evaluator but don't use the config file generator itself.
   */
  public static String getStacksLogFile(ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    StacksLogFileEvaluator evaluator = new StacksLogFileEvaluator();
    List<EvaluatedConfig> evaluatedConfigs = evaluator.evaluateConfig(
        sdp,
        service,
        role,
        rh,
        configs);
    // getOnlyElement throws when the list is empty, so this fails for a role whose handler reports
    // no log file name.
    return Iterables.getOnlyElement(evaluatedConfigs).getValue();
  }
}
