/*
 * Turns a runner description (program, arguments, environment, exit codes) into a DbProcess that
 * always runs the fixed wrapper script `CSD_SCRIPT`, with the real program passed in the
 * environment. The public `makeProcess` unpacks a RunnerDescriptor, and the other overloads fill
 * defaults. All of them end in the ten-argument `prepareProcess`, which fills user, group,
 * arguments, environment, resources, status links and configuration data from one configuration
 * map prepared by the DaemonRoleHandler. The environment is built in one map in a fixed order, so
 * each later source overrides earlier keys. Arguments and the finished environment are
 * interpolated with the CSD variable provider.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class to make DbProcess objects from RunnerDescriptors.
 */
@Component
public class RunnerDescriptorProcessFactory {

  @VisibleForTesting
  static final String CSD_SCRIPT = "csd/csd.sh";
  @VisibleForTesting
  static final String CSD_SCRIPT_KEY = "CM_CSD_SCRIPT";
  @VisibleForTesting
  static final String ZK_PRINC_KEY = "ZK_PRINCIPAL_NAME";
  @VisibleForTesting
  static final String RUN_COMMON_SCRIPT_KEY = "RUN_COMMON_CM_SCRIPT";

  private final ServiceDataProvider sdp;
  private final StringInterpolator stringInterpolator;

  @Autowired
  public RunnerDescriptorProcessFactory(ServiceDataProvider sdp,
      StringInterpolator  stringInterpolator) {
    this.sdp = sdp;
    this.stringInterpolator = stringInterpolator;
  }

  /**
   * Creates the default process name for a RoleHandler. This is suitable for
   * cases with only one auxiliary process.
   *
   * @param rh the RoleHandler to create a process for
   * @param suffix the suffix appended to the process name
   * @return a unique string for the process derived from the RoleHandler
   */
  public String buildProcessName(RoleHandler rh, String suffix) {
    // Example: service type "HDFS", role name "namenode" and suffix "stop" give
    // "hdfs-NAMENODE-stop".
    return String.format("%s-%s-%s",
        rh.getServiceHandler().getServiceType().toLowerCase(),
        rh.getRoleName().toUpperCase(),
        suffix);
  }

  /**
   * Makes a DbProcess from a RunnerDescriptor.
   *
   * @param processName the name of the process
   * @param dbRole the DbRole this process belongs to
   * @param rh the DaemonRoleHandler this process belongs to
   * @param runner the runner descriptor representing this process
   * @return a new DbProcess
   */
  public DbProcess makeProcess(
      String processName,
      DbRole dbRole,
      DaemonRoleHandler rh,
      RunnerDescriptor runner) {

    // Fields are passed in the order of the eight-argument overload: environment, referenced
    // environment, then expected exit codes.
    return makeProcess(
        processName,
        dbRole,
        rh,
        runner.getProgram(),
        runner.getArgs(),
        runner.getEnvironmentVariables(),
        runner.getReferencedEnvironmentVariables(),
        runner.getExpectedExitCodes());
  }

  /**
   * Exit codes come before the environment here, unlike the eight-argument overload this forwards
   * to.
   */
  @VisibleForTesting
  DbProcess makeProcess(
      String processName,
      DbRole dbRole,
      DaemonRoleHandler rh,
      String program,
      List<String> args,
      Set<Integer> expectedExitCodes,
      Map<String, String> environmentVariables) {
      
    // No referenced variables: an empty map is passed, so that step of `prepareProcess` is
    // skipped.
    return makeProcess(processName, dbRole, rh, program, args,
        environmentVariables, ImmutableMap.<String, String>of(), expectedExitCodes);
  }

  @VisibleForTesting
  DbProcess makeProcess(
      String processName,
      DbRole dbRole,
      DaemonRoleHandler rh,
      String program,
      List<String> args,
      Map<String, String> environmentVariables,
      Map<String, String> referencedEnvironmentVariables,
      Set<Integer> expectedExitCodes) {

    // The new process never runs the common script, since `false` is passed for
    // `runsCommonScript`.
    DbProcess p = new DbProcess(processName);
    prepareProcess(
        p,
        processName,
        dbRole,
        rh,
        program,
        args,
        environmentVariables,
        referencedEnvironmentVariables,
        false,
        expectedExitCodes);
    return p;
  }

  public void prepareProcess(
      DbProcess process,
      String processName,
      DbRole dbRole,
      DaemonRoleHandler rh,
      String program,
      List<String> args,
      Map<String, String> environmentVariables,
      boolean runsCommonScript) {
    // Passing null exit codes leaves the process's expected exit codes as they were.
    prepareProcess(
        process,
        processName,
        dbRole,
        rh,
        program,
        args,
        environmentVariables,
        ImmutableMap.<String, String>of(),
        runsCommonScript,
        null);
  }

