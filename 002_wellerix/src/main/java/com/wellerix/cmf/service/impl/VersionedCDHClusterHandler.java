/*
 * Holds every cluster command for one release version and answers lookups by filtering on each
 * handler's isApplicableForVersion, so all commands are registered up front and version gating
 * happens at query time. Config spec, validator and model validation queries are delegated to a
 * ClusterModelValidatorImpl built in the constructor from the client config generators and a fixed
 * list of validators. Client config staleness is judged from commissioned hosts, and the cluster's
 * services are scanned for credential and TLS needs.
 */
package com.wellerix.cmf.service.impl;

import com.wellerix.cmf.cluster.BringDownClusterCommand;
import com.wellerix.cmf.cluster.BringUpClusterCommand;
import com.wellerix.cmf.cluster.ClusterPerfInspectorCommand;
import com.wellerix.cmf.cluster.DeployClientConfigsOfClusterCommand;
import com.wellerix.cmf.cluster.DeployClusterClientConfigCommand;
import com.wellerix.cmf.cluster.PoolsRefreshCommand;
import com.wellerix.cmf.cluster.RefreshClusterCommand;
import com.wellerix.cmf.cluster.RestartClusterCommand;
import com.wellerix.cmf.cluster.RestartClusterWaitingForStalenessSuccessCommand;
import com.wellerix.cmf.cluster.RollingRestartClusterCommand;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.ClusterDisableTlsCommand;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfigureAutoTlsServicesCommand;
import com.wellerix.cmf.command.DeployClientConfigsAndRefreshCommand;
import com.wellerix.cmf.command.inspector.ClusterInspectorCommand;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.OptimizeClusterCommand;
import com.wellerix.cmf.security.ClusterDeleteCredentialsCommand;
import com.wellerix.cmf.security.ConfigureForKerberosCommand;
import com.wellerix.cmf.security.EnableKerberosCommand;
import com.wellerix.cmf.service.ClusterCdh515PlusValidator;
import com.wellerix.cmf.service.ClusterCdhBetaValidator;
import com.wellerix.cmf.service.ClusterClientConfigHandler;
import com.wellerix.cmf.service.ClusterClientConfigHandlerImpl;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ClusterModelValidator;
import com.wellerix.cmf.service.ClusterModelValidatorImpl;
import com.wellerix.cmf.service.ClusterRackDiversityValidator;
import com.wellerix.cmf.service.ClusterVersionEolValidator;
import com.wellerix.cmf.service.CommandContainerImpl;
import com.wellerix.cmf.service.ComputeClusterBaseHDFSHAValidator;
import com.wellerix.cmf.service.ComputeClusterServiceRequirementValidator;
import com.wellerix.cmf.service.ComputeClusterVersionValidator;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.bdr.BDRLogExpirationCommand;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.upgrade.ActivateParcelCommand;
import com.wellerix.cmf.service.upgrade.ClusterPreUpgradeCheckCommand;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCommand;
import com.wellerix.cmf.service.upgrade.ConvertConfigsCommand;
import com.wellerix.cmf.service.upgrade.DeployParcelsCommand;
import com.wellerix.cmf.service.upgrade.FinalizeClusterUpgradeCommand;
import com.wellerix.cmf.service.upgrade.StartUpgradedClusterCommand;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * VersionedCDHClusterHandler contains all the commands registered with a given
 * versioned cluster.
 * This is used to filter out commands available for a given version.
 */
