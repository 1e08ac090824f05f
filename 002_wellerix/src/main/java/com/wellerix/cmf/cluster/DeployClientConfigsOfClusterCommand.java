/*
 * Deploys cluster client configurations as two steps in sequence: a global wait for the staleness
 * computation, limited to 30 minutes, then a RollingRestartCmdWork. That work's FactoryMethodImpl
 * holds only the cluster ID and the host-ID arguments, so it can be serialized, and it calls
 * getCmdWork when prepared. getCmdWork and the confirmation dialog both use constructWorkSummary.
 * That method picks target hosts, drops decommissioned or busy ones, and sorts the rest by whether
 * they already hold a fresh client config. The summary then yields a no-op message, a
 * config-generation step, or HTML confirmation text.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.PassThruCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterClientConfigHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.HostGroup;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DeployClientConfigsOfClusterCommand extends
    AbstractClusterCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "DeployClientConfigsOfCluster";

  private static final String MSG_INFIX = "cluster.deployClientConfigOfCluster";
  /**
   * Every I18nKeys key is this prefix plus a suffix, e.g. HELP becomes
   * "message.command.cluster.deployClientConfigOfCluster.help".
   */
  private static final String MSG_PREFIX =
      "message.command." + MSG_INFIX;

  private static final Joiner COMMA_JOINER = Joiner.on(", ");
  private static final String HTML_BREAK = "<br/>";
  private static final String HTML_ALERT_INFO_START = "<div class=\"alert alert-info\">";
  private static final String HTML_ALERT_INFO_END = "</div>";

  // Client config generation timeout in seconds, before heartbeat adjustment.
  private static final long CCLIENT_CONFIG_GENERATION_TIMEOUT_SECS = 150;

  // Default staleness check timeout
  private static final long DEFAULT_STALENESS_TIMEOUT = TimeUnit.MINUTES.toMillis(30);

  /**
   * numArgs must match the arguments passed: UNKNOWN_HOST_IDS takes the cluster name and the
   * joined IDs, and the other two-argument keys take a host count and a display list of host
   * names.
   */
  public enum I18nKeys implements I18nKey  {
    NAME(".name", 0),
    HELP(".help", 0),
    SUCCESS(".success", 0),
    FAILURE(".failure", 0),
    UNAVAILABLE(".unavailable", 0),
    NO_HOSTS_AVAILABLE(".noHostsAvailable", 0),
    UNKNOWN_HOST_IDS(".unknownHostIds", 2),
    STALE_TO_UPDATE(".staleToUpdate", 2),
    FRESH_CANNOT_UPDATE(".freshCannotUpdate", 2),
    STALE_TO_SKIP(".staleToSkip", 2);

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  public DeployClientConfigsOfClusterCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public SeqCmdWork constructWork(DbCluster cluster,
      CmdArgs args) throws CmdNoopException {

    // Host selection is deferred to FactoryMethodImpl, so the summary is computed when the
    // rolling-restart work prepares, after the staleness wait, not when this command is
    // constructed.
    return SeqCmdWork.of(
        CmdStep.of(
          // First wait for the staleness computation to succeed.
          ExecGlobalCmdWork.of("ProcessStalenessSuccessWaitCommand", BasicCmdArgs.of()),
          null,
          false,
          DEFAULT_STALENESS_TIMEOUT
          ),
        CmdStep.of(
          RollingRestartCmdWork.of(new FactoryMethodImpl(cluster.getId(), args
              .getArgs()))));
  }

  /**
   * Factory method for creating a command work instance given a list of
   * hostIds.
   */
  public static class FactoryMethodImpl implements
      RollingRestartCmdWork.FactoryMethod {
    /**
     * These two fields are the Jackson-visible state. clusterId arrives as a Long and is unboxed,
     * so a null value throws NullPointerException in the constructor.
     */
    private long clusterId;
    private List<String> args;

    @JsonCreator
    public FactoryMethodImpl(@JsonProperty("clusterId") Long clusterId,
        @JsonProperty("args") List<String> args) {
      this.clusterId = clusterId;
      this.args = args;
    }

    @Override
    public MessageWithArgs getDescription() {
      return MessageWithArgs.of(I18nKeys.NAME.getKey());
    }

    @VisibleForTesting
    @Override
    public int hashCode() {
      // hashCode and equals both use clusterId and args, so two factories for the same cluster and
      // host IDs compare equal.
      return Objects.hashCode(clusterId, args);
    }

    @VisibleForTesting
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof FactoryMethodImpl)) {
        return false;
      }
      FactoryMethodImpl that = (FactoryMethodImpl) obj;
      return Objects.equal(clusterId, that.clusterId)
          && Objects.equal(args, that.args);
    }

    @Override
    public RollingRestartCmdWork.Steps prepare(CmfEntityManager cmfEM,
        ServiceHandlerRegistry shr) {
      // Only the main step is filled; the steps before and after it are null.
      return new RollingRestartCmdWork.Steps(null, CmdStep
          .of(getCmdWork(cmfEM, clusterId, args)), null);
    }

    @Override
    public RollingRestartCmdWork.Steps retry(CmdWorkCtx ctx, boolean dryRun,
        RollingRestartCmdWork.Steps steps) {

      // Retrying reuses the existing main step's own retry and does not call getCmdWork again, so
      // the host selection from prepare is kept.
      return new RollingRestartCmdWork.Steps(null, steps.mainStep.retry(ctx,
          dryRun), null);
    }
  }

  /**
   * Create a command work that generates client configs for the targeted hosts,
   * or a no-op work if there is nothing to do.
   */
  private static CmdWork getCmdWork(CmfEntityManager em, long clusterId, List<String> args) {
    DbCluster cluster = em.findCluster(clusterId);
    WorkSummary summary = constructWorkSummary(cluster, args);
    Set<DbHost> hostsToUpdate = summary.getAllToUpdate();
    // Unknown IDs are checked before the empty-target case. For example, args ["A", "X"] where X
    // matches no host gives the unknown-ID message for "X", and nothing is generated, even for A.
    if (!summary.unknownHostIds.isEmpty()) {
      // Found some host Ids that we don't recognize.
      return getNoopCmdWork(
          MessageWithArgs.of(I18nKeys.UNKNOWN_HOST_IDS,
              cluster.getDisplayName(), COMMA_JOINER.join(summary.unknownHostIds)));

    }
    if (hostsToUpdate.isEmpty()) {
      return getNoopCmdWork(MessageWithArgs.of(I18nKeys.NO_HOSTS_AVAILABLE));
    }

    // Everything seems fine. Proceed with generating the configs.
    List<Long> hostIdsNeedToAssociateToCc = Lists.newArrayList();
    // Hosts that already have fresh client configs are associated as well.
    for (DbHost host : Sets.union(hostsToUpdate, summary.getAllFreshHosts())) {
      hostIdsNeedToAssociateToCc.add(host.getId());
    }

    GenerateClusterClientConfigsCmdWork generateConfigsWork =
        new GenerateClusterClientConfigsCmdWork(
            cluster.getId(),
            hostIdsNeedToAssociateToCc);
    // A single-step sequence whose timeout is 150 seconds passed through getHBAdjustedTimeout and
    // then converted to milliseconds.
    return SeqCmdWork.of(ImmutableList.of(
        CmdStep.of(
            generateConfigsWork,
            null,
            false,
            TimeUnit.SECONDS.toMillis(getHBAdjustedTimeout(CCLIENT_CONFIG_GENERATION_TIMEOUT_SECS))
           )));
  }

  /**
   * Get a command work that does nothing, and return the given messages.
   */
  private static CmdWork getNoopCmdWork(MessageWithArgs args) {
    // The no-op reports success and carries the given message, so a run with nothing to do still
    // ends successfully.
    return PassThruCmdWork.of(
        WorkOutputs.success(args.messageId, args.args), args);
  }

  /**
   * Computes the WorkSummary that summarizes the work to be done.
   */
  @VisibleForTesting
  static WorkSummary constructWorkSummary(DbCluster cluster, List<String> args) {
    WorkSummary summary = new WorkSummary();
    // Guava's getOnlyElement returns null when no MGMT service exists and throws
    // IllegalArgumentException when there is more than one.
    DbService mgmt = Iterables.getOnlyElement(
        CmfEntityManager.currentCmfEntityManager().
            findServicesByType("MGMT"),
        null);
    Set<DbHost> mgmtHosts = Sets.newHashSet();
    if (null != mgmt) {
      for (DbRole role : mgmt.getRoles()) {
        mgmtHosts.add(role.getHost());
      }
    }

    Set<DbHost> hosts;
    Set<DbHost> skippedHosts = Sets.newHashSet();
    // Empty args means the target set is every cluster host plus every host that has a MGMT role.
    if (args.isEmpty()) {
      hosts = Sets.newHashSet(cluster.getHosts());
      // Add the MGMT hosts to the default set.
      hosts.addAll(mgmtHosts);
    } else {
      hosts = Sets.newHashSet();
      Set<String> unprocessedHostIds = Sets.newHashSet(args);
      // remove returns true only on the first match for each ID, and IDs never matched are left
      // over. For example, args {A, B, X} against hosts A and B gives targets {A, B} and unknown
      // {X}.
      for (DbHost host : Sets.union(cluster.getHosts(), mgmtHosts)) {
        if (unprocessedHostIds.remove(host.getHostId())) {
          hosts.add(host);
        }
      }
      // The left over are unprocessed and thus unknown hosts.
      summary.unknownHostIds.addAll(unprocessedHostIds);
    }

    /* Skip any host in the target set that is decommissioned or has a running
     * process that is not a one-off.
     */
    for (DbHost host: Sets.newHashSet(hosts)) {
      if (!host.isCommissioned()) {
        hosts.remove(host);
        skippedHosts.add(host);
        continue;
      }
      for (DbProcess process : host.getImmutableProcesses()) {
        // One running process that is not a one-off is enough to skip the host; break stops
        // scanning its other processes.
        if (process.isRunning() && !process.isOneOff()) {
          hosts.remove(host);
          skippedHosts.add(host);
          break;
        }
      }
    }

    // Collect the hosts of fresh cluster client configs
    for (DbClientConfig cfg : cluster.getClientConfigs()) {
      if (ConfigStalenessStatus.FRESH.equals(cfg.getConfigStalenessStatus())) {
        summary.allFreshHosts.addAll(cfg.getHosts());
      }
    }

    // Add MGMT hosts outside this cluster that have a fresh cluster-wide
    // client config, whether or not they are in the target set.
    for (DbHost host : mgmtHosts) {
      // Hosts of this cluster, matched by reference, are skipped here because the loop over
      // cluster.getClientConfigs above already covered their fresh configs.
      if (cluster == host.getCluster()) {
        continue;
      }
      // check if the host belongs to any CC.
      for (DbClientConfig cfg : host.getEffectiveClientConfigs()) {
        if ((null == cfg.getService()) && (ConfigStalenessStatus.FRESH.equals(cfg
            .getConfigStalenessStatus()))) {
          summary.allFreshHosts.add(host);
        }
      }
    }

    // Target and skipped hosts are disjoint, so each host lands in exactly one of staleToUpdate,
    // freshCannotUpdate, staleToSkip or freshToSkip.
    for (DbHost host : hosts) {
      if (summary.allFreshHosts.contains(host)) {
        summary.freshCannotUpdate.add(host);
      } else {
        summary.staleToUpdate.add(host);
      }
    }

    for (DbHost host : skippedHosts) {
      if (summary.allFreshHosts.contains(host)) {
        summary.freshToSkip.add(host);
      } else {
        summary.staleToSkip.add(host);
      }
    }
    return summary;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbCluster target,
      CmdArgs args) {
    WorkSummary summary = constructWorkSummary(target, args.getArgs());
    return getConfirmCommandInfo(summary);
  }

  @VisibleForTesting
  ConfirmCommandInfo getConfirmCommandInfo(WorkSummary summary) {
    // The help text comes first. Stale-to-update and fresh-cannot-update notes share one info box,
    // separated by two breaks, and the box is closed only if it was opened.
    StringBuilder messageBuilder = new StringBuilder(I18n.t(I18nKeys.HELP));
    boolean addedInfoBox = false;
    if (!summary.staleToUpdate.isEmpty()) {
      messageBuilder.append(HTML_ALERT_INFO_START);
      addedInfoBox = true;
      messageBuilder.append(I18n.t(I18nKeys.STALE_TO_UPDATE, summary.staleToUpdate.size(),
          getHostNamesForDisplay(summary.staleToUpdate)));
    }
    if (!summary.freshCannotUpdate.isEmpty()) {
      if (!addedInfoBox) {
        messageBuilder.append(HTML_ALERT_INFO_START);
        addedInfoBox = true;
      } else {
        messageBuilder.append(HTML_BREAK).append(HTML_BREAK);
      }
      messageBuilder.append(I18n.t(I18nKeys.FRESH_CANNOT_UPDATE, summary.freshCannotUpdate.size(),
          getHostNamesForDisplay(summary.freshCannotUpdate)));
    }
    if (addedInfoBox) {
      messageBuilder.append(HTML_ALERT_INFO_END);
    }
    StringBuilder warningBuilder = null;
    // The warning starts with the no-hosts text whenever staleToUpdate is empty; the skipped-stale
    // note follows after two breaks, or on its own.
    if (summary.getAllToUpdate().isEmpty()) {
      warningBuilder = new StringBuilder();
      warningBuilder.append(I18n.t(I18nKeys.NO_HOSTS_AVAILABLE));
    }
    if (!summary.staleToSkip.isEmpty()) {
      if (null == warningBuilder) {
        warningBuilder = new StringBuilder();
      } else {
        warningBuilder.append(HTML_BREAK).append(HTML_BREAK);
      }
      warningBuilder.append(I18n.t(I18nKeys.STALE_TO_SKIP, summary.staleToSkip.size(),
          getHostNamesForDisplay(summary.staleToSkip)));
    }

    // The warning is null when every target host can be updated and none was skipped as stale.
    return ConfirmCommandInfo.create(messageBuilder.toString(), null == warningBuilder ? null :
        warningBuilder.toString());
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_DEPLOY_CLUSTER_CLIENT_CONFIG;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster cluster) {
    // Availability is decided by the client-config handler registered for this cluster; a null
    // return means the command is offered.
    ClusterClientConfigHandler h = sdp.getServiceHandlerRegistry().get(cluster)
        .getClientConfigHandler();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    if (h.isCreateClientConfigAvailable(cmfEM, cluster)) {
      return null;
    }

    return MessageWithArgs.of(I18nKeys.UNAVAILABLE.getKey());
  }

  @Override
  public boolean isExclusive() {
    // Returns false, so this command does not claim exclusive use.
    return false;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.DEPLOY_CLUSTER_CLIENT_CONFIG;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER);
  }

  /**
   * Names go through a set first, so duplicates collapse before HostGroup formats them for
   * display.
   */
  private static String getHostNamesForDisplay(Set<DbHost> hosts) {
    Set<String> allHostNames = Sets.newHashSet();
    for (DbHost host : hosts) {
      allHostNames.add(host.getName());
    }
    return new HostGroup(allHostNames).toString();
  }

  @VisibleForTesting
  static class WorkSummary {
    final Set<DbHost> staleToUpdate = Sets.newHashSet();
    final Set<DbHost> staleToSkip = Sets.newHashSet();
    final Set<DbHost> freshCannotUpdate = Sets.newHashSet();
    final Set<DbHost> allFreshHosts = Sets.newHashSet();
    final Set<DbHost> freshToSkip = Sets.newHashSet();
    final Set<String> unknownHostIds = Sets.newHashSet();

    Set<DbHost> getAllToUpdate() {
      return staleToUpdate;
    }

    Set<DbHost> getAllFreshHosts() {
      return allFreshHosts;
    }
  }
}
