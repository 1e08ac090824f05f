/*
 * Prepares HDFS for a 5.2.0 upgrade by asking the operator to back up NameNode metadata first and
 * to finalize the NameNode afterwards. It schedules the UpgradeHDFSMetadata command only when the
 * upgrade is not rolling.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.List;

@RegisteredVersion("5.2.0")
public class Hdfs52 extends AbstractUpgradeHandler {

  public Hdfs52(ServiceDataProvider sdp) {
    super("HDFS");
  }

  @Override
  public List<MessageWithArgs> getBackupMessages() {
    // The message keys come from Hdfs4_5.I18nKeys, so the backup text matches the one the older
    // handler uses.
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
    // A rolling upgrade gets an empty list, so no metadata upgrade command is queued for it.
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    return ImmutableList.of("UpgradeHDFSMetadata");
  }
}
