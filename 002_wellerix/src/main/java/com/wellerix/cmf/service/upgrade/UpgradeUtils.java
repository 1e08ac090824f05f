package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utils used for upgrading services.
 */
class UpgradeUtils {

  private static final Logger LOG = LoggerFactory.getLogger(UpgradeUtils.class);

  public static enum I18nKeys implements I18nKey {
    /**
     * Takes one argument: the service display name.
     */
    NO_UPGRADE_WITH_SENTRY_POLICY_FILES(1);

    private final int argc;
    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For example NO_UPGRADE_WITH_SENTRY_POLICY_FILES maps to
      // message.command.cluster.upgrade.no_upgrade_with_sentry_policy_files.
      return "message.command.cluster.upgrade." + this.name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  static void setServiceDependency(CmfEntityManager em, DbService service,
    ServiceParamSpec sps, ServiceDataProvider sdp) {
    DbCluster cluster = service.getCluster();
    Preconditions.checkNotNull(cluster);

    // Valid dependency types depend on the service version and its connector context.
    Set<String> dependencyTypes = sps.getValidServiceTypes(
      sdp.getServiceHandlerRegistry(), service.getServiceVersion(),
      ConnectorContext.of(service));
    List<DbService> svcList = Lists.newArrayList();
    // Services of every valid type are merged into one list; the type order comes from the
    // returned set.
    for (String dependencyType : dependencyTypes) {
      svcList.addAll(em.findServicesInClusterByType(cluster, dependencyType));
    }
    // Only the first matching service becomes the dependency; with no match the config is left
    // untouched.
    if (!svcList.isEmpty()) {
      OperationsManager om = sdp.getOperationsManager();
      // Other matches are ignored, so with several candidates the choice follows set and query
      // order.
      om.setConfig(em, sps, Iterables.getFirst(svcList, null), service, null,
              null, null, null);
    }
  }

  /**
   * Set group configurations to the older version's default if the group config
   * did not already have some other value already set in it. This is useful to
   * maintain existing behavior for things like env variables or JVM heap sizes.
   */
  public static <T> void setGroupConfigsToOldValueIfDefault(OperationsManager om,
          CmfEntityManager em, DbService service, ParamSpec<T> ps,
          String roleType, Long oldVersion) {
    // Converts the numeric version to a release and delegates.
    setGroupConfigsToOldValueIfDefault(om, em, service, ps, roleType, CdhReleases.of(oldVersion));
  }

  public static <T> void setGroupConfigsToOldValueIfDefault(OperationsManager om,
          CmfEntityManager em, DbService service, ParamSpec<T> ps,
          String roleType, Release oldRelease) {
    // Set group configs to old version if they do not already have values.
    for (DbRoleConfigGroup group :
            service.getRoleConfigGroups(roleType)) {
      // A null result means nothing is set explicitly on the group, so the old release default is
      // written there; explicit values are kept.
      if (null ==
              om.getConfig(em, ps,
                      service, null, group, null, null)) {
        om.setConfig(em, ps,
            ps.getDefaultValue(oldRelease), service, null, group, null, null);
      }
    }
  }

  /**
   * Given a list of preferred hosts, return the first one whose CDH version
   * matches the expected version. If none of these hosts match the expected
   * version, or if none of those hosts exist, return any host whose CDH version
   * matches the expected version. Returns null if no hosts match the criteria.
   */
  static DbHost getHostForNewRole(CmfEntityManager em, DbCluster cluster,
                                  List<DbHost> preferredHosts,
                                  Enums.HostCDHVersion validCdhVersion) {
    // Preferred hosts are checked in the given order; the first valid one wins even if an earlier
    // name sorts lower.
    for (DbHost h : preferredHosts) {
      if (isHostValid(h, validCdhVersion)) {
        return h;
      }
    }

    // Sort all other hosts in the cluster, so we can return them in a
    // deterministic order (by host name).
    List<DbHost> allHosts = em.findHostsInCluster(cluster);
    // The query result is copied before sorting so the returned list is never reordered in place.
    List<DbHost> sortedHosts = Lists.newArrayList(allHosts);
    Collections.sort(sortedHosts, DbHost.COMPARE_BY_NAME);

    for (DbHost h : sortedHosts) {
      if (isHostValid(h, validCdhVersion)) {
        return h;
      }
    }

    return null;
  }

