/*
 * Runs as an internal cluster command that activates a parcel only when it is in the distributed
 * stage, treats an activating or activated parcel as already done, and fails on any other stage.
 * Any exception raised inside the main block is caught, reported on the command and recorded as a
 * persisted diagnostics event.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.cluster.AbstractClusterCommandHandler;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cluster command to activate a parcel.
 */
public class ActivateParcelCommand extends AbstractClusterCommandHandler<ClusterUpgradeCmdArgs> {

  private static Logger LOG = LoggerFactory.getLogger(ActivateParcelCommand.class);

  public static final String COMMAND_NAME = "ActivateParcel";
  public static final String DESC = "message.command.cluster.activateParcel.desc";
  /**
   * Taken from the data provider once at construction and used for every activation.
   */
  private final ParcelManager parcelManager;

  public ActivateParcelCommand(ServiceDataProvider sdp) {
    super(sdp);
    parcelManager = sdp.getParcelManager();
  }

  @Override
  protected void executeImpl(DbCommand cmd,
                             DbCluster cluster,
                             ClusterUpgradeCmdArgs arg) {
    // These checks throw before the try block, so a null cluster, argument or product version is
    // not turned into a failed command or diagnostics event.
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(arg);
    ProductVersion pv = Preconditions.checkNotNull(arg.pv);
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    try {
      ParcelStage stage = ParcelHelpers.getParcelStage(cmfEM, cluster, pv);
      if (stage == ParcelStage.DISTRIBUTED) {
        // PARCEL_RELATION_VALIDATION is read from the tracked parameter store at each activation
        // rather than cached.
        ScmParamTrackerStore spts = sdp.getScmParamTrackerStore();
        parcelManager.activateParcel(cmfEM, cluster,
            pv.product, pv.version,
            spts.get(ScmParams.PARCEL_RELATION_VALIDATION),
            false, true);
      } else if (stage == ParcelStage.ACTIVATING ||
                 stage == ParcelStage.ACTIVATED) {
        // No activation call is made, and the command still succeeds below.
        LOG.debug("Parcel " + pv + " already activated, skipping activation.");
      } else {
        // Thrown inside the try, so it is handled by the catch like any activation error.
        throw new IllegalStateException("Parcel " + pv
            + " in unexpected stage " + stage);
      }
      cmd.succeed(I18n.t("message.command.cluster.activateParcel.success"));
    } catch (Exception e) {
      LOG.warn("Unexpected exception while activating parcel ["
          + pv + "]", e);
      cmd.fail("Failed to activate parcel: " + e.getMessage());
      // A non-null product version records PARCEL_ACTIVATE; a null version records
      // PARCEL_DEACTIVATE.
      Enums.DiagnosticsEventType eventType = (pv.version != null) ?
          Enums.DiagnosticsEventType.PARCEL_ACTIVATE :
          Enums.DiagnosticsEventType.PARCEL_DEACTIVATE;
      cmfEM.persistEntity(ParcelHelpers.createDiagnosticsEvent(
          eventType,
          Enums.DiagnosticsEventPhase.FAILURE,
          cluster.getUuid(),
          pv,
          MessageWithArgs.of("message.parcel.activation.error", e.getMessage())
      ));
    }
  }

  @Override
  public boolean isAvailable(DbCluster target) {
    // Offered for every cluster, with no check on its state.
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * Nothing to refresh or abort; all work happens synchronously in executeImpl.
   */
  @Override
  public void update(CmfEntityManager cmfEM,
                     DbCommand command) throws CommandException {
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_ACTIVATE_PARCEL;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.cluster.activateParcel.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("label.na");
  }
}
