/*
 * Prepares HBase services for the CDH 6.0 upgrade. Before the upgrade, it builds the confirmations
 * the user must accept: a general pre-upgrade notice, plus a coprocessor notice when any Master or
 * RegionServer role has coprocessor classes configured. After the version change, it first deletes
 * parameters that are removed in this version. It then removes stored values that equal the CDH
 * 6.0.0 default, at service level for some parameters and at RegionServer group and role level for
 * one. That second step relies on the checkAndDelete helper, which compares a parsed value with
 * the default and runs a supplied delete action on a match.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase upgrade work for CDH 6.0
 */
@RegisteredVersion("6.0.0")
public class Hbase60 extends AbstractUpgradeHandler {
  private static Logger LOG = LoggerFactory.getLogger(Hbase60.class);

  /**
   * Every constant supplies its key explicitly, so getKey returns exactly the string passed in.
   */
  public enum I18nKeys implements I18nKey {
    UPGRADE_CO_PROCESSORS("message.command.cluster.upgrade.hbaseHasCoprocessors.explanation"),
    UPGRADE_CO_PROCESSORS_CONFIRMATION("message.command.cluster.upgrade.hbaseHasCoprocessors.confirmation"),
    UPGRADE_PRE_UPGRADE("message.command.cluster.upgrade.hbasePreUpgrade.explanation"),
    UPGRADE_PRE_UPGRADE_CONFIRMATION("message.command.cluster.upgrade.hbasePreUpgrade.confirmation");

    private final String key;

    private I18nKeys(String key) {
      this.key = key;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  private final ServiceDataProvider sdp;

  public Hbase60(ServiceDataProvider sdp) {
    super("HBASE");
    this.sdp = sdp;
  }


  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    // Check HBase coprocessors
    boolean haveCoprocessors = false;
    // Stops at the first role with a non-empty coprocessor list; roles of other types are not read
    // at all.
    try {
      for (DbRole role : service.getRoles()) {
        if (role.getRoleType().equals(HbaseServiceHandler.RoleNames.MASTER.toString())) {
          List<String> val = HbaseParams.HBASE_COPROCESSOR_MASTER_CLASSES.extract(role);
          if (!val.isEmpty()) {
            haveCoprocessors = true;
            break;
          }
        } else if (role.getRoleType().equals(HbaseServiceHandler.RoleNames.REGIONSERVER.toString())) {
          List<String> val = HbaseParams.HBASE_COPROCESSOR_REGION_CLASSES.extract(role);
          if (!val.isEmpty()) {
            haveCoprocessors = true;
            break;
          }
        }
      }
    } catch (ParamParseException e) {
      // A stored coprocessor value that cannot be parsed aborts building the confirmations with an
      // unchecked exception, instead of silently skipping that notice.
      throw new RuntimeException(e);
    }

    ImmutableList.Builder<ConfirmInfo> builder = ImmutableList.builder();
    // The pre-upgrade confirmation is always first; the coprocessor one, when present, comes
    // second.
    builder.add(new ConfirmInfo(I18n.t(I18nKeys.UPGRADE_PRE_UPGRADE),
        I18n.t(I18nKeys.UPGRADE_PRE_UPGRADE_CONFIRMATION)));
    if (haveCoprocessors) {
      builder.add(new ConfirmInfo(I18n.t(I18nKeys.UPGRADE_CO_PROCESSORS),
          I18n.t(I18nKeys.UPGRADE_CO_PROCESSORS_CONFIRMATION)));
    }
    return builder.build();
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService hbase) {
    OperationsManager om = sdp.getOperationsManager();

    // Obsolete parameters are deleted before defaults are compared, so the two passes work on
    // separate sets of parameters.
    deleteOldConfigs(em, hbase, om);
    updateNewDefaults(em, hbase, om);
  }

