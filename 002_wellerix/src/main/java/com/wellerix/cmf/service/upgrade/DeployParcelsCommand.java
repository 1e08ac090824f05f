/*
 * Drives each requested product version to the activated parcel stage on one cluster, as a single
 * cluster command. constructWork wraps a Functions factory in RollingRestartCmdWork. When the flow
 * is prepared, Functions reads each product's current parcel stage. If any product has no usable
 * stage, the whole command becomes one failure. Otherwise it scatters one pass-through work per
 * product. Each pass-through holds either an immediate success or a waiting state object whose
 * update re-reads the stage on each poll and moves AvailableRemotely to Downloaded to Distributed
 * to success, asking the parcel manager to download, distribute or activate on the way.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.cluster.RollingRestartCmdWork;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.PassThruCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ParcelManagerDiagnosticsEventDetails;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ProductVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads, distributes and activates the requested parcels on a cluster.
 */
public class DeployParcelsCommand extends AbstractClusterCmdWorkCommand<DeployParcelsCmdArgs> {

  /**
   * Only onAbort logs through this, when a parcel cancel fails.
   */
  private static Logger LOG = LoggerFactory.getLogger(DeployParcelsCommand.class);
  /**
   * prepare stores null for a product whose parcel is unavailable or has no stage, so this
   * predicate picks out exactly the missing products.
   */
  private static final Predicate<Map.Entry<ProductVersion, ?>> NULL_FILTER =
      new Predicate<Map.Entry<ProductVersion, ?>>() {
        @Override
        public boolean apply(Map.Entry<ProductVersion, ?> input) {
          return input.getValue() == null;
        }
      };

  public static final String COMMAND_NAME = "DeployParcels";

