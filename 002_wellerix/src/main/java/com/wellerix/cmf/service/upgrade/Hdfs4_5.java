/*
 * Covers HDFS steps for the upgrade to major version 5. It supplies a backup reminder, two
 * confirmations about snapshots and symlinks, and a post-upgrade finalize reminder. Before the
 * upgrade, it runs a validation that blocks HA nameservices not using the quorum journal. For
 * non-rolling upgrades it names the "UpgradeHDFSMetadata" command to run afterwards. Messages are
 * built from the nested I18nKeys enum.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Some routines for HDFS pre/post CDH5 upgrade.
 */
@RegisteredVersion("5.0.0")
public class Hdfs4_5 extends AbstractUpgradeHandler {
  public enum I18nKeys implements I18nKey {
    /**
     * The only constant without an explicit key, so getKey derives it:
     * "message.cluster.upgrade.hdfs." plus the lowercased name gives
     * "message.cluster.upgrade.hdfs.backup_nn_metadata".
     */
    BACKUP_NN_METADATA,
    SNAPSHOT_RENAME ("message.command.cluster.upgrade.snapshot.explanation"),
    SNAPSHOT_RENAME_CONFIRMATION ("message.command.cluster.upgrade.snapshots.confirmation"),
    SYMLINKS_DELETE("message.command.cluster.upgrade.hdfs.cdh5.symlinks.explanation"),
    SYMLINKS_DELETE_CONFIRMATION ("message.command.cluster.upgrade.hdfs.cdh5.symlinks.confirmation"),
    FINALIZE_NN ("message.command.cluster.upgrade.finish.nnFinalizeUpgradeCommand");

    private final String keyOverride;

    private I18nKeys() {
      this(null);
    }

    private I18nKeys(String keyOverride) {
      this.keyOverride = keyOverride;
    }

    @Override
    public String getKey() {
      return null != keyOverride ? keyOverride
          : "message.cluster.upgrade.hdfs." + this.name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  private final ServiceDataProvider sdp;

  public Hdfs4_5(final ServiceDataProvider sdp) {
    super("HDFS");
    this.sdp = sdp;
  }

  @Override
  public List<MessageWithArgs> getBackupMessages() {
    return ImmutableList.of(MessageWithArgs.of(I18nKeys.BACKUP_NN_METADATA));
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    // Always both confirmations, snapshots first and then symlinks, whatever the service's state.
    return ImmutableList.of(
        new ConfirmInfo(I18n.t(I18nKeys.SNAPSHOT_RENAME),
            I18n.t(I18nKeys.SNAPSHOT_RENAME_CONFIRMATION)),
        new ConfirmInfo(I18n.t(I18nKeys.SYMLINKS_DELETE),
            I18n.t(I18nKeys.SYMLINKS_DELETE_CONFIRMATION)) );
  }

  @Override
  public List<MessageWithArgs> getPostUpgradeMessages() {
    return ImmutableList.of(MessageWithArgs.of(I18nKeys.FINALIZE_NN));
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService hdfs, CmfEntityManager em) {
    Collection<Validation> validations = new ArrayList<Validation>();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    // Both connectors must exist for this service; if either is null, checkState throws
    // IllegalStateException and no validations are returned.
    DfsConnector dfsConnector = shr.createServiceConnector(DfsConnector.TYPE, hdfs);
    HdfsConnector hdfsConnector = shr.createServiceConnector(HdfsConnector.TYPE, hdfs);
    Preconditions.checkState(dfsConnector != null && hdfsConnector != null);

    // A service that is not HA skips the loop and gets an empty validation collection, which
    // passes.
    if (dfsConnector.isHA()) {
      List<NameserviceInfo> nsis = hdfsConnector.getNameserviceInfos();
      for (NameserviceInfo nsInfo : nsis) {
        // Each HA-enabled nameservice without quorum journal adds its own error, so two such
        // nameservices give two identical errors naming the same service.
        if (nsInfo.isHAEnabled() && !(nsInfo.usesQuorumJournal())) {
          validations.add(Validation.error(
              ValidationContext.of(hdfs),
              getNoUpgradeWithNFSHAMessage(hdfs)));
        }
      }
    }

    return new ValidationCollection(validations);
  }

  private MessageWithArgs getNoUpgradeWithNFSHAMessage(DbService hdfs) {
    // The message carries one argument, the HDFS service's display name.
    return MessageWithArgs.of(
        "message.command.cluster.upgrade.hdfs.nfsHaFail",
        hdfs.getDisplayName());
  }

  @Override
  public List<String> getPostUpgradeCommandNames(final CmfEntityManager em,
      final DbService service, boolean isServiceUpgradeRolling) {
    // A rolling upgrade schedules no metadata upgrade command here; only a non-rolling one gets
    // "UpgradeHDFSMetadata".
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    return ImmutableList.of("UpgradeHDFSMetadata");
  }
}
