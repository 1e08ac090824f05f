/*
 * Provides an internal cluster command that converts each service's configuration to a new
 * release. executeImpl parses the single argument as the target release and calls convertCluster.
 * convertCluster checks that the upgrade is allowed and opens a config-work entry. It then runs
 * every service's upgrade handlers in dependency order in two passes, one before and one after the
 * cluster release is updated, with role config groups refreshed between them. Dependency snapshots
 * taken before and after are compared and any difference is logged. Update and abort do nothing,
 * and a retry is a simple retry.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.cluster.AbstractClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertConfigsCommand
    extends AbstractClusterCommandHandler<CmdArgs> {

  /**
   * Get a command handler for the given ServiceDataProvider.
   */
  public ConvertConfigsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbCluster cluster, CmdArgs arg) {
    Preconditions.checkNotNull(cluster);
    List<String> arguments = arg.getArgs();

    // We expect exactly one argument, the new version
    Preconditions.checkArgument(arguments.size() == 1);

    // The entity manager current for this call is used rather than a newly opened one.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    // The single argument is parsed as a version of the "CDH" product.
    Release newVersion = Release.parse("CDH", arguments.get(0));

    try {
      convertCluster(em, cluster, newVersion);
      cmd.succeed(I18n.t("message.command.cluster.convertConfigs.success"));
    } catch (VersionChangeException vce) {
      // The checked exception is wrapped as unchecked, so cmd.succeed is never reached on failure.
      throw new RuntimeException(vce);
    }
  }

  @Override
  public boolean isAvailable(DbCluster target) {
    // No target-specific check is made: the command is offered for any cluster.
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public void update(CmfEntityManager cmfEM,
      DbCommand command) throws CommandException {
    // Intentionally empty
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // Intentionally empty
  }

  public static final String COMMAND_NAME = "ConvertConfigs";
  public static final String DESC =
      "message.command.cluster.convertConfigs.desc";

  private static final Logger LOG =
      LoggerFactory.getLogger(ConvertConfigsCommand.class);


  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CONVERT_CONFIGS;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.cluster.convertConfigs.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("label.na");
  }

  /**
   * Builds a map from each service name to the names of its satisfied dependencies. For example,
   * if yarn depends on hdfs the result is {hdfs=[], yarn=[hdfs]}. Collectors.toMap throws
   * IllegalStateException if two services share a name.
   */
  private Map<String, Set<String>> getDependencyConfigsPerService(
      final CmfEntityManager em, List<DbService> services) {

    final ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    Function<DbService, Set<String>> getDependencyNames =
        service -> shr
            .get(service)
            .getDependencies(em, service, false)
            .getSatisfied()
            .stream()
            .map(DbService::getName)
            .collect(Collectors.toSet());

    return services
        .stream()
        .collect(Collectors.toMap(
            DbService::getName,
            getDependencyNames
        ));
  }

  @VisibleForTesting
  public void convertCluster(final CmfEntityManager em,
                             DbCluster cluster,
                             Release newVersion)
      throws VersionChangeException {
    Release oldVersion = cluster.getCdhVersion();
    // This runs before any config work begins, so if it throws, nothing below runs.
    UpgradeUtils.ensureUpgradeAvailableForCluster(sdp, oldVersion, newVersion);
    sdp.getOperationsManager().beginConfigWork(em, String.format(
        "Converted configuration for %s->%s Upgrade",
        oldVersion.toString(), newVersion.toString()));

    UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
    // The context is built once for the new release and narrowed per service in both handler
    // passes.
    UpgradeContext upgradeContext =
        UpgradeContext.ofCluster(sdp, cluster, newVersion);

    // Order the services so that dependencies will be converted before
    // the services that depend on them
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // The dependency ordering is reused by every loop below, so a dependency is always converted
    // before the services that use it.
    List<DbService> services = DependencyUtils.getDependencyOrderedServices(
        em.findServicesInCluster(cluster),
        shr,
        em,
        false);

    // This snapshot is taken before any handler runs, so it reflects the unconverted
    // configuration.
    Map<String, Set<String>> dependenciesBefore =
        getDependencyConfigsPerService(em, services);

    // Every service finishes its pre-change conversions before the release is updated.
    for (DbService service : services) {
      List<UpgradeHandler> uhs =
          uhr.getUpgradeHandlers(upgradeContext.ofService(service));
      for (UpgradeHandler uh : uhs) {
        LOG.info(String.format(
            "Using upgrade handler %s for pre upgrade config conversions "
                + "for service %s",
            uh.getClass().getName(),
            service.getName()));
        uh.convertConfigs(em, service);
      }
    }

    // The release update separates the two handler passes: the first completes before it, and the
    // second starts after it.
    sdp.getOperationsManager().updateRelease(em,
            cluster,
            newVersion,
            "Convert Configs During Upgrade");

    // Role config groups are refreshed for every service before any post-change handler runs.
    for (DbService s : services) {
      RoleConfigGroupUtils.updateRoleConfigGroups(
          em,
          sdp.getServiceHandlerRegistry().get(s),
          s);
    }

    for (DbService service : services) {
      // The handler lists are fetched again with the same per-service context as in the first
      // pass.
      List<UpgradeHandler> uhs =
          uhr.getUpgradeHandlers(upgradeContext.ofService(service));
      for (UpgradeHandler uh : uhs) {
        LOG.info(String.format(
            "Using upgrade handler %s for post upgrade config conversions "
                + "on service %s",
            uh.getClass().getName(),
            service.getName()));
        uh.convertPostVersionChange(em, service);
      }
    }

    Map<String, Set<String>> dependenciesAfter =
        getDependencyConfigsPerService(em, services);

    // Maps.difference compares the values key by key using Set equality, and entriesDiffering
    // pairs the before and after sets.
    MapDifference<String, Set<String>> changedDeps =
        Maps.difference(dependenciesBefore, dependenciesAfter);

    // A changed dependency is only logged and does not fail the command.
    if (!changedDeps.areEqual()) {
      LOG.info("Service dependencies were changed during conversion. " +
          "Showing differences formatted as key=(before,after): {}",
          changedDeps.entriesDiffering());
    }
  }


  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retries are delegated to simpleRetry with the same dry-run flag.
    return simpleRetry(cmd, dryRun);
  }
}