  public DeployParcelsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_DEPLOY_PARCELS;
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, DeployParcelsCmdArgs args)
      throws CmdNoopException {
    // Only the product list and cluster id are kept here; the per-product steps are built later in
    // Functions.prepare, which receives an entity manager.
    return RollingRestartCmdWork.of(new Functions(args.getProducts(), cluster.getId()));
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.deployParcels";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public boolean isAvailable(DbCluster target) {
    return true;
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbCluster target, DeployParcelsCmdArgs args) {
    // The single success argument is each product's string form joined by commas, with no spaces.
    return Collections.singletonList(Joiner.on(',').join(args.getProducts()));
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * Factory for the rolling-restart flow; the Jackson creator lets it be rebuilt from its products
   * and clusterId properties, so it holds no entity references.
   */
  private static class Functions implements RollingRestartCmdWork.FactoryMethod {
    final long clusterId;
    final List<ProductVersion> products;

    @JsonCreator
    public Functions(@JsonProperty("products") List<ProductVersion> products,
        @JsonProperty("clusterId") long clusterId) {
      this.clusterId = clusterId;
      this.products = products;
    }

    @Override
    public MessageWithArgs getDescription() {
      return MessageWithArgs.of("message.command.cluster.deployParcels.help");
    }

    @Override
    public RollingRestartCmdWork.Steps prepare(CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
      // The cluster is loaded again by id; if it no longer exists, checkState throws
      // IllegalStateException and no work is built.
      DbCluster cluster = cmfEM.findCluster(clusterId);
      Preconditions.checkState(cluster != null);
      // A hash map keyed by product version, so a product listed twice gets one entry, and the
      // scatter order need not follow the request order.
      Map<ProductVersion, CmdWork> stepsMap = Maps.newHashMap();
      for (ProductVersion pv : products) {
        WorkOutput output = ProcessParcelState.getOutput(cmfEM, pv, cluster);
        if (output == null) {
          stepsMap.put(pv, null);
        } else {
          stepsMap.put(pv, PassThruCmdWork.of(output, output.getMessage()));
        }
      }
      // Maps.filterEntries gives a filtered view over stepsMap holding only the null-valued
      // entries.
      Map<ProductVersion, CmdWork> productsNotFound =
          Maps.filterEntries(stepsMap, NULL_FILTER);
      CmdWork result;
      // One missing product blocks all of them: no download or activation starts, and the failure
      // message lists every missing product, comma-joined.
      if (!productsNotFound.isEmpty()) {
        MessageWithArgs desc =
            MessageWithArgs.of("message.parcel.notAvailable",
                Joiner.on(',').join(productsNotFound.keySet()));
        // The failure is built with a null command id, unlike the failures raised later during
        // update.
        result = PassThruCmdWork.of(WorkOutputs.failure(null, desc.messageId, desc.args), desc);
      } else {
        // Reached only when every value is non-null, so the scatter never receives a null work.
        result = ScatterCmdWork.of(Lists.newArrayList(stepsMap.values()));
      }
      // Only the middle slot of Steps is filled; retry below keeps the same shape.
      return new RollingRestartCmdWork.Steps(null, CmdStep.of(result), null);
    }

    @Override
    public RollingRestartCmdWork.Steps retry(CmdWorkCtx ctx, boolean dryRun,
        RollingRestartCmdWork.Steps steps) {
      // retry needs the main step built by prepare and passes only that step on, with the other
      // two slots left null again.
      Preconditions.checkNotNull(steps.mainStep);
      return new RollingRestartCmdWork.Steps(null, steps.mainStep.retry(ctx, dryRun), null);
    }

  }

  /**
   * Waiting output for one product; it stores just pv and clusterId, so every poll reads the
   * parcel stage from the database again instead of trusting cached state.
   */
  private static abstract class ProcessParcelState implements WorkOutput {
    final ProductVersion pv;
    final long clusterId;

    static WorkOutput getOutput(CmfEntityManager cmfEM, ProductVersion pv, DbCluster cluster) {
      // A null stage is handled the same as UNAVAILABLE, and prepare then counts the product as
      // not found.
      ParcelStage stage = ParcelHelpers.getParcelStage(cmfEM, cluster, pv);
      if (stage == ParcelStage.UNAVAILABLE ||
              stage == null) {
        return null;
      } else if (stage == ParcelStage.ACTIVATED) {
        return WorkOutputs.success("message.parcel.activation.success", pv.toString());
      } else {
        // Every other stage starts at the first state, and the polls catch up to the real stage.
        // For example, with the parcel already DISTRIBUTED: AvailableRemotely moves to Downloaded,
        // Downloaded moves to Distributed, and Distributed then starts activation, one transition
        // per update.
        return new AvailableRemotely(pv, cluster.getId());
      }
    }

    ProcessParcelState(ProductVersion pv, long clusterId) {
      this.pv = pv;
      this.clusterId = clusterId;
    }

    @Override
    public WorkOutputType getType() {
      // Waiting states carry no output type; asking for one throws IllegalStateException.
      throw new IllegalStateException();
    }

    @Override
    public MessageWithArgs getMessage() {
      // The subclass supplies the key, and the product version is the only argument.
      return MessageWithArgs.of(getMessageKey(), pv.toString());
    }

    @Override
    public boolean inWait() {
      return true;
    }

    @Override
    public WorkOutput update(CmdWorkCtx ctx) {
      // The entity manager comes from the current context on each call, because none is stored in
      // the state object.
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      DbCluster cluster = cmfEM.findCluster(clusterId);
      Preconditions.checkState(cluster != null);
      return internalUpdate(ctx, cmfEM, cluster);
    }

    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
      // Asks the parcel manager to cancel whatever is running for this product. A ParcelException
      // is only logged, and the method always returns false.
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      DbCluster cluster = cmfEM.findCluster(clusterId);
      ParcelStage stage = ParcelHelpers.getParcelStage(cmfEM, cluster, pv);
      Preconditions.checkState(cluster != null);
      try {
        ctx.getServiceDataProvider().getParcelManager().cancel(cmfEM, cluster,
            pv.product, pv.version);
      } catch (ParcelException e) {
        LOG.info(String.format("Failed to cancel %s for product %s", stage.name(), pv), e);
      }
      return false;
    }

    /**
     * Returns this to keep waiting, a new state object to move to the next phase, or a final
     * success or failure output.
     */
    abstract WorkOutput internalUpdate(CmdWorkCtx ctx, CmfEntityManager cmfEM, DbCluster cluster);

    abstract String getMessageKey();
  }

  /**
   * Last phase: waits for the distributed parcel to finish activating.
   */
  private static class Distributed extends ProcessParcelState {

    @JsonCreator
    Distributed(@JsonProperty("pv") ProductVersion pv,
        @JsonProperty("clusterId") long clusterId) {
      super(pv, clusterId);
    }

    @Override
    WorkOutput internalUpdate(CmdWorkCtx ctx, CmfEntityManager cmfEM, DbCluster cluster) {
      ParcelStage stage = ParcelHelpers.getParcelStage(cmfEM, cluster, pv);
      // Records a successful activation diagnostics event with empty lists before reporting
      // success.
      if (stage == ParcelStage.ACTIVATED) {
        ctx.getCmfEM().persistEntity(DbDiagnosticsEvent.builder().eventName(
            Enums.DiagnosticsEventType.PARCEL_ACTIVATE,
            Enums.DiagnosticsEventPhase.SUCCESS)
            .detailsEvent(ParcelManagerDiagnosticsEventDetails.of(
                Enums.DiagnosticsEventPhase.SUCCESS,
                cluster.getUuid(), pv.product,
                pv.version, ImmutableList.<String>of(),
                ImmutableList.<String>of()))
            .build());
        return WorkOutputs.success("message.parcel.activation.success", pv.toString());
      } else if (stage == ParcelStage.ACTIVATING) {
        // Activation is still running, so keep polling in the same state.
        return this;
      } else if (stage == ParcelStage.DISTRIBUTED) {
        // Activate parcel
        ctx.getCmfEM().persistEntity(ParcelHelpers.createDiagnosticsEvent(
            Enums.DiagnosticsEventType.PARCEL_DISTRIBUTE,
            Enums.DiagnosticsEventPhase.SUCCESS,
                cluster.getUuid(), pv));
        // After activation is requested this state is returned again, so a later poll sees
        // ACTIVATING or ACTIVATED.
        try {
          ctx.getServiceDataProvider().getParcelManager().activateParcel(cmfEM, cluster,
              pv.product, pv.version, false);
        } catch (Exception e) {
          // The activation failure is persisted first, then rethrown; Throwables.propagate
          // rethrows unchecked exceptions as they are and wraps checked ones, so the return below
          // is skipped.
          ctx.getCmfEM().persistEntity(ParcelHelpers
                  .createDiagnosticsFailureEvent(Enums.DiagnosticsEventType.PARCEL_ACTIVATE,
                          cluster.getUuid(), pv, e.getMessage()));
          Throwables.propagate(e);
        }
        return this;
      } else {
        // Any other stage at this phase, for example one that went back below DISTRIBUTED, ends
        // the product with an invalid-state failure.
        ctx.getCmfEM().persistEntity(ParcelHelpers.createDiagnosticsEvent(
            Enums.DiagnosticsEventType.PARCEL_DISTRIBUTE,
            Enums.DiagnosticsEventPhase.FAILURE,
            cluster.getUuid(), pv,
            MessageWithArgs.of("message.parcel.distribute.errorInvalidState")));
        return WorkOutputs.failure(ctx.getCommandId(),
            "message.parcel.distribute.errorInvalidState", pv.toString());
      }
    }

    @Override
    String getMessageKey() {
      return "message.parcel.activation.inProgress";
    }
  }

  /**
   * Middle phase: waits for the downloaded parcel to be distributed to the cluster.
   */
  private static class Downloaded extends ProcessParcelState {

    @JsonCreator
    Downloaded(@JsonProperty("pv") ProductVersion pv,
        @JsonProperty("clusterId") long clusterId) {
      super(pv, clusterId);
    }

    @Override
    WorkOutput internalUpdate(CmdWorkCtx ctx, CmfEntityManager cmfEM, DbCluster cluster) {
      ParcelStage stage = ParcelHelpers.getParcelStage(cmfEM, cluster, pv);
      if (stage == ParcelStage.DISTRIBUTING) {
        // Distribution is already running, so keep polling.
        return this;
      } else if (stage == ParcelStage.DOWNLOADED || stage == ParcelStage.UNDISTRIBUTING) {
        // Distribution is requested on every poll that still sees DOWNLOADED or UNDISTRIBUTING,
        // and this state is kept until the stage moves on.
        try {
          ctx.getServiceDataProvider().getParcelManager().distribute(cmfEM, cluster, pv.product,
              pv.version);
          return this;
        } catch (Exception e) {
          // The distribution failure is persisted as a diagnostics event before the cause is
          // rethrown wrapped in a RuntimeException.
          ctx.getCmfEM().persistEntity(ParcelHelpers
                  .createDiagnosticsFailureEvent(Enums.DiagnosticsEventType.PARCEL_DISTRIBUTE,
                          cluster.getUuid(), pv, e.getMessage()));
          throw new RuntimeException(e);
        }
      } else {
        // The parcel stage must be beyond DOWNLOADED and the parcel activation
        // should be in process or done.
        // Move to state distributed
        return new Distributed(pv, clusterId);
      }
    }

    @Override
    String getMessageKey() {
      return "message.parcel.distribute.inProgress";
    }
  }

  /**
   * First phase: waits for a parcel that is only available remotely to be downloaded.
   */
  private static class AvailableRemotely extends ProcessParcelState {

    @JsonCreator
    AvailableRemotely(@JsonProperty("pv") ProductVersion pv,
        @JsonProperty("clusterId") long clusterId) {
      super(pv, clusterId);
    }

    @Override
    WorkOutput internalUpdate(CmdWorkCtx ctx, CmfEntityManager cmfEM, DbCluster cluster) {
      ParcelStage stage = ParcelHelpers.getParcelStage(cmfEM, cluster, pv);
      if (stage == ParcelStage.DOWNLOADING) {
        return this;
      } else if (stage == ParcelStage.AVAILABLE_REMOTELY) {
        // Unlike the distribute and activate calls, the download request is not given the cluster.
        ctx.getServiceDataProvider().getParcelManager().downloadParcel(cmfEM, pv.product,
            pv.version);
        return this;
      } else {
        // The parcel stage must be beyond AVAILABLE_REMOTELY and the parcel distribution should
        // be in process or done.
        ctx.getCmfEM().persistEntity(ParcelHelpers.createDiagnosticsEvent(
            Enums.DiagnosticsEventType.PARCEL_DOWNLOAD,
            Enums.DiagnosticsEventPhase.SUCCESS,
            cluster.getUuid(), pv));
        return new Downloaded(pv, clusterId);
      }
    }

    @Override
    String getMessageKey() {
      return "message.parcel.download.inProgress";
    }
  }
}
