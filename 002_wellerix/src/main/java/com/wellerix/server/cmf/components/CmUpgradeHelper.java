/*
 * Builds the configuration changes proposed during a CM upgrade for the single MGMT service, and
 * the database test-connection data for the upgrade wizard. getMgmtReviewConfigs checks each host
 * monitor and service monitor role against its handler's memory recommendations for the current
 * host count, and turns the raises it finds into AutoConfig entries through an AutoConfigAdapter.
 * It then appends the editable database configs for the navigator metaserver role.
 * getTestDatabaseDataForExistingRoles applies the same rule for that role: it is included only
 * when every NAV_PS parameter is still at its default. All lookups go through the CmfEntityManager
 * passed in; the injected fields hold no per-call state.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.BaseMgmtRoleHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigAdapter;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnInfo;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A class that reviews existing service configurations that are candidate for automatic
 * editing during CM version upgrade.
 */
@Component
public class CmUpgradeHelper {
  /**
   * Database parameters of the navigator metaserver role; if any one of them has a non-default
   * value, the role counts as hand-configured and its database settings are left out of both the
   * proposals and the wizard data.
   */
  @VisibleForTesting
  static final Set<ParamSpec<?>> NAV_PS = ImmutableSet.<ParamSpec<?>>builder().add(
      NavMetaServerParams.NAV_METASERVER_DATABASE_TYPE,
      NavMetaServerParams.NAV_METASERVER_DATABASE_HOST,
      NavMetaServerParams.NAV_METASERVER_DATABASE_NAME,
      NavMetaServerParams.NAV_METASERVER_DATABASE_USER,
      NavMetaServerParams.NAV_METASERVER_DATABASE_PASSWORD).build();

  /**
   * Source of role handlers for the memory reviews; also handed to every AutoConfigAdapter built
   * here.
   */
  private final ServiceHandlerRegistry shr;
  private final FeatureManager fm;
  private final EmbeddedDbManager embeddedDb;

  @Autowired
  public CmUpgradeHelper(ServiceHandlerRegistry shr,
      EmbeddedDbManager embeddedDb,
      FeatureManager fm) {
    this.shr = shr;
    this.embeddedDb = embeddedDb;
    this.fm = fm;
  }

  /**
   * Reviews the current MGMT configurations for any potential editable configuration
   * changes.
   */
  public List<AutoConfig> getMgmtReviewConfigs(CmfEntityManager cmfEM) {
    // Stays empty when no MGMT service exists.
    List<AutoConfig> result = Lists.newArrayList();

    DbService mgmt = getMgmtService(cmfEM);
    if (mgmt != null) {
      // Non editable config changes
      List<DbConfig> autoConfigs = Lists.newLinkedList();

      // Host monitor and service monitor existing non java memory and heap size
      int numHosts = cmfEM.findAllHosts().size();
      // The review methods return null when no change is needed, and addIgnoreNull drops those
      // nulls so only real proposals reach the adapter.
      for (DbRole hmon : mgmt.getRolesWithType(MgmtServiceHandler.RoleNames.HOSTMONITOR
          .name())) {
        CollectionUtils.addIgnoreNull(autoConfigs, reviewNonJavaMemory(hmon, numHosts));
        CollectionUtils.addIgnoreNull(autoConfigs, reviewHeapMemory(hmon, numHosts));
      }
      for (DbRole smon : mgmt.getRolesWithType(MgmtServiceHandler.RoleNames.SERVICEMONITOR
          .name())) {
        CollectionUtils.addIgnoreNull(autoConfigs, reviewNonJavaMemory(smon, numHosts));
        CollectionUtils.addIgnoreNull(autoConfigs, reviewHeapMemory(smon, numHosts));
      }
      // The adapter gets empty service and role sets here; only the collected memory configs pass
      // through adapt.
      AutoConfigAdapter adapter = new AutoConfigAdapter(shr, fm, ImmutableSet.<DbService> of(),
          ImmutableSet.<DbRole> of());
      result.addAll(adapter.adapt(autoConfigs));

      // DB settings for existing Navigator role.
      result.addAll(getDBConfigsForExistingNavRole(cmfEM));
    }

    return result;
  }

  private DbService getMgmtService(CmfEntityManager cmfEM) {
    List<DbService> mgmtServices =
        cmfEM.findServicesByType("MGMT");
    // Returns null when there is no MGMT service; Guava throws IllegalArgumentException if more
    // than one exists.
    return Iterables.getOnlyElement(mgmtServices, null);
  }

  private DbRole getNavigatorMetaServerRole(CmfEntityManager cmfEM) {
    DbService mgmtService = getMgmtService(cmfEM);
    if (mgmtService != null) {
      String navRoleType = MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name();
      // Returns null when the MGMT service has no navigator metaserver role; more than one such
      // role makes Guava throw.
      return Iterables.getOnlyElement(mgmtService.getRolesWithType(navRoleType), null);
    }

    return null;
  }

