package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisteredVersion("6.0.0")
public class Hdfs60 extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;

  private static final DualThresholdParamSpec PS =
      MonitoringParams.DATANODE_BLOCK_COUNT_THRESHOLDS;

  private static final Logger LOG = LoggerFactory.getLogger(Hdfs60.class);

  public Hdfs60(ServiceDataProvider sdp) {
    super("HDFS");
    this.sdp = sdp;
  }

  @Override
  public List<MessageWithArgs> getBackupMessages() {
    return ImmutableList.of(
        MessageWithArgs.of(Hdfs4_5.I18nKeys.BACKUP_NN_METADATA));
  }

  @Override
  public List<MessageWithArgs> getPostUpgradeMessages() {
    return ImmutableList.of(
        MessageWithArgs.of(Hdfs4_5.I18nKeys.FINALIZE_NN));
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService service, boolean isServiceUpgradeRolling) {
    // A rolling upgrade gets no post-upgrade metadata command; only a full (non-rolling) upgrade
    // runs UpgradeHDFSMetadata.
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    return ImmutableList.of("UpgradeHDFSMetadata");
  }

  /**
   * Deletes the legacy block reader override from the gateways, if present,
   * and migrates the DataNode block count thresholds.
   */
  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    OperationsManager om = sdp.getOperationsManager();
    // Only gateway roles are touched, and a missing override is not an error.
    om.deleteConfigIfFound(em, service,
        HdfsParams.HDFS_CLIENT_USE_LEGACY_BLOCKREADER,
        HdfsServiceHandler.RoleNames.GATEWAY);

    // Every DataNode group is checked on its own; a group with no DataNode groups in the service
    // leaves the loop empty.
    for (DbRoleConfigGroup group : service.getRoleConfigGroups(
        HdfsServiceHandler.RoleNames.DATANODE.name())) {
      updateGroup(em, service, group);
    }
  }


  private void updateGroup(CmfEntityManager em, DbService service,
      DbRoleConfigGroup group) {
    DualThreshold groupValue = computeNewValue(group);
    // Null means leave the group as it is, so nothing is written.
    if (null != groupValue) {
      sdp.getOperationsManager()
          .setConfig(em, PS, groupValue, service, null, group, null, null);
    }
  }


  /**
   * Returns the DualThreshold value that should be set on the given group.
   * If the old group config was explicitly set to the 4.5 default, that value
   * is migrated to the 6.0 default. Otherwise, null is returned.
   *
   * @param group The group to inspect and update.
   * @return The value that should be set for the given group.
   */
  private DualThreshold computeNewValue(DbRoleConfigGroup group) {
    DualThreshold oldValue;
    try {
      // An unparseable stored value is logged and skipped, so one bad group never aborts the
      // upgrade of the others.
      oldValue = PS.extract(group);
    } catch (ParamParseException e) {
      LOG.error(e.getMessage(), e);
      return null;
    }

    DualThreshold newDefaultValue = PS.getDefaultValue(CdhReleases.CDH6_0_0);
    // Already at the 6.0 default, so writing it again would change nothing.
    if (newDefaultValue.equals(oldValue)) {
      return null;
    }


    DualThreshold defaultCdh450 = PS.getDefaultValue(CdhReleases.CDH4_5_0);
    // Only a value equal to the 4.5 default is moved to the 6.0 default; any other explicit value
    // is treated as a user choice and kept.
    if (defaultCdh450.equals(oldValue)) {
      return newDefaultValue;
    }

    return null;
  }
}
