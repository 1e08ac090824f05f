/*
 * Registers the host-level commands, builds the host configuration validator, and classifies host
 * health from heartbeat age. The constructor fills the command container, then combines the host
 * parameters with generated suppression parameters and a fixed list of extra validators into a
 * HostModelValidatorImpl, to which all validation methods delegate. health() reads the host's
 * heartbeat record and three SCM settings, then hands them to getHealthDetails, which applies the
 * thresholds. The heartbeat server start time is set once through setHeartbeatServerStarted and
 * serves as a fallback heartbeat age for hosts that have never reported.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.GenerateHostCertsCommand;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.command.HostPerfInspectorCommand;
import com.wellerix.cmf.command.PerfInspectorBandwidthServerCommand;
import com.wellerix.cmf.command.ResetHostIdCommand;
import com.wellerix.cmf.command.datacollection.CollectHostStatisticsCommand;
import com.wellerix.cmf.command.inspector.ClusterHostInspectorCommand;
import com.wellerix.cmf.command.inspector.HostInspectorCommand;
import com.wellerix.cmf.externalAccounts.HostS3GuardPruneCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.auth.AuthServiceDbConnectionTestCommand;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.NotificationParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates logic for managing hosts.
 */
public class HostHandler implements HostModelValidator {
  /**
   * Holds every command built in the constructor plus any added later through
   * addToCommandContainer; lookups by name and the DB connection test map both read from it.
   */
  private final CommandContainerImpl<HostCommandHandler<? extends CmdArgs>>
          commandContainer = new CommandContainerImpl<HostCommandHandler<? extends CmdArgs>>();
  /**
   * Built once in the constructor; getConfigSpec, getValidators and both validateModel overloads
   * forward to it.
   */
  private final HostModelValidator hostModelValidator;