  public void prepareProcess(
      DbProcess process,
      String processName,
      DbRole dbRole,
      DaemonRoleHandler rh,
      String program,
      List<String> args,
      Map<String, String> environmentVariables,
      Map<String, String> referencedEnvironmentVariables,
      boolean runsCommonScript,
      Set<Integer> expectedExitCodes) {

    // This one configuration map is shared by the user, group, ZK principal, environment,
    // resources and generated configuration steps below, so it is computed only once.
    Map<String, Object> configData = rh.prepareConfiguration(dbRole);
    process.setUser(rh.getProcessUser(configData));
    process.setGroup(rh.getProcessGroup(configData));
    StringInterpolator.VariableProvider csdVarProvider =
        createCsdVariableProvider(dbRole, rh);

    // Replace the program and the args with the CSD script
    process.setProgram(CSD_SCRIPT);
    // Arguments are interpolated here, before the environment is assembled, so they see only the
    // CSD variable provider.
    args = stringInterpolator.interpolateList(args, csdVarProvider);
    // Copied into a new mutable list rather than storing the interpolated list directly.
    process.setArguments(Lists.newArrayList(args));

    // Main environment variables.
    Map<String, String> env = Maps.newHashMap();
    // A null environment map is allowed and adds nothing.
    if (environmentVariables != null) {
      env.putAll(environmentVariables);
    }

    // Get variables from all the dependencies.
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Only satisfied dependencies contribute. When two dependencies export the same key, the one
    // iterated later wins.
    for (DbService s :
        DependencyUtils.getAllDependencies(
          dbRole.getService(),
          shr,
          CmfEntityManager.currentCmfEntityManager(),
          false).getSatisfied()) {

      // Client variables from dependencies override the runner's own variables with the same name.
      env.putAll(shr.get(s).getEnvironmentVariablesForClients(s));
    }

    // ZK custom principal?
    String zkCustomPrinc = HadoopCommonHelpers.getZkKerberosPrincipal(
        configData, rh, dbRole, dbRole.getService(), sdp);
    // The principal key is added only when a custom principal is found, so it is absent by
    // default.
    if (zkCustomPrinc != null) {
      env.put(ZK_PRINC_KEY, zkCustomPrinc);
    }

    // JAVA(_HOME) override
    env.putAll(CommandHelpers.getJavaHomeOverride(dbRole.getHost()));
    // The descriptor's real program goes here because the process program was replaced by the
    // wrapper script.
    env.put(CSD_SCRIPT_KEY, program);

    if (runsCommonScript) {
      // The flag is either "true" or absent, never "false".
      env.put(RUN_COMMON_SCRIPT_KEY, "true");
    }

    // Environment variables.
    if (referencedEnvironmentVariables != null &&
        !referencedEnvironmentVariables.isEmpty()) {

      // Referenced values are interpolated with the referenced provider here. They are
      // interpolated again with the CSD provider when the whole map is set below.
      env.putAll(Maps.newHashMap(stringInterpolator.interpolateValues(
          referencedEnvironmentVariables,
          createReferencedVariableProvider())));
    }

    // The role handler's own environment is added last, so it overrides every earlier key. Its
    // checked failure is rethrown unchecked.
    try {
      env.putAll(rh.getEnvironment(dbRole, configData));
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new RuntimeException(e);
    }

    process.setResources(rh.makeResources(dbRole, configData));

    // Interpolate the environment variables. Note that the program and args
    // are interpolated before the environment variables.
    process.setEnvironment(Maps.newHashMap(
        stringInterpolator.interpolateValues(env, csdVarProvider)));

    // A null or empty set leaves the process's existing expected exit codes unchanged.
    if (expectedExitCodes != null && !expectedExitCodes.isEmpty()) {
      process.setExpectedExitCodes(expectedExitCodes);
    }

    process.setStatusLinks(rh.getStatusLinks(dbRole));
    process.setConfigurationData(rh.generateConfiguration(dbRole, configData));
  }

  /**
   * Providers are created through these package-visible methods so tests can override them.
   */
  @VisibleForTesting
  CsdVariableProvider createCsdVariableProvider(DbRole dbRole, DaemonRoleHandler rh) {
    return CsdVariableProvider.of(sdp, dbRole, rh, null);
  }

  @VisibleForTesting
  ReferencedVariableProvider createReferencedVariableProvider() {
    return ReferencedVariableProvider.of();
  }
}
