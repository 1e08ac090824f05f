/*
 * Describes the HBase part of the upgrade to major version 5: it supplies one translated
 * confirmation for the user and, for non-rolling upgrades, names the "HBaseUpgrade" command to run
 * after the upgrade. The nested enum carries the message keys that the confirmation text is built
 * from.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Post CDH5 upgrade routine for HBase.
 */
@RegisteredVersion("5.0.0")
public class HBase4_5 extends AbstractUpgradeHandler {
  public enum I18nKeys implements I18nKey {
    REMOVE_V1_HFILES("message.command.cluster.upgrade.hbaseHfile.explanation"),
    REMOVE_V1_HFILES_CONFIRMATION("message.command.cluster.upgrade.hbase.confirmation");

    private final String keyOverride;

    private I18nKeys() {
      this(null);
    }

    private I18nKeys(String keyOverride) {
      this.keyOverride = keyOverride;
    }

    @Override
    public String getKey() {
      // Both constants pass an explicit key, so they return it unchanged; the name-derived
      // fallback is used only by a constant built with the no-argument constructor.
      return null != keyOverride ? keyOverride : "message.cluster.upgrade.hdfs."
          + this.name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public HBase4_5(final ServiceDataProvider sdp) {
    super("HBASE");
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    // Always a single confirmation, whatever the service's state, pairing the explanation text
    // with its confirmation text.
    return ImmutableList.of(new ConfirmInfo(
        I18n.t(I18nKeys.REMOVE_V1_HFILES), I18n.t(I18nKeys.REMOVE_V1_HFILES_CONFIRMATION)));
  }

  @Override
  public List<String> getPostUpgradeCommandNames(final CmfEntityManager em,
      final DbService service, boolean isServiceUpgradeRolling) {
    // A rolling upgrade schedules no post-upgrade command here; only a non-rolling one gets
    // "HBaseUpgrade".
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    return ImmutableList.of("HBaseUpgrade");
  }
}