  /**
   * Stays null until setHeartbeatServerStarted runs. It is volatile so that health checks on other
   * threads see the value as soon as it is set.
   */
  private volatile Instant heartbeatServerStartTime;
  private static final Logger LOG = LoggerFactory.getLogger(HostHandler.class);
  /**
   * Wraps LOG so that the host name mismatch errors in getHealthDetails, which can fire on every
   * health check, are throttled to a 30-minute window.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private final ServiceDataProvider serviceDataProvider;

  /**
   * The commands receive this handler and the provider at construction, so the provider must be
   * ready to use here, including its SCM param tracker store, which one of the validators reads.
   */
  public HostHandler(ServiceDataProvider serviceDataProvider) {
    this.serviceDataProvider = serviceDataProvider;
    commandContainer.addCommand(new CollectHostStatisticsCommand(this, serviceDataProvider));
    // Host inspectors
    commandContainer.addCommand(new HostInspectorCommand(this, serviceDataProvider));
    commandContainer.addCommand(new ClusterHostInspectorCommand(this, serviceDataProvider));
    // Test DB connections
    commandContainer.addCommand(new AmonDbConnectionTestCommand(
            this, serviceDataProvider));
    commandContainer.addCommand(new RepMgrDbConnectionTestCommand(
            this, serviceDataProvider));
    commandContainer.addCommand(new GovDbConnectionTestCommand(
        this, serviceDataProvider));
    commandContainer.addCommand(new NavMetaserverDbConnectionTestCommand(
        this, serviceDataProvider));
    commandContainer.addCommand(new HiveDbConnectionTestCommand(
        this, serviceDataProvider));
    commandContainer.addCommand(new ImpalaCatalogDbConnectionTestCommand(
        this, serviceDataProvider));
    commandContainer.addCommand(new SentryDbConnectionTestCommand(
        this, serviceDataProvider));
    commandContainer.addCommand(new OozieDbConnectionTestCommand(
        this, serviceDataProvider));
    commandContainer.addCommand(new HueDbConnectionTestCommand(
        this, serviceDataProvider));
    commandContainer.addCommand(new GenerateHostCertsCommand(this, serviceDataProvider));
    commandContainer.addCommand(new ResetHostIdCommand(this, serviceDataProvider));
    // Test connections for auth service 
    commandContainer.addCommand(new AuthServiceDbConnectionTestCommand(this, serviceDataProvider));

    commandContainer.addCommand(new HostRoleCommands.HostDecommissionCommand(this, serviceDataProvider));
    commandContainer.addCommand(new HostRoleCommands.HostRecommissionCommand(this, serviceDataProvider));
    commandContainer.addCommand(new HostRoleCommands.HostStartRolesCommand(this, serviceDataProvider));
    commandContainer.addCommand(new HostRoleCommands.HostStopRolesCommand(this, serviceDataProvider));
    commandContainer.addCommand(new HostRoleCommands.HostRegenerateKeytabCommand(this, serviceDataProvider));
    commandContainer.addCommand(new MigrateRolesCommand(this, serviceDataProvider));

    commandContainer.addCommand(new HostS3GuardPruneCommand(this, serviceDataProvider));
    commandContainer.addCommand(new HostPerfInspectorCommand(this, serviceDataProvider));
    commandContainer.addCommand(new PerfInspectorBandwidthServerCommand(serviceDataProvider));

    // These validators serve two purposes. They run in every validateModel call, and they are
    // passed to the config validation suppression builder so that each one gets a matching
    // suppression parameter.
    List<Validator> additionalValidators = Lists.newArrayList();
    additionalValidators.add(new AllHostsRackDiversityValidator());
    additionalValidators.add(new MemoryOvercommittedValidator());
    additionalValidators.add(new UniquePortValidator());
    additionalValidators.add(new CgroupsDisabledValidator());
    additionalValidators.add(new AgentSystemUserGroupValidator(serviceDataProvider.getScmParamTrackerStore()));
    additionalValidators.add(new JavaVersionRequiredForCdhValidator());
    additionalValidators.add(new SupervisordVersionValidator());
    additionalValidators.add(new HostLowercaseValidator());

    // A linked set keeps the parameters in insertion order and drops duplicates. The first
    // suppression call receives the set built so far, so it can derive its parameters from the
    // host parameters already added.
    Set<ParamSpec<?>> paramSpecs = Sets.newLinkedHashSet();
    paramSpecs.addAll(HostParams.HOST_PARAMS);
    // Notification suppression params
    paramSpecs.addAll(NotificationParams
        .createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.HOST, paramSpecs));
    // Config Validation Suppression params
    paramSpecs.addAll(NotificationParams
        .createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.HOST,
            ProductState.NO_FEATURE, "ROLE_ADMIN", additionalValidators));
     // Health Test Suppression params
    for (HealthTestDescriptor d : HostTestDescriptors.getAllDescriptors()) {
      // Adds one admin-only suppression parameter, not tied to any product feature, for each host
      // health test descriptor.
      paramSpecs.add(
        NotificationParams.createSuppressionParamSpecBuilder(NotificationUtils.NotificationEntityType.HOST, d)
            .feature(ProductState.NO_FEATURE)
            .authority("ROLE_ADMIN")
            .build());
    }
    // Hosts have no config files of their own, so no generators are passed.
    hostModelValidator = new HostModelValidatorImpl(new ConfigSpecImpl(paramSpecs,
            Collections.<ConfigFileGenerator>emptySet(), null), additionalValidators);
  }

  /**
   * Returns the current health of a host, calculated using our SCM-specific
   * business logic about when we believe a host to be inaccessible.
   *
   * @return Result of a health check.
   */
  public Enums.ScmHealth health(DbHost host) {
    // Reads the SCM settings from the entity manager bound to the current thread, so this must run
    // inside an active entity manager scope.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Capture time since last heartbeat.
    Long lastSeenSeconds = null;
    // With no heartbeat record, lastSeenSeconds stays null and every mismatch flag stays false.
    // getHealthDetails then falls back to the heartbeat server's uptime.
    DbHostHeartbeat hhb = host.getHeartbeat();
    boolean scmGuidMismatch = false;
    boolean scmUuidMismatch = false;
    boolean hostNameMismatch = false;
    Instant hostNameMismatchUpdated = null;
    String hostNameMismatchValue = "";
    if (hhb != null) {
      lastSeenSeconds = hhb.getSecondsSinceLastSeen();
      scmGuidMismatch = hhb.getCmGuidMismatch();
      scmUuidMismatch = hhb.getUuidMismatch();
      hostNameMismatch = hhb.getHostNameMismatch();
      hostNameMismatchValue = hhb.getHostNameMismatchValue();
      hostNameMismatchUpdated = hhb.getHostNameMismatchUpdated();
    }

    DbConfigContainerConfigProvider provider =
      cmfEM.getScmConfigProvider();
    // The two thresholds below are counts of missed heartbeats. getHealthDetails multiplies each
    // by this interval to get a number of seconds.
    long hbInterval = ScmHandler.getScmConfigValue(
      ScmParams.HEARTBEAT_INTERVAL,
      provider);
    long hbBad = ScmHandler.getScmConfigValue(
      ScmParams.MISSED_HB_BAD,
      provider);
    long hbConcerning = ScmHandler.getScmConfigValue(
      ScmParams.MISSED_HB_CONCERNING,
      provider);

   // Only the health value is returned here; the countdown to the next change is dropped.
   return getHealthDetails(
        host.getId(), lastSeenSeconds, hbInterval, hbBad, hbConcerning, scmGuidMismatch, scmUuidMismatch, 
        hostNameMismatch, hostNameMismatchValue, hostNameMismatchUpdated).health;
  }

  /**
   * Pairs a health value with a countdown. CONCERNING counts down to BAD, GOOD or UNKNOWN counts
   * down to CONCERNING, and BAD or no data has no countdown.
   */
  public static class ScmHealthDetails {
    public final Enums.ScmHealth health;
    // The number of seconds until the health changes. May be null if the
    // health doesn't or can't change.
    public final Long secondsUntilHealthChange;

    private ScmHealthDetails(Enums.ScmHealth health, Long secondsUntilHealthChange) {
      this.health = health;
      this.secondsUntilHealthChange = secondsUntilHealthChange;
    }
  }

  /**
   * Returns the current health of a host, calculated using our SCM-specific
   * business logic about when we believe a host to be inaccessible.
   *
   */
  public ScmHealthDetails getHealthDetails(Long secondsSinceLastSeen,
          long hbInterval, long hbBad, long hbConcerning) {
    // Used when only heartbeat age matters. There is no host id, every mismatch flag is false, and
    // the mismatch time is null, so no mismatch log or mismatch-driven BAD can result.
    return getHealthDetails(null, secondsSinceLastSeen, hbInterval, hbBad, hbConcerning, false, false, false, "", null);
  }

  /**
   * Checks run in a fixed order: no data gives UNKNOWN, then the bad threshold, then the
   * concerning threshold, then GUID or UUID mismatch. So a stale heartbeat is reported as BAD or
   * CONCERNING before any mismatch is considered, while a host name mismatch is only logged and
   * never changes the result.
   */
  public ScmHealthDetails getHealthDetails(Long hostId, Long secondsSinceLastSeen,
          long hbInterval, long hbBad, long hbConcerning, boolean scmGuidMismatch, boolean scmUuidMismatch, 
          boolean hostNameMismatch, String hostNameMismatchValue, Instant hostNameMismatchUpdated) {

    // Kept apart from secondsSinceLastSeen because the final branch still needs to know whether a
    // real heartbeat was seen.
    Long effectiveSecondsSinceLastSeen = secondsSinceLastSeen;
    if (effectiveSecondsSinceLastSeen == null) {
      // No heartbeat seen yet; fall back to the time since the heartbeat
      // server was started, if it has been started.
      Duration duration = getDurationSinceHeartbeatServerStarted();
      if (duration != null) {
        // getStandardSeconds truncates, so 59.9 seconds of uptime counts as 59.
        effectiveSecondsSinceLastSeen = duration.getStandardSeconds();
      }
    }

    // We haven't seen a heartbeat, not even a bad one.
    if (effectiveSecondsSinceLastSeen == null) {
      // Reached only when the host has no heartbeat and the heartbeat server has not yet started.
      return new ScmHealthDetails(Enums.ScmHealth.UNKNOWN, null);
    }

    // For example, an interval of 15 seconds with hbBad of 4 gives a threshold of 60 seconds, so
    // any age of 60 or more is BAD.
    long badHealthThreshold = hbInterval * hbBad;
    if (effectiveSecondsSinceLastSeen >= badHealthThreshold) {
      // The mismatch is only logged. The result is BAD because of heartbeat age, whatever the flag
      // says.
      if (hostNameMismatch) {
        THROTTLED_LOG.error(String.format(
            "Host name mismatch seen for host with id %s, which is heartbeating " +
                "with %s name since %s.", hostId, hostNameMismatchValue, 
                hostNameMismatchUpdated.toString()));
      }
      return new ScmHealthDetails(Enums.ScmHealth.BAD, null);
    }

    // Continuing the example, hbConcerning of 2 gives 30 seconds. An age of 40 is CONCERNING, with
    // 60 - 40 = 20 seconds until it turns BAD.
    long concerningHealthThreshold = hbInterval * hbConcerning;
    if (effectiveSecondsSinceLastSeen >= concerningHealthThreshold) {
      if (hostNameMismatch) {
        THROTTLED_LOG.error(String.format(
            "Host name mismatch seen for host with id %s, which is heartbeating " +
                "with %s name since %s.", hostId, hostNameMismatchValue, 
                hostNameMismatchUpdated.toString()));
      }
      return new ScmHealthDetails(Enums.ScmHealth.CONCERNING,
              badHealthThreshold - effectiveSecondsSinceLastSeen);
    }
    
    // If we've made it this far, it seems like things are good unless we have a
    // GUID or UUID mismatch
    if (scmGuidMismatch) {
      // A mismatch makes a recently heartbeating host BAD with no countdown, since waiting does
      // not clear it.
      return new ScmHealthDetails(Enums.ScmHealth.BAD, null);
    }
    if (scmUuidMismatch) {
      return new ScmHealthDetails(Enums.ScmHealth.BAD, null);
    }

    // A host that has never sent a heartbeat stays UNKNOWN even inside the fallback window, but it
    // still gets a countdown. With an age of 10 against a threshold of 30, 20 seconds remain until
    // CONCERNING.
    return new ScmHealthDetails(
        secondsSinceLastSeen == null
                ? Enums.ScmHealth.UNKNOWN
                : Enums.ScmHealth.GOOD,
            concerningHealthThreshold - effectiveSecondsSinceLastSeen);
  }

  /**
   * Method that determines if a host has health.
   *
   * @return boolean indicating if a host has good or concerning health
   */
  public boolean isHostHealthy(DbHost host) {
    // Each call re-reads the heartbeat and SCM settings through health(), so it needs the same
    // thread-bound entity manager.
    Enums.ScmHealth healthStatus = health(host);
    // BAD and UNKNOWN count as unhealthy; every other listed state counts as healthy. Any enum
    // value not listed here throws.
    switch (healthStatus) {
      case BAD: // fall through
      case UNKNOWN:
        return false;
      case CONCERNING: // fall through
      case GOOD: // fall through
      case PENDING:
        return true;
      default:
        throw new IllegalStateException("Invalid host health "
          + healthStatus.toString());
    }
  }

  /**
   * Returns host commands supported by this handler.
   */
  public Collection<HostCommandHandler<? extends CmdArgs>> getHostCommands() {
    return commandContainer.getAllCommands();
  }

  /**
   * Returns the host command corresponding to the given name or
   * <code>null</code> if no such command exists.
   */
  public HostCommandHandler<? extends CmdArgs> getHostCommand(String name) {
    return commandContainer.getCommand(name);
  }

  /**
   * Returns an unsafe host command corresponding to the given name or
   * <code>null</code> if no such command exists.
   */
  public HostCommandHandler<CmdArgs> getHostCommandUnsafe(String name) {
    // The wildcard type is cast away with no runtime check, so callers must pass arguments of the
    // command's actual type.
    return (HostCommandHandler<CmdArgs>) getHostCommand(name);
  }

  /** {@inheritDoc} */
  @Override
  public ConfigSpec getConfigSpec() {
    return hostModelValidator.getConfigSpec();
  }

  /** {@inheritDoc} */
  @Override
  public Collection<Validator> getValidators() {
    return hostModelValidator.getValidators();
  }

  /** {@inheritDoc} */
  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr, DbHost host) {
    return hostModelValidator.validateModel(shr, host);
  }

  /** {@inheritDoc} */
  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr,
                                            DbConfigContainerConfigProvider hostsConfigProvider) {
    return hostModelValidator.validateModel(shr, hostsConfigProvider);
  }

  /**
   * May be called at most once. A second call fails the state check and leaves the first start
   * time unchanged.
   */
  public void setHeartbeatServerStarted() {
    Preconditions.checkState(heartbeatServerStartTime == null);
    heartbeatServerStartTime = new Instant();
  }

  @VisibleForTesting
  protected Instant getHeartbeatServerStartTime() {
    return heartbeatServerStartTime;
  }

  /**
   * Returns null if the heartbeat server hasn't been started yet,
   * else, return the duration since we started the HeartbeatServer
   */
  public Duration getDurationSinceHeartbeatServerStarted() {
    // Reads through the protected getter rather than the field, so a test subclass can supply its
    // own start time.
    Instant startTime = getHeartbeatServerStartTime();
    if (startTime == null) {
      return null;
    }
    // Measured from the start time to now, so the value keeps growing for the life of the process.
    return new Duration(startTime, new Instant());
  }

  /**
   * Returns the map of {@link AbstractDbConnectionTestCommand}s.
   */
  public Map<ConfigLocator, AbstractDbConnectionTestCommand> getDbConnectionTestCommandLookup() {
    // The lookup table is built on each call. This assumes the ConfigLocator
    // is unique among AbstractDbConnectionTestCommands.
    ImmutableMap.Builder<ConfigLocator, AbstractDbConnectionTestCommand> testConnectionCmdLookup =
        ImmutableMap.builder();

    // Scans every registered command, including those added after construction, and builds a fresh
    // map on each call.
    for (HostCommandHandler<? extends CmdArgs> c : getHostCommands()) {
      if (isDbConnectionTestCommand(c)) {
        AbstractDbConnectionTestCommand testCommand = (AbstractDbConnectionTestCommand) c;
        testConnectionCmdLookup.put(testCommand.getConfigLocator(), testCommand);
      }
    }
    // Guava's builder throws on build() if two test commands report the same ConfigLocator.
    return testConnectionCmdLookup.build();
  }

  /**
   * Determine whether the HostCommandHandler is an instance of an
   * AbstractDbConnectionTestCommand.
   */
  private boolean isDbConnectionTestCommand(HostCommandHandler<? extends CmdArgs> c) {
    return (c instanceof AbstractDbConnectionTestCommand);
  }

  public CommandContainer<HostCommandHandler<? extends CmdArgs>> getCommandContainer() {
    return commandContainer;
  }

  public void addToCommandContainer(HostCommandHandler<? extends CmdArgs> cmd) {
    // The new command becomes visible to getHostCommand, getHostCommands and the DB connection
    // test lookup right away.
    commandContainer.addCommand(cmd);
  }

  /**
   * Gets the service data provider for this service handler
   */
  public ServiceDataProvider getServiceDataProvider() {
    return serviceDataProvider;
  }
}
