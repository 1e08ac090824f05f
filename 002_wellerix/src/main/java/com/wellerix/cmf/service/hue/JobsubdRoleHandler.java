/*
 * Describes the Hue job submission daemon role: zero or one instance, a status port read from its
 * own config, a fixed memory estimate, and the same hue.ini and safety valve files as other Hue
 * roles. The constructor also registers a shared-directory validator for the remote data directory
 * parameter.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.HdfsDependentDirValidators;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HueConfigFileDefinitions;
import com.wellerix.cmf.service.config.HueConfigFileGenerator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Role handler for Hue Jobsubd role type. */
public class JobsubdRoleHandler extends BaseHueRoleHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(JobsubdRoleHandler.class);

  JobsubdRoleHandler(
      HueServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    minInstanceCount = 0;
    maxInstanceCount = 1;
    // Added to the handler's own validator list, so it runs alongside whatever validators the base
    // class set up.
    getValidators().add(new HdfsDependentDirValidators
        .SharedDependentDirValidator(HueParams.JOBSUBD_REMOTE_DATA_DIR));
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HueServiceHandler.RoleNames.JOBSUBD;
  }

  @Override
  protected String getArgument() {
    return "jobsubd";
  }

  @Override
  protected Integer getStatusPort(DbRole role) {
    // A null role or one of another type fails with IllegalArgumentException before any config
    // lookup.
    Preconditions.checkArgument(role != null && role.getRoleType().equals(
        HueServiceHandler.RoleNames.JOBSUBD.name()),
        role + " is not a Jobsub SERVER");

    // The port is read by the JOBSUBD_PORT template name from this role's own configuration.
    return getConfigSpec().getIntegerValue(
        HueParams.JOBSUBD_PORT.getTemplateName(), role);
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    HostResources hr = new HostResources();
    // make sure CPU usage is non-zero
    hr.addCpu(role, role.getName() + " CPU", 0.5);
    Map<String, Object> props;
    try {
      props = prepareConfiguration(role);
    } catch (Exception e) {
      LOG.warn("Unable to generate host resources for " + role.getName(), e);
      // If configuration cannot be prepared, only the CPU entry is returned, since port, memory
      // and log directory all need the props.
      return hr;
    }
    computePortResources(hr, role, props);
    // Fixed 100 MiB
    hr.addMemory(role, "Job Submission Daemon Memory",
        104857600L);
    // Unlike the Beeswax handler, the steps after prepareConfiguration sit outside the try block.
    hr.addPath(role, "Job Submission Daemon Log Directory",
        getLogDirParamSpec().extract(props));
    return hr;
  }

  @Override
  public NumericParamSpec getHeapSize() {
    // The reported heap spec is a separate fixed parameter; the memory estimate above uses the
    // hard-coded 104857600 bytes (100 × 1024 × 1024) rather than this value.
    return HueParams.JOBSUBD_FIXED_HEAPSIZE;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>>
      proposed) {
    return Sets.union(HueParams.JOBSUBD_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new HueConfigFileGenerator(HueConfigFileDefinitions.HUE,
        "hue.ini"));
    cfgs.add(new TextConfigFileGenerator(
        HueConfigFileDefinitions.SERVICE_SAFETY_VALVE_EVALUATOR,
        "hue_safety_valve.ini"));
    return Sets.union(cfgs, proposed);
  }
}