public class VersionedCDHClusterHandler implements ClusterHandler,
  ClusterModelValidator {
  /**
   * Holds all registered commands whatever their version; only the lookups below that call
   * isApplicableForVersion hide inapplicable ones.
   */
  private final CommandContainerImpl<ClusterCommandHandler<? extends CmdArgs>>
    commandContainer;
  /**
   * Release version this handler serves; compared against each command and turned into a
   * CdhReleases value for the config spec.
   */
  private final long version;
  private final ClusterClientConfigHandler clientConfigHandler;
  private final ClusterModelValidator clusterModelValidator;

  /**
   * Creates a {@code VersionedCDHClusterHandler} with commands and validators
   * for the version provided.
   *
   * @param sdp     The {@link ServiceDataProvider}
   * @param version The version of the cluster
   */
  public VersionedCDHClusterHandler(ServiceDataProvider sdp, long version) {
    Preconditions.checkNotNull(sdp);
    this.version = version;
    // Must exist before the add calls that follow, since add writes into it.
    commandContainer = new CommandContainerImpl<>();
    add(new BringUpClusterCommand(sdp));
    add(new BringDownClusterCommand(sdp));
    add(new RestartClusterCommand(sdp));
    add(new RestartClusterWaitingForStalenessSuccessCommand(sdp));
    add(new RollingRestartClusterCommand(sdp));

    add(new DeployClusterClientConfigCommand(sdp));
    add(new DeployClientConfigsOfClusterCommand(sdp));
    add(new DeployClientConfigsAndRefreshCommand(sdp));
    add(new ConvertConfigsCommand(sdp));
    add(new ActivateParcelCommand(sdp));

    add(new OptimizeClusterCommand(sdp));
    add(new RefreshClusterCommand(sdp));
    add(new PoolsRefreshCommand(sdp));

    add(new ClusterUpgradeCommand(sdp));
    add(new StartUpgradedClusterCommand(sdp));
    add(new FinalizeClusterUpgradeCommand(sdp));
    add(new ClusterInspectorCommand(sdp));
    add(new ClusterPerfInspectorCommand(sdp));

    add(new ConfigureForKerberosCommand(sdp));
    add(new EnableKerberosCommand(sdp));
    add(new DeployParcelsCommand(sdp));
    add(new ClusterDeleteCredentialsCommand(sdp));
    add(new ClusterPreUpgradeCheckCommand(sdp));
    add(new BDRLogExpirationCommand(sdp));
    add(new ConfigureAutoTlsServicesCommand(sdp));
    add(new ClusterDisableTlsCommand(sdp));

    // Handed to the model validator together with the client config spec built below.
    List<Validator> additionalValidators = Lists.newArrayList();
    additionalValidators.add(new ClusterVersionEolValidator());
    additionalValidators.add(new ClusterRackDiversityValidator());
    additionalValidators.add(new ClusterCdh515PlusValidator());
    additionalValidators.add(new ClusterCdhBetaValidator());
    additionalValidators.add(new ComputeClusterVersionValidator());
    additionalValidators.add(new ComputeClusterServiceRequirementValidator());
    additionalValidators.add(new ComputeClusterBaseHDFSHAValidator());

    clientConfigHandler = new ClusterClientConfigHandlerImpl(sdp);
    // Built from an empty linked set, the client config file generators and the release matching
    // this handler's version.
    ConfigSpec clientConfigSpec = new ConfigSpecImpl(Sets.newLinkedHashSet(),
      clientConfigHandler.getConfigFileGenerators(),
      CdhReleases.of(version)
    );
    clusterModelValidator = new ClusterModelValidatorImpl(clientConfigSpec,
      additionalValidators);
  }

  /**
   * Funnels every registration in the constructor into the shared container.
   */
  private void add(final ClusterCommandHandler<? extends CmdArgs> h) {
    commandContainer.addCommand(h);
  }

  @Override
  public Collection<ClusterCommandHandler<? extends CmdArgs>> getClusterCommands() {
    // A new list is built on each call, sized for the case where every command applies; its order
    // follows the container's iteration order.
    Collection<ClusterCommandHandler<? extends CmdArgs>> filteredList =
      Lists.newArrayListWithCapacity(commandContainer.getAllCommands().size());

    for (ClusterCommandHandler<? extends CmdArgs> handler : commandContainer
      .getAllCommands()) {
      // A handler is kept only when it accepts this exact version value.
      if (handler.isApplicableForVersion(version)) {
        filteredList.add(handler);
      }
    }

    return filteredList;
  }

  @Override
  public final ClusterCommandHandler<? extends CmdArgs> getClusterCommand(
    final String name) {
    ClusterCommandHandler<? extends CmdArgs> ch =
      commandContainer.getCommand(name);
    // Returns null both when no command has that name and when the named command does not apply to
    // this version, so callers cannot tell the two apart.
    return (ch != null && ch.isApplicableForVersion(version)) ? ch : null;
  }

  @Override
  public final ClusterCommandHandler<? extends CmdArgs>
  getClusterCommandForAnyVersion(String name) {
    // Skips the version check, returning commands that getClusterCommand would hide.
    return commandContainer.getCommand(name);
  }

  @Override
  public final Collection<ClusterCommandHandler<? extends CmdArgs>>
  getClusterCommandsForAnyVersion() {
    return commandContainer.getAllCommands();
  }

  @Override
  public final ClusterCommandHandler<? extends CmdArgs>
  getClusterCommand(CommandPurpose purpose) {
    // Unlike the name lookup, this one applies no version check.
    return commandContainer.getCommand(purpose);
  }

  @Override
  public long getClusterVersion() {
    return version;
  }

  @Override
  public final ClusterCommandHandler<CmdArgs> getClusterCommandUnsafe(
    final String name) {
    // Unchecked cast of the version-filtered result; null passes through, and the caller must
    // supply arguments the handler accepts.
    return (ClusterCommandHandler<CmdArgs>) getClusterCommand(name);
  }

  @Override
  public ConfigSpec getConfigSpec() {
    // Config spec, validators and validation all come from the validator built in the constructor.
    return clusterModelValidator.getConfigSpec();
  }

  @Override
  public Collection<Validator> getValidators() {
    return clusterModelValidator.getValidators();
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr,
                                             DbCluster cluster) {
    return clusterModelValidator.validateModel(shr, cluster);
  }

  @Override
  public ClusterClientConfigHandler getClientConfigHandler() {
    // The same instance whose generators fed the config spec.
    return clientConfigHandler;
  }

  @Override
  public ConfigStalenessStatus getClientConfigStalenessStatus(
    final ServiceHandlerRegistry shr, final DbCluster cluster) {
    // Takes the entity manager bound to the current context rather than one passed in.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Reports FRESH straight away when client configs cannot be created for this cluster, or when
    // requiresCredentials finds no service needing credentials.
    if (!getClientConfigHandler().isCreateClientConfigAvailable(em, cluster) ||
    		!requiresCredentials(shr, em, cluster)) {
      return ConfigStalenessStatus.FRESH;
    }

    // Only commissioned hosts are expected to hold client configs.
    Set<DbHost> clusterHosts = Sets.newHashSet();
    for (DbHost host : cluster.getHosts()) {
      if (host.isCommissioned()) {
        clusterHosts.add(host);
      }
    }

    Set<DbHost> hostsWithClientConfigs = Sets.newHashSet();
    // Any commissioned host listed on a STALE client config ends the scan with STALE; hosts that
    // are not commissioned are skipped, so a STALE config deployed only to such hosts does not
    // count.
    for (DbClientConfig cc : cluster.getClientConfigs()) {
      for (DbHost h : cc.getHosts()) {
        if (h.isCommissioned()) {
          hostsWithClientConfigs.add(h);
          if (cc.getConfigStalenessStatus()
            == ConfigStalenessStatus.STALE) {
            return ConfigStalenessStatus.STALE;
          }
        }
      }
    }

    // Otherwise STALE means some commissioned host has no client config at all: with commissioned
    // hosts A and B and fresh configs only on A, the difference is {B} and the result is STALE.
    return Sets.difference(clusterHosts, hostsWithClientConfigs).isEmpty() ?
      ConfigStalenessStatus.FRESH :
      ConfigStalenessStatus.STALE;
  }

  @Override
  public boolean requiresCredentials(ServiceHandlerRegistry shr,
  		                               CmfEntityManager em,
                                       DbCluster cluster) {
    // True on the first service whose handler requires credentials, unless its type is
    // DATA_CONTEXT_CONNECTOR or FLUME; a cluster where only such services need credentials, or
    // with no services, returns false.
    for (DbService s : em.findServicesInCluster(cluster)) {
      if (shr.get(s).requiresCredentials(em, s)) {
        if (!"DATA_CONTEXT_CONNECTOR".equals(s.getServiceType()) &&
            !"FLUME".equals(s.getServiceType())) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean isTlsEnabled(ServiceHandlerRegistry shr,
                             CmfEntityManager em, DbCluster cluster) {
    // True as soon as any service's handler reports TLS enabled; a cluster with no services
    // returns false.
    for (DbService s : em.findServicesInCluster(cluster)) {
      if (shr.get(s).isTlsEnabled(s)) {
        return true;
      }
    }
    return false;
  }

}
