package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.components.ReleaseDetector;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ProductVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits until the hosts of a cluster heartbeat with the expected release, e.g. after an upgrade or
 * after the parcels of a new cluster were activated. The work stays in wait while any host that is
 * expected to run the release does not report it yet; it succeeds once the release is reported and
 * no such host is missing. Decommissioned hosts are never waited on.
 */
public class UpgradedHeartbeatWaitCmdWork extends AbstractCmdWork implements WorkOutput {

  private static final Logger LOG = LoggerFactory.getLogger(UpgradedHeartbeatWaitCmdWork.class);

  /** The shortest wait for an activated release to be reported. */
  private static final Duration MIN_TIMEOUT = Duration.standardMinutes(5);
  /** The number of heartbeats that a wait allows at least. */
  private static final int TIMEOUT_HEARTBEATS = 10;

  @VisibleForTesting
  public enum I18nKeys implements I18nKey {
    DESCRIPTION(1),
    WAITING(1),
    SUCCESS(1),
    NO_CLUSTER(1);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return "message.command.upgradedHeartbeatWait." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * How the releases that the hosts of a cluster report are found, and which hosts are expected
   * to report them.
   */
  public enum DetectFunction {
    /**
     * After an upgrade every commissioned host that heartbeats must report the release.
     */
    DETECT_FOR_UPGRADE {
      @Override
      boolean isExpectedToReport(DbHost host, HostHandler hostHandler) {
        return host.getHeartbeat() != null;
      }
    },
    /**
     * On the first run of a cluster only the commissioned hosts in good health must report the
     * release; a host in bad health may never come up and is not waited on.
     */
    DETECT_FOR_FIRST_RUN {
      @Override
      boolean isExpectedToReport(DbHost host, HostHandler hostHandler) {
        Enums.ScmHealth health = hostHandler.health(host);
        return health == Enums.ScmHealth.GOOD || health == Enums.ScmHealth.CONCERNING;
      }
    };

    abstract boolean isExpectedToReport(DbHost host, HostHandler hostHandler);

    /**
     * Returns each release that hosts of the cluster report, with the hosts that are expected to
     * report it but do not.
     *
     * @param onlyReportingHosts if true, hosts that report no release at all are not counted as
     * missing
     */
    public Map<Release, Set<DbHost>> detectedReleases(DbCluster cluster, CmdWorkCtx ctx,
        boolean onlyReportingHosts) {
      ServiceDataProvider sdp = ctx.getServiceDataProvider();
      ReleaseDetector.ReleaseInfo info = sdp.getReleaseDetector().detectCluster(cluster);
      Multimap<Release, DbHost> detected = info.getDetectedReleases();
      Collection<DbHost> reporting = detected.values();
      HostHandler hostHandler = sdp.getServiceHandlerRegistry().getHostHandler();

      Set<DbHost> expected = Sets.newHashSet();
      for (DbHost host : cluster.getHosts()) {
        if (!host.isCommissioned()) {
          continue;
        }
        if (onlyReportingHosts && !reporting.contains(host)) {
          continue;
        }
        if (isExpectedToReport(host, hostHandler)) {
          expected.add(host);
        }
      }

      Map<Release, Set<DbHost>> ret = Maps.newHashMap();
      for (Release release : detected.keySet()) {
        ret.put(release, Sets.newHashSet(Sets.difference(expected,
            Sets.newHashSet(detected.get(release)))));
      }
      return ret;
    }
  }

  private final long clusterId;
  private final Release expectedRelease;
  private final DetectFunction detectFunction;
  private final boolean softTimeout;

  @JsonCreator
  private UpgradedHeartbeatWaitCmdWork(
      @JsonProperty("clusterId") long clusterId,
      @JsonProperty("expectedRelease") Release expectedRelease,
      @JsonProperty("detectFunction") DetectFunction detectFunction,
      @JsonProperty("softTimeout") boolean softTimeout) {
    this.clusterId = clusterId;
    this.expectedRelease = Preconditions.checkNotNull(expectedRelease);
    this.detectFunction = Preconditions.checkNotNull(detectFunction);
    this.softTimeout = softTimeout;
  }