  private static boolean isHostValid(DbHost host,
          Enums.HostCDHVersion validCdhVersion) {
    DbHostHeartbeat hb = host.getHeartbeat();
    // A host qualifies only when commissioned and heartbeating with exactly the requested CDH
    // version; a host with no heartbeat never qualifies.
    return host.isCommissioned() &&
            hb != null &&
            hb.getHostCDHVersion() == validCdhVersion;
  }

  /**
   * Return the configuration with template name 'templateName' from the list of
   * configurations 'apiConfigs'. Null if config not present.
   */
  public static ApiConfig getConfigFromList(
          ApiConfigList apiConfigs, String templateName) {
    // A null list is treated as having no configs; a null templateName would throw on the first
    // entry.
    if (apiConfigs == null) {
      return null;
    }
    // Names are matched exactly, and the first match is returned when names repeat.
    for (ApiConfig cfg : apiConfigs) {
      if (templateName.equals(cfg.getName())) {
        return cfg;
      }
    }
    return null;
  }

  /**
   * Generates errors for existing policy file authorizations in the config.
   * Policy file authorization is a legacy feature of Sentry and is not allowed
   * during upgrade.
   *
   * @param sentryEnabledPs is the Sentry enabled boolean (usually Hive, impala or Solr).
   * @return a validation collection
   */
  public static ValidationCollection validateSentryPolicyFileAuthorization(
          DbService service, ParamSpec<Boolean> sentryEnabledPs) {
    Preconditions.checkNotNull(sentryEnabledPs);
    ValidationCollection validations = new ValidationCollection();
    try {
      // The flag is read only when the parameter exists for this service version; otherwise no
      // error is produced.
      if (sentryEnabledPs.supportsVersion(service.getServiceVersion())
              && sentryEnabledPs.extract(service)) {
        Validation v = Validation.error(
          ValidationContext.of(service),
          MessageWithArgs.of(
            I18nKeys.NO_UPGRADE_WITH_SENTRY_POLICY_FILES, service.getDisplayName()
          )
        );
        validations.add(ImmutableList.of(v));
      }
    } catch (ParamParseException e) {
      LOG.warn("Unable to extract parameter: "
              + sentryEnabledPs.getTemplateName() + ", service: "
              + service.getName(), e);
    }
    return validations;
  }

  /**
   * Calls {@link UpgradeHandlerRegistry#checkAvailability(com.wellerix.cmf.version.Release, com.wellerix.cmf.version.Release)}
   * and throws unless {@link UpgradeHandlerRegistry.UpgradeAvailability#getType()} is UPGRADE or MAINTENANCE.
   *
   * @param sdp       the service data provider
   * @param oldRelease the old cluster release
   * @param newRelease the new cluster release
   */
  public static void ensureUpgradeAvailableForCluster(ServiceDataProvider sdp,
                                                      Release oldRelease,
                                                      Release newRelease) {
    final UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
    final UpgradeHandlerRegistry.UpgradeAvailability availability =
            uhr.checkAvailability(oldRelease, newRelease);
    // Only UPGRADE and MAINTENANCE continue; every other type, including ones added later, throws
    // a CommandException.
    switch (availability.getType()) {
      case UPGRADE:
      case MAINTENANCE:
        // ok, return
        break;
      case NO_CHANGE:
      case DOWNGRADE:
      case ERROR:
        // The reason is a message key, translated before it is thrown.
        throw new CommandException(I18n.t(availability.getReason()));
      default:
        throw new CommandException("Unknown UpgradeAvailability: " + availability.getType());
    }
  }
}
