/*
 * Loads the cluster by id and builds a client config with the cluster's
 * ClusterClientConfigHandler. It reuses an equal existing config after detaching its hosts, or
 * else adds and persists the new one. It then attaches each listed host to that config, registers
 * the host with the heartbeat requester when one exists, and gathers one
 * DeployClientConfigWorkOutput per host. The constructor is annotated for Jackson so the work can
 * be rebuilt from its two stored fields, and retry returns the same instance.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterClientConfigHandler;
import com.wellerix.cmf.service.DeployClientConfigWorkOutput;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Generates a cluster client config and associates it with the given hosts.
 */
public class GenerateClusterClientConfigsCmdWork extends AbstractCmdWork {

  private static final String MSG_PREFIX =
      "message.clientConfig.generateClusterClientConfigs.";

  @VisibleForTesting
  final Long clusterId;

  /**
   * doWork iterates this list directly, so it must be non-null by then; an empty list yields a
   * config with no hosts attached.
   */
  final List<Long> hostIdsNeedToAssociateToCc;

  enum I18nKeys implements I18nKey {
    /**
     * This key expands to
     * "message.clientConfig.generateClusterClientConfigs.failure.clusterNotFound" and takes the
     * cluster id as its one argument.
     */
    CLUSTER_NOT_FOUND("failure.clusterNotFound", 1),
    DESCRIPTION("description", 0),
    SUCCESS("success", 0),
    FAILURE("failure", 0);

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

  public GenerateClusterClientConfigsCmdWork(
      @JsonProperty("clusterId") Long clusterId,
      @JsonProperty("hostIdsNeedToAssociateToCc") List<Long> hostIdsNeedToAssociateToCc) {
    super();
    // A null cluster id fails here with a NullPointerException rather than later in doWork.
    Preconditions.checkNotNull(clusterId);
    this.clusterId = clusterId;
    this.hostIdsNeedToAssociateToCc = hostIdsNeedToAssociateToCc;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
    CmfEntityManager em = ctx.getCmfEM();
    DbCluster cluster = em.findCluster(clusterId);
    // A cluster deleted since the work was created produces a failure output instead of an
    // exception.
    if (cluster == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          I18nKeys.CLUSTER_NOT_FOUND.getKey(), clusterId.toString());
    }
    DbClientConfig cc = createClientConfig(em, shr, cluster);
    List<WorkOutput> workOutputs = Lists.newArrayList();
    for (Long hostId : hostIdsNeedToAssociateToCc) {
      // A host id that no longer resolves throws a NullPointerException from checkNotNull,
      // aborting the remaining hosts.
      DbHost host = Preconditions.checkNotNull(ctx.getCmfEM().findHost(hostId.longValue()));
      cc.addHost(host);
      HeartbeatRequester hbr = ctx.getServiceDataProvider().getHeartbeatRequester();
      if (hbr != null) {
        hbr.addHost(ctx.getCmfEM(), host);
      }
      workOutputs.add(DeployClientConfigWorkOutput.of(cc, host));
    }
    // The success message takes the host count and the cluster display name, for example "2" for
    // two host ids.
    return WorkOutputs.gather(workOutputs,
        MessageWithArgs.of("message.deployClusterClientConfigCmdWork.success",
            Integer.toString(hostIdsNeedToAssociateToCc.size()),
            cluster.getDisplayName()));
  }

  private DbClientConfig createClientConfig(CmfEntityManager em,
      ServiceHandlerRegistry shr, DbCluster cluster) {
    ClusterClientConfigHandler ch =
        shr.get(cluster).getClientConfigHandler();
    DbClientConfig cc;
    try {
      cc = ch.createClientConfig(cluster);
    } catch (ConfigGenException e) {
      // The checked generation error is rethrown unchecked, with the localized FAILURE text as its
      // message.
      throw new IllegalStateException(I18n.t(I18nKeys.FAILURE), e);
    }

    // Reuse an identical existing client config, detaching it from its current hosts.
    for (DbClientConfig existing : ImmutableSet.copyOf(cluster.getClientConfigs())) {
      // Equality here decides reuse; when an existing config matches, the freshly generated cc is
      // discarded after its data is copied in.
      if (existing.equals(cc)) {
        existing.updateFromIdentical(cc);
        // Iterating over a copy lets removeHost change the config's host set without disturbing
        // the loop.
        for (DbHost host : ImmutableSet.copyOf(existing.getHosts())) {
          existing.removeHost(host);
        }
        cluster.addClientConfig(existing);
        // The reused config is returned without the persistCluster call made for a new config.
        return existing;
      }
    }

    cluster.addClientConfig(cc);
    em.persistCluster(cluster);
    return cc;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // A retry reruns the whole generation with the same cluster and host ids.
    return this;
  }

}