  private void deleteOldConfigs(CmfEntityManager em, DbService hbase, OperationsManager om) {
    om.deleteConfigIfFound(em, HbaseParams.HBASE_FS_TMP_DIR, hbase, null, null, null, null);

    om.deleteConfigIfFound(em, HbaseParams.HBASE_SNAPSHOT_MASTER_TIMEOUTMILLIS, hbase, null, null, null, null);

    // This overload takes a role type instead of explicit group or role arguments, so it covers
    // the RegionServer level and not the service level.
    om.deleteConfigIfFound(em, hbase, HbaseParams.HFILE_BUCKETCACHE_COMBINEDCACHE_ENABLED,
        HbaseServiceHandler.RoleNames.REGIONSERVER);

    om.deleteConfigIfFound(em, hbase, HbaseParams.HBASE_BULKLOAD_STAGING_DIR,
        HbaseServiceHandler.RoleNames.REGIONSERVER);
  }

  private void updateNewDefaults(CmfEntityManager em, DbService hbase, OperationsManager om) {
    updateServiceDefault(em, hbase, om, HbaseParams.HBASE_CLIENT_RETRIES_NUMBER);
    updateServiceDefault(em, hbase, om, HbaseParams.HBASE_SNAPSHOT_REGION_TIMEOUT);
    updateServiceDefault(em, hbase, om, HbaseParams.HBASE_SNAPSHOT_MASTER_TIMEOUT_MILLIS);
    // Only the blocking store files setting is compared at RegionServer group and role level; the
    // other three are compared at service level only.
    updateGroupDefault(em, hbase, om, HbaseParams.HBASE_HSTORE_BLOCKINGSTOREFILES,
        HbaseServiceHandler.RoleNames.REGIONSERVER);
  }

  private <T> void updateServiceDefault(CmfEntityManager em, DbService hbase, OperationsManager om, ParamSpec<T> ps) {
    // The service itself is the value source, and on a match the setting is deleted at service
    // level, with all scope arguments null.
    checkAndDelete(ps, hbase, (service) -> {
      om.deleteConfigIfFound(em, ps, service, null, null, null, null);
    });
  }

  private <T> void updateGroupDefault(CmfEntityManager em, DbService hbase, OperationsManager om, ParamSpec<T> ps, Enum<?> roleType) {

    // Two deleters are needed because a match found on a group must be deleted from that group,
    // and a match on a role from that role; passing the wrong scope would delete the wrong entry.
    Consumer<DbRoleConfigGroup> deleteFromGroup =
        (group) -> om.deleteConfigIfFound(em, ps, hbase, null, group, null, null);

    Consumer<DbRole> deleteFromRole =
        (role) -> om.deleteConfigIfFound(em, ps, hbase, role, null, null, null);

    for (DbRoleConfigGroup group : hbase.getRoleConfigGroups(roleType.name())) {
      checkAndDelete(ps, group, deleteFromGroup);

      // Each role inside the group is checked on its own, so a role-level override equal to the
      // default is removed even when the group's value differs.
      for (DbRole role : group.getRoles()) {
        checkAndDelete(ps, role, deleteFromRole);
      }
    }
  }

  private <T, U extends ConfigValueProvider> void checkAndDelete(ParamSpec<T> ps, U cvp,
      Consumer<U> f) {

    T oldValue = null;
    try {
      // The value extracted from the given provider; an unparseable stored value throws
      // IllegalStateException and stops the conversion.
      oldValue = ps.extract(cvp);
    } catch (ParamParseException e) {
      throw new IllegalStateException("Found unparseable value persited in DB", e);
    }

    // Only an exact equals match with the CDH 6.0.0 default triggers the delete. For example, if
    // the stored retries count equals that default, the entry is removed; any other value,
    // including the older default, is kept.
    if (ps.getDefaultValue(CdhReleases.CDH6_0_0).equals(oldValue)) {
      LOG.info("Deleting {} from {}", ps.getDisplayName(), cvp);
      f.accept(cvp);
    }
  }
}
