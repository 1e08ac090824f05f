/*
 * Keeps a version-sorted map of auto upgrade handlers and runs those for versions newer than the
 * version stored in the database. It reads the stored version in a read-only transaction. If that
 * version is older than the build version, it records a START diagnostics event. Each pending
 * version then runs in its own transaction, which also stores that version. A failure records a
 * FAILURE event and rethrows. Finally the build version is stored if it still differs, and a
 * SUCCESS event carries the number of handlers run.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.CmDataUpgradeDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.ClusterUsage;
import com.wellerix.server.cmf.CurrentUserManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry that collects all auto upgrade handlers and runs those registered
 * for versions newer than the one persisted in the database.
 */
public class AutoUpgradeHandlerRegistry extends
    AbstractUpgradeRegistry<AutoUpgradeHandler, VersionString> {

  private static final Logger LOG = LoggerFactory
      .getLogger(AutoUpgradeHandlerRegistry.class);
  /**
   * Joins the handlers' revision messages into the single config-work description of one version.
   */
  private static final Joiner COMMA_JOINER = Joiner.on(", ");

  public static final String UPGRADE_SUCCESS_MSG = "No Auto Upgrades required.";
  /**
   * MessageFormat fills {0} with the handler count, for example "Performed 4 Auto Upgrades."
   */
  public static final String UPGRADE_SUCCESS_WITH_COUNT_MSG = "Auto Upgrades completed. Performed {0} Auto Upgrades.";
  public static final String UPGRADE_FAILURE_MSG = "Auto upgrades for version {0} failed due to: {1}";

  /**
   * Add new auto upgrade handlers here.
   */
  private SortedMap<VersionString, SortedSet<AutoUpgradeHandler>> autoUpgradeHandlers =
      buildHandlersMap(ImmutableList.of(
          new HdfsCm5AutoUpgradeHandler(),
          new CompressionCodecsAutoUpgradeHandler(),
          new YarnSecretKeyCm5AutoUpgradeHandler(),
          new HdfsCm501AutoUpgradeHandler(),
          new CmView51(),
          new RemoveBetaFromRCG(),
          new ImpalaSecretKeyCm52AutoUpgradeHandler(),
          new HdfsWebUISecretKeyCm52AutoUpgradeHandler(),
          new ProxyUserAutoUpgradeHandler(),
          new OozieHueProxyUserAutoUpgradeHandler(),
          new SolrHueProxyUserAutoUpgradeHandler(),
          new CmView52(),
          new SentryAllowConnectCm53AutoUpgradeHandler(),
          new YarnNmBannedUsersCm53AutoUpgradeHandler(),
          new ImpalaAcCm53AutoUpgradeHandler(),
          new Hbase532AutoUpgradeHandler(),
          new HaIdAutoUpgradeHandler(),
          new ParcelLatestUrlUpgradeHandler(),
          new MgmtCm54MinJavaHeapAutoUpgradeHandler(),
          new OozieHAPluginListAutoUpgradeHandler(),
          new MgmtCm55MinJavaHeapAutoUpgradeHandler(),
          new MinJavaHeapAutoUpgradeHandler55(),
          new CommandScheduleAutoUpgradeHandler555(),
          new CommandScheduleAutoUpgradeHandler562(),
          new PreserveDefaultValuesAutoUpgradeHandler57(),
          new ScmKdcTimeout57AutoUpgradeHandler(),
          new SparkGatewayLogging57AutoUpgradeHandler(),
          new NavigatorAutoUpgradeHandler57(),
          new CommandScheduleAutoUpgradeHandler571(),
          new HdfsHttpfsTLSKeystoreDefaultValueAutoUpg571(),
          new Kafka571AutoUpgradeHandler(),
          new Yarn571AutoUpgradeHandler(),
          new ImpalaCatalogJvmHeapAutoUpgradeHandler581(),
          new PreserveDefaultValuesAutoUpgradeHandler59(),
          new JavaDaemonHeapDump59AutoUpgradeHandler(),
          new PreserveDefaultValuesAutoUpgradeHandler510(),
          new ClusterUuid510(),
          new HdfsFencingMethods511AutoUpgradeHandler(),
          new HueNavIntegAutoUpgradeHandler5121(),
          new OozieLB515AutoUpgrageHandler(),
          new CmGranularPermissions(),
          new KeyTrusteeServerAutoUpgradeHandler60(),
          new RenameParamsAutoUpgradeHandler600(),
          new ParcelLatestUrlAddHandler6(),
          new SentryOwnerPrivilegesDefaultValuesAutoUpgradeHandler610(),
          new PreserveDefaultValuesAutoUpgradeHandler70(),
          new ParcelLatestUrlAddHandler7(),
          new Hue711AutoUpgradeHandler(),
          new MigrateCmcaToDbAutoUpgradeHandler711(),
          new Kafka721PreserveZkTimeoutAndReplicaLagDefaultValueAutoUpgradeHandler()
      ));

  public AutoUpgradeHandlerRegistry(CurrentUserManager currentUserMgr) {
  }

  /**
   * Performs any auto upgrade handlers that have never been run on the database
   * before. Will only run requested auto upgrades if the database supports
   * schema versioning.
   */
  public void performAutoUpgrades(EntityManagerFactory emf, ServiceDataProvider sdp) {
    // When the database type lacks schema versions, no handler runs and the stored version is not
    // touched.
    if (DbType.getDatabaseType(emf).getDbHandler().supportsSchemaVersions()) {
      performAutoUpgrades(emf, sdp, autoUpgradeHandlers);
    }
  }

  /**
   * Takes the handler map as a parameter, so a caller can supply a map other than the built-in
   * one.
   */
  @VisibleForTesting
  void performAutoUpgrades(EntityManagerFactory emf, ServiceDataProvider sdp,
      SortedMap<VersionString, SortedSet<AutoUpgradeHandler>> autoUpgradeHandlers) {
    // Get the last persisted version from the DAO in a read only transaction.
    CmfEntityManager readOnlyEm = new CmfEntityManager(emf);
    // The target is the running build's version, not the highest key in the handler map.
    VersionString latestVersion = VersionString.of(VersionData.getVersion());
    VersionString lastPersistedVersion;
    boolean isUpgrade;
    try {
      readOnlyEm.beginForRollbackAndReadonly();
      lastPersistedVersion = VersionString.of(readOnlyEm.getVersionDao().getVersion());
      // isUpgrade is false when the stored version equals or exceeds the build version. In that
      // case no START or SUCCESS events are written.
      isUpgrade = lastPersistedVersion.compareTo(latestVersion) < 0;
      if (isUpgrade) {
        // The node-limit check runs only on an upgrade. Any exception it throws propagates after
        // the finally block closes the read-only manager.
        ClusterUsage.checkC6NodeLimit(readOnlyEm, 0);
      }
    } finally {
      readOnlyEm.close();
    }

    // Retrieve the Cloudera Manager's GUID, if available.
    String cmGuid = sdp.getScmDbValueStore() != null ? sdp.getScmDbValueStore().getCMGUID() : null;

    if (isUpgrade) {
      // Record the start of the data upgrade.
      DbDiagnosticsEventDao.persist(
          emf,
          DbDiagnosticsEvent.builder()
              .eventName(Enums.DiagnosticsEventType.CM_DATA_UPGRADE, Enums.DiagnosticsEventPhase.START)
              .detailsEvent(CmDataUpgradeDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.START,
                  lastPersistedVersion.toString(),
                  latestVersion.toString(),
                  cmGuid))
              .build());
    }

    // Now for each version larger then the last persisted version, run those
    //  upgrade handlers in a transaction.
    int count = 0;
    // SortedMap keys iterate in ascending order, so older versions always run before newer ones
    // and lastPersistedVersion only moves forward.
    for (VersionString version : autoUpgradeHandlers.keySet()) {
      // For example, with stored 5.2 and keys 5.1, 5.2 and 5.3, only the 5.3 handlers run.
      if (lastPersistedVersion.compareTo(version) >= 0) {
        continue;
      }
      String rawVersion = version.toString();
      SortedSet<AutoUpgradeHandler> handlersForVersion =
          autoUpgradeHandlers.get(version);

      // Each version commits separately. If a later version fails, earlier versions stay applied,
      // and the next run resumes after the last stored one.
      try {
        performAutoUpgradesForOneVersion(emf, sdp, handlersForVersion,
            rawVersion);
      } catch (RuntimeException e) {
        DbDiagnosticsEventDao.persist(
            emf,
            DbDiagnosticsEvent.builder()
                .eventName(Enums.DiagnosticsEventType.CM_DATA_UPGRADE, Enums.DiagnosticsEventPhase.FAILURE)
                .detailsEvent(CmDataUpgradeDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.FAILURE,
                    lastPersistedVersion.toString(),
                    latestVersion.toString(),
                    cmGuid,
                    MessageWithArgs.of(UPGRADE_FAILURE_MSG, rawVersion, e.getMessage())))
            .build());
        // Rethrowing stops the loop, so no newer version runs and the final version update and
        // SUCCESS event are skipped.
        throw e;
      }
      // This version's upgrade handlers have been run, up the last
      // persisted version.
      lastPersistedVersion = version;
      // The count adds handlers, not versions. For example, versions with 3 and 1 handlers give 4.
      count += handlersForVersion.size();
    }

    // Update the version to the latest version, if we haven't already.
    if (!lastPersistedVersion.equals(latestVersion)) {
      LOG.info("Persisting latest Auto Upgrade version: " + latestVersion);
      CmfEntityManager em = new CmfEntityManager(emf);
      try {
        em.begin();
        em.getVersionDao().updateVersion(latestVersion.toString());
        em.commit();
      } catch (RuntimeException e) {
        em.rollback();
        throw e;
      } finally {
        em.close();
      }
    }

    // With a count of zero the plain no-upgrade message is logged instead of the counted one.
    String message = 0 == count ? UPGRADE_SUCCESS_MSG :
        MessageFormat.format(UPGRADE_SUCCESS_WITH_COUNT_MSG, count);
    LOG.info(message);
    if (isUpgrade) {
      // Record the successful end of the data upgrade.
      DbDiagnosticsEventDao.persist(
          emf,
          DbDiagnosticsEvent.builder()
              .eventName(Enums.DiagnosticsEventType.CM_DATA_UPGRADE, Enums.DiagnosticsEventPhase.SUCCESS)
              .detailsEvent(CmDataUpgradeDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.SUCCESS,
                  lastPersistedVersion.toString(),
                  latestVersion.toString(),
                  cmGuid,
                  MessageWithArgs.of(UPGRADE_SUCCESS_WITH_COUNT_MSG, String.valueOf(count))))
              .build());
    }
  }

  /**
   * Runs one version's handlers in two phases: it first gathers their revision messages read-only,
   * then applies all handlers and stores the version in a single write transaction.
   */
  private void performAutoUpgradesForOneVersion(EntityManagerFactory emf,
      ServiceDataProvider sdp, SortedSet<AutoUpgradeHandler> handlersForVersion, String version) {
    LOG.info("Performing Auto Upgrades for version: " + version);

    List<String> subMessages = Lists.newArrayList();
    CmfEntityManager readOnlyEm = new CmfEntityManager(emf);
    try {
      // Collect the revision messages of the handlers in a read only
      // transaction.
      readOnlyEm.beginForRollbackAndReadonly();
      // Messages are gathered before any handler changes data, so they describe the state before
      // the upgrade. A null message is simply left out.
      for (AutoUpgradeHandler handler : handlersForVersion) {
        String subMessage = handler.getRevisionMessage(readOnlyEm);
        if (null != subMessage) {
          subMessages.add(subMessage);
        }
      }
    } finally {
      readOnlyEm.close();
    }

    // Now we can run the upgrades in a transaction.
    UpgradeCmfEntityManager em = new UpgradeCmfEntityManager(emf);
    try {
      em.begin();
      // Opens config work labelled with the version and the joined messages, for example
      // "...version 5.3: A, B"; with no messages the text ends after the colon.
      sdp.getOperationsManager()
          .beginConfigWork(
              em,
              "Upgrade changes for Cloudera Manager version " + version +
              ": " + COMMA_JOINER.join(subMessages));

      // Handlers run in the SortedSet's order, and all of them share the same
      // UpgradeCmfEntityManager.
      for (AutoUpgradeHandler handler : handlersForVersion) {
        String upgradeName = handler.getClass().getCanonicalName();
        LOG.info("Performing Auto Upgrade: " + upgradeName);
        handler.upgrade(em, sdp);
        // Flushing after each handler makes database errors surface under that handler's name in
        // the log, before the next handler runs.
        em.flush();
        LOG.info("Completed Auto Upgrade: " + upgradeName);
      }

      // Update the version we've successfully upgraded to in this transaction.
      em.getVersionDao().updateVersion(version);

      // The handler changes and the stored version commit together, so the version never advances
      // without them.
      em.commit();
    } catch (RuntimeException e) {
      // Rollback discards every handler change and the version write for this version before the
      // exception propagates.
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }

}
