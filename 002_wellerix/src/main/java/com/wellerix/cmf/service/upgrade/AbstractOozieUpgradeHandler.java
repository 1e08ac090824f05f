/*
 * After an Oozie service's version changes, fills in the Oozie ZooKeeper TLS keystore and
 * truststore parameters on each Oozie server role config group. This happens only when the service
 * version falls in one of the configured ranges and the linked ZooKeeper service has TLS enabled.
 * When Auto-TLS is set for all services, all four parameters get the "{{CM_AUTO_TLS}}"
 * placeholder; otherwise they are copied from the ZooKeeper service's own TLS keystore and
 * truststore settings. Every write goes through setConfigValueIfMissing, so a value already
 * present is kept.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Range;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oozie upgrade handler for oozie parameters.
 * 
 */
public abstract class AbstractOozieUpgradeHandler extends
    AbstractUpgradeHandler {

  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractOozieUpgradeHandler.class);
  private static final String OOZIE_SERVER = OozieServiceHandler.RoleNames.OOZIE_SERVER.name();

  private final ServiceDataProvider sdp;
  private final OperationsManager om;
  /**
   * Service versions for which the conversion runs; a null or empty set means no version
   * qualifies.
   */
  private final Set<Range<Release>> validRangeSet;

  public AbstractOozieUpgradeHandler(ServiceDataProvider sdp, Set<Range<Release>> validRangeSet) {
    super("OOZIE");
    this.sdp = sdp;
    this.om = sdp.getOperationsManager();
    this.validRangeSet = validRangeSet;
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em,
      DbService oozieService) {

    if (versionInOozieZkSslRange(oozieService.getServiceVersion())) {
      try {
        DbService zkService = getZookeeperService(oozieService);
        if (zkService != null) {
          boolean isZookeeperSslEnabled = ZooKeeperParams.ZOOKEEPER_TLS_ENABLED
              .extract(zkService);
          // Auto-TLS takes precedence: when both conditions hold, the placeholder is written and
          // the ZooKeeper values are never read. With ZooKeeper TLS off, neither branch runs and
          // nothing changes.
          if (isAutoTlsConfigurationEnabled() && isZookeeperSslEnabled) {
            configureOozieZookeeperKeystoreTruststoreWithAutoTls(em,
                oozieService);
          } else if (isZookeeperSslEnabled) {
            configureOozieZookeeperKeystoreTruststoreWithZkValues(em,
                oozieService, zkService);
          }
        } else {
          LOG.info("Zookeeper service is null. Could not convert Oozie parameters.");
        }
      } catch (ParamParseException e) {
        // A parse failure on any parameter is rethrown unchecked, which stops the conversion for
        // this service.
        throw new RuntimeException(e);
      }
    }
  }

  private void configureOozieZookeeperKeystoreTruststoreWithAutoTls(
      CmfEntityManager em, DbService service) throws ParamParseException {
    Set<DbRoleConfigGroup> roleConfigGroups = service
        .getRoleConfigGroups(OOZIE_SERVER);
    for (DbRoleConfigGroup dbRoleConfigGroup : roleConfigGroups) {
      // Writes target the service the group reports as its owner, passed along with the group
      // itself.
      DbService dbService = dbRoleConfigGroup.getService();
      setConfigValueIfMissing(em,
          OozieParams.OOZIE_ZK_HTTPS_KEYSTORE_FILE, "{{CM_AUTO_TLS}}", dbService,
          dbRoleConfigGroup);
      setConfigValueIfMissing(em,
          OozieParams.OOZIE_ZK_HTTPS_KEYSTORE_PASSWORD, "{{CM_AUTO_TLS}}", dbService,
          dbRoleConfigGroup);
      setConfigValueIfMissing(em,
          OozieParams.OOZIE_ZK_HTTPS_TRUSTSTORE_FILE, "{{CM_AUTO_TLS}}", dbService,
          dbRoleConfigGroup);
      setConfigValueIfMissing(em,
          OozieParams.OOZIE_ZK_HTTPS_TRUSTSTORE_PASSWORD, "{{CM_AUTO_TLS}}", dbService,
          dbRoleConfigGroup);
    }
  }

  private void configureOozieZookeeperKeystoreTruststoreWithZkValues(
      CmfEntityManager em, DbService oozieService, DbService zkService)
      throws ParamParseException {
    Set<DbRoleConfigGroup> roleConfigGroups = oozieService
        .getRoleConfigGroups(OOZIE_SERVER);
    for (DbRoleConfigGroup dbRoleConfigGroup : roleConfigGroups) {
      DbService dbService = dbRoleConfigGroup.getService();
      // These four values are the same for every group. Each must be non-null and non-empty, or
      // the precondition in setConfigValueIfMissing throws IllegalArgumentException.
      String zkTlsKeystore = ZooKeeperParams.ZOOKEEPER_TLS_KEYSTORE
          .extract(zkService);
      String zkTlsKeystorePassword = ZooKeeperParams.ZOOKEEPER_TLS_KEYSTORE_PASSWORD
          .extract(zkService);
      String zkTlsTruststore = ZooKeeperParams.ZOOKEEPER_TLS_TRUSTSTORE
          .extract(zkService);
      String zkTlsTruststorePassword = ZooKeeperParams.ZOOKEEPER_TLS_TRUSTSTORE_PASSWORD
          .extract(zkService);
      setConfigValueIfMissing(em,
          OozieParams.OOZIE_ZK_HTTPS_KEYSTORE_FILE, zkTlsKeystore, dbService,
          dbRoleConfigGroup);
      setConfigValueIfMissing(em,
          OozieParams.OOZIE_ZK_HTTPS_KEYSTORE_PASSWORD, zkTlsKeystorePassword,
          dbService, dbRoleConfigGroup);
      setConfigValueIfMissing(em,
          OozieParams.OOZIE_ZK_HTTPS_TRUSTSTORE_FILE, zkTlsTruststore, dbService,
          dbRoleConfigGroup);
      setConfigValueIfMissing(em,
          OozieParams.OOZIE_ZK_HTTPS_TRUSTSTORE_PASSWORD,
          zkTlsTruststorePassword, dbService, dbRoleConfigGroup);
    }
  }

  /**
   * Returns true as soon as any range contains the version, so overlapping ranges do no harm.
   */
  private boolean versionInOozieZkSslRange(Release serviceVersion) {
    if (validRangeSet != null) {
      for (Range<Release> range : validRangeSet) {
        if (range.contains(serviceVersion)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Auto-TLS counts as enabled only when the SCM tracker store exists and its AUTO_TLS_SERVICES
   * value equals ALL; a missing store, a missing value or any other value gives false.
   */
  private boolean isAutoTlsConfigurationEnabled() {
    ScmParamTrackerStore scmParamTrackerStore = sdp
        .getScmParamTrackerStore();
    if (scmParamTrackerStore != null) {
      ScmParams.AutoTLSServicesType autoTlsServices = scmParamTrackerStore
          .get(ScmParams.AUTO_TLS_SERVICES);
      if (autoTlsServices != null) {
        return autoTlsServices.equals(ScmParams.AutoTLSServicesType.ALL);
      }
    }
    return false;
  }

  /**
   * Returns null when the Oozie ZooKeeper dependency parameter is not defined, which the caller
   * logs and treats as having no ZooKeeper service. Otherwise it returns the dependency extracted
   * from the Oozie service.
   */
  private DbService getZookeeperService(DbService oozieService)
      throws ParamParseException {
    if (OozieParams.ZOOKEEPER == null) {
      return null;
    }
    return OozieParams.ZOOKEEPER.extract(oozieService);
  }

  /**
   * Writes only when the group has no stored config for the parameter or its stored value parses
   * to an empty result, so an existing non-empty value is never overwritten.
   */
  private void setConfigValueIfMissing(CmfEntityManager em,
      StringParamSpec oozieParam, String value, DbService service,
      DbRoleConfigGroup dbRoleConfigGroup) throws ParamParseException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
    DbConfig config = om.getConfig(em, oozieParam, service, null,
        dbRoleConfigGroup, null, null);
    if (config == null
        || oozieParam.parse(config.getValueCoercingNull()).isEmpty()) {
      om.setConfig(em, oozieParam, value, service, null, dbRoleConfigGroup,
          null, null);
    }
  }
}