  private boolean hasCustomValue(DbRole role, ParamSpec<?> ps) {
    try {
      // Reads the value from the role's raw config map without version handling and compares it
      // null-safely with the default. A stored value that fails to parse is rethrown unchecked,
      // which aborts the whole review.
      Object val = ps.extractFromStringMapNoVersion(role.getConfigsMap());
      return !Objects.equal(val, ps.getDefaultValueNoVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  private DbConfig reviewHeapMemory(DbRole role, int numHosts) {
    BaseMgmtRoleHandler rh =
        Preconditions.checkNotNull((BaseMgmtRoleHandler) shr.getRoleHandler(role));
    NumericParamSpec paramSpec = rh.getHeapSize();
    // The recommendation depends on numHosts, so the same role can get a larger proposal on a
    // bigger deployment.
    long recommended = rh.getDefaultHeapSizeRecommendation(numHosts);
    return createDbConfigIfCurrentIsLess(role, paramSpec, recommended);
  }

  private DbConfig reviewNonJavaMemory(DbRole role, int numHosts) {
    BaseMgmtRoleHandler rh =
        Preconditions.checkNotNull((BaseMgmtRoleHandler) shr.getRoleHandler(role));
    NumericParamSpec paramSpec = rh.getNonJavaMemorySize();
    // Uses the handler's minimum for non-Java memory rather than a recommendation, but compares it
    // the same way as heap.
    long recommended = rh.getDefaultNonJavaMemorySizeMinimum(numHosts);
    return createDbConfigIfCurrentIsLess(role, paramSpec, recommended);
  }

  private DbConfig createDbConfigIfCurrentIsLess(DbRole role, NumericParamSpec paramSpec,
      long recommended) {
    // current stays null while the parameter is at its default, so a role on the default always
    // gets a proposal for the recommended value, even when the default is larger.
    Long current = null;
    if (hasCustomValue(role, paramSpec)) {
      try {
        current = paramSpec.extract(role);
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }
    // Example: with a custom value of 2048 and a recommendation of 4096, 4096 is proposed; with a
    // custom value of 8192, or 4096 itself, the method returns null.
    if (current == null || recommended > current) {
      // The proposal targets the role's service and role config group under the parameter's
      // template name, holding the recommendation as a config-file string.
      return new DbConfig(role.getService(), role.getRoleConfigGroup(),
          paramSpec.getTemplateName(), paramSpec.toConfigFileString(recommended));
    }
    // Else we just return null (no proposed config change)
    return null;
  }

  /**
   * This helper checkes for the base navigator parameters of database-*, if any one of
   * them has been customized, then we treat the navigator role as manually configured and
   * do not change database settings during CM upgrade.
   *
   * @param navMetaServerRole NavMetaserver role to check
   * @return {@code true} if we have default values, else we treat the noNavigator role as
   *         modified.
   */
  private boolean hasOnlyDefaultDatabaseSettings(DbRole navMetaServerRole) {
    Preconditions.checkNotNull(navMetaServerRole);

    // Stops at the first customized parameter; an empty NAV_PS would count as all defaults.
    boolean allDefaultValue = true;
    for (ParamSpec<?> ps : NAV_PS) {
      if (hasCustomValue(navMetaServerRole, ps)) {
        allDefaultValue = false;
        break;
      }
    }
    return allDefaultValue;
  }

  /**
   * Returns a list of proposed config changes for the single existing Navigator role.
   */
  private List<AutoConfig> getDBConfigsForExistingNavRole(CmfEntityManager cmfEM) {
    List<AutoConfig> result = Lists.newArrayList();
    DbRole navMetaServerRole = getNavigatorMetaServerRole(cmfEM);

    // A missing role, or one with any customized database parameter, yields the empty list.
    if (navMetaServerRole != null && hasOnlyDefaultDatabaseSettings(navMetaServerRole)) {
      AutoConfigAdapter adapterForNav =
          new AutoConfigAdapter(shr,
                                fm,
                                ImmutableSet.<DbService> of(),
                                ImmutableSet.<DbRole> of(navMetaServerRole));

      // Passes no extra DbConfigs, so the adapter builds the editable configs from the navigator
      // role alone; the result is an immutable copy.
      return ImmutableList.copyOf(adapterForNav.getEditableConfigs(ImmutableList.<DbConfig> of()));
    }

    return result;
  }

  /**
   * Gets the auto-populated database test connection info for all the pre-existing
   * database included in the upgrade, if the pre-existing database uses the built-in
   * embedded db.
   */
  public WizardTestDatabaseData getTestDatabaseDataForExistingRoles(CmfEntityManager cmfEM) {
    // Always uses the MGMT release, whatever the deployed version is.
    Release serviceVersion = CmReleases.MGMT;
    Map<String, List<ServiceRoleHost>> roleAssignmentsByServiceType =
        ImmutableMap.of();
    DbRole navMetaServerRole = getNavigatorMetaServerRole(cmfEM);
    // Unless the navigator role exists with default database settings, the role-assignment map
    // stays empty and no existing role is fed into the connection info.
    if (navMetaServerRole != null && hasOnlyDefaultDatabaseSettings(navMetaServerRole)) {
      roleAssignmentsByServiceType = getRoleAssignmentsForExistingRole(navMetaServerRole);
    }
    Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo =
        DbTestConnUtil.getConfigLocator2DbTestConnInfo(
            serviceVersion, roleAssignmentsByServiceType, null);
    Multimap<ConfigLocator, DbType> configLocatorToSupportedDbTypes =
        DbTestConnUtil.getConfigLocatorToSupportedDbTypes(serviceVersion);
    // Fills the connection infos with the embedded database's normal and admin properties; the
    // call's boolean becomes the useEmbeddedDb flag of the returned data.
    boolean useEmbeddedDb =
        DbTestConnUtil.populateDbTestConnInfos(roleType2DbTestConnInfo,
            embeddedDb.getDbProperties(), embeddedDb.getDbAdminProperties());
    return new WizardTestDatabaseData(roleType2DbTestConnInfo,
        configLocatorToSupportedDbTypes, useEmbeddedDb);
  }

  private Map<String, List<ServiceRoleHost>> getRoleAssignmentsForExistingRole(DbRole existingRole) {
    Preconditions.checkNotNull(existingRole);
    List<ServiceRoleHost> serviceRoleHosts =
        ImmutableList.of(new ServiceRoleHost(existingRole.getService()
            .getName(), existingRole.getRoleType(), existingRole.getHost()));
    return ImmutableMap.of(existingRole.getService().getServiceType(),
        serviceRoleHosts);
  }
}