  /**
   * Waits for the hosts of an upgraded cluster to heartbeat with the target CDH release.
   *
   * @throws IllegalArgumentException if the target is no CDH release
   */
  public static UpgradedHeartbeatWaitCmdWork of(DbCluster cluster, Release targetRelease) {
    Preconditions.checkArgument(
        Release.sameProduct(CdhReleases.PRODUCT, targetRelease.getProduct()),
        "Not a CDH release: %s", targetRelease);
    return new UpgradedHeartbeatWaitCmdWork(cluster.getId(), targetRelease,
        DetectFunction.DETECT_FOR_UPGRADE, false);
  }

  /**
   * Waits for the healthy hosts of a new cluster to heartbeat with an activated release.
   *
   * @param softTimeout if true, the wait does not hold out for hosts that report no release at
   * all (hosts still coming up); only hosts that report another release keep it waiting
   */
  public static UpgradedHeartbeatWaitCmdWork ofFirstRun(DbCluster cluster, Release release,
      boolean softTimeout) {
    return new UpgradedHeartbeatWaitCmdWork(cluster.getId(), release,
        DetectFunction.DETECT_FOR_FIRST_RUN, softTimeout);
  }

  /**
   * The time in ms that a step waiting for the hosts to report an activated release is given: ten
   * heartbeats, and at least five minutes. It is the same for every product.
   */
  public static long getTimeout(ServiceDataProvider sdp, ProductVersion productVersion) {
    long heartbeatMs =
        sdp.getScmParamTrackerStore().get(ScmParams.HEARTBEAT_INTERVAL) * 1000L;
    long timeout = Math.max(MIN_TIMEOUT.getMillis(), TIMEOUT_HEARTBEATS * heartbeatMs);
    LOG.debug("Timeout to wait for {} is {} ms", productVersion, timeout);
    return timeout;
  }

  public Release getExpectedRelease() {
    return expectedRelease;
  }

  private String releaseString() {
    return expectedRelease.roundOff().toString();
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    return this;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    DbCluster cluster = ctx.getCmfEM().findCluster(clusterId);
    if (cluster == null) {
      return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.NO_CLUSTER.getKey(),
          String.valueOf(clusterId));
    }
    Map<Release, Set<DbHost>> detected =
        detectFunction.detectedReleases(cluster, ctx, softTimeout);
    for (Map.Entry<Release, Set<DbHost>> e : detected.entrySet()) {
      if (!e.getKey().roundOff().equals(expectedRelease.roundOff())) {
        continue;
      }
      if (e.getValue().isEmpty()) {
        return WorkOutputs.of(WorkOutputType.SUCCESS,
            MessageWithArgs.of(I18nKeys.SUCCESS, releaseString()));
      }
      LOG.debug("Waiting for hosts {} to report {}", e.getValue(), expectedRelease);
    }
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION, releaseString());
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public UpgradedHeartbeatWaitCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // The work holds no progress; a retry waits afresh.
    return this;
  }

  @Override
  public MessageWithArgs getMessage() {
    return MessageWithArgs.of(I18nKeys.WAITING, releaseString());
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    LOG.warn("Aborted while waiting for the hosts of cluster {} to report {}", clusterId,
        expectedRelease);
    return false;
  }

  @Override
  public boolean inWait() {
    return true;
  }

  @Override
  public WorkOutputType getType() {
    return null;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(clusterId, expectedRelease, detectFunction, softTimeout);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof UpgradedHeartbeatWaitCmdWork)) {
      return false;
    }
    UpgradedHeartbeatWaitCmdWork that = (UpgradedHeartbeatWaitCmdWork) obj;
    return clusterId == that.clusterId
        && Objects.equal(expectedRelease, that.expectedRelease)
        && detectFunction == that.detectFunction
        && softTimeout == that.softTimeout;
  }
}
