/*
 * Runs the service part of the cloud express wizard. The services step builds a new cluster on the
 * eligible hosts, choosing CDH4 or CDH3, and auto-configures its services and roles. It fills in
 * embedded database defaults where values are missing, applies the configuration, commits, and
 * redirects to first run with the created service ids. All of this happens in one transaction, so
 * a failure at any step rolls back the cluster as well. Quitting ends on the finish page.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigCollectionUtils;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.web.cmf.AddServiceWizardControllerBase;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.DbTestConnInfo;
import com.wellerix.server.web.cmf.DbTestConnUtil;
import com.wellerix.server.web.cmf.ExpressWizardFinish;
import com.wellerix.server.web.cmf.ExpressWizardServiceHelper;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for managing the express wizard
 */
@Controller
@RequestMapping(value = { "cloud-express-wizard/*" })
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class CloudExpressWizardServiceController extends AddServiceWizardControllerBase {

  // Used as both the username and the password for any database whose credentials are still unset
  // after the embedded settings are applied.
  private static final String DEFAULT_DB_CREDS = "cloudera";
  // Database type assumed when neither the embedded settings nor the auto-configuration supplied
  // one.
  private static final DbType DEFAULT_DB_TYPE = DbType.POSTGRESQL;

  @Override
  protected boolean isExpressWizard() {
    return true;
  }

  @Override
  protected ModelAndView wizardQuit() {
    // Redirects to the finish mapping in this controller, which renders ExpressWizardFinish.
    return redirectTo("finish");
  }

  @RequestMapping("finish")
  public ModelAndView wizardFinish() {
    return JamonModelAndView.of(new ExpressWizardFinish().makeRenderer());
  }

  @RequestMapping("services")
  public ModelAndView wizardServices(HttpSession session) {
    // Create an initial autoconfig and use it to populate default values for
    // the wizard.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // Opens a config change labelled with this message inside the same entity manager
      // transaction that is later committed or rolled back.
      opsManager.beginConfigWork(cmfEM,
          "Cloud express wizard autoconfigured");

      // Let's first assume that we'll do the full CDH4 package.
      ExpressWizardServiceHelper.Package full = ExpressWizardServiceHelper.Package.FULL_CDH4;
      Collection<DbHost> allEligibleHosts = cmfEM.findEligibleHostsForNewCluster();
      long serviceVersion = 4L;
      Collection<DbHost> targetHosts = HostUtils.findHostsForCDHVersion(
          allEligibleHosts, HostUtils.getHostCDHVersion(serviceVersion));

      // If less than half the hosts can run CDH4 fall back to CDH3.
      if (targetHosts.size() * 2 < allEligibleHosts.size()) {
        // Exactly half is enough to keep CDH4. With 10 eligible hosts, 5 capable gives 10 < 10,
        // which is false; 4 gives 8 < 10, so the version drops to 3 and the host list is rebuilt
        // for it.
        serviceVersion = 3L;
        full = ExpressWizardServiceHelper.Package.FULL_CDH3;
        targetHosts = HostUtils.findHostsForCDHVersion(allEligibleHosts,
            HostUtils.getHostCDHVersion(serviceVersion));
      }

      List<String> services = full.getServiceTypes();
      // Add management if available
      if (new ExpressWizardServiceHelper().isAddMgmtServiceAllowed(cmfEM)) {
        // Copies the package's list before adding MGMT, so the package's own list is never
        // changed.
        services = Lists.newArrayList(full.getServiceTypes());
        services.add("MGMT");
      }

      // Select the desired services and their handlers.
      services = new ExpressWizardServiceHelper().getSelectedServices(cmfEM,
          getServiceHandlerRegistry(), full.getPackageName().name(),
          serviceVersion, services);

      // Create an initial cluster and grab the autoconfigured services and
      // roles config.
      DbCluster dbCluster = opsManager.createNamedCluster(cmfEM, serviceVersion);
      // Services and roles are laid out only on targetHosts, the hosts matching the chosen CDH
      // version.
      Cluster cluster = new ExpressWizardServiceHelper().createAllNewServicesAndRoles(
          cmfEM, dbCluster, services, false, serviceVersion, getServiceDataProvider(), targetHosts);
      ImmutableList<AutoConfig> autoConfigList = cluster.getAutoConfigs();
      AutoConfigComparator cmp = getAutoConfigComparator();
      // The same auto-config list feeds two collections; only the editable one receives the
      // database parameters below.
      AutoConfigCollection acc = new AutoConfigCollection(autoConfigList, cmp);

      AutoConfigCollection editableAcc = AutoConfigCollectionUtils.buildEditableACC(
          autoConfigList, cmp);

      // Apply embedded db settings to the services that need them
      Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo = DbTestConnUtil
          .getConfigLocator2DbTestConnInfo(
              cluster.getServiceRoleHostListByServiceType(),
              Iterables.getFirst(cluster.getHostNames(), null));

      // The map was keyed by config locator, using the first cluster host name, or null when the
      // cluster has no hosts. This call fills it from the management and admin embedded database
      // properties before the defaults are applied.
      DbTestConnUtil.populateDbTestConnInfos(roleType2DbTestConnInfo,
          getMgmtEmbeddedDbProperties(),
          getServiceDataProvider().getEmbeddedDbAdminProperties());

      // Defaults only fill gaps, so values set by populateDbTestConnInfos are kept.
      for (Map.Entry<ConfigLocator, DbTestConnInfo> e : roleType2DbTestConnInfo
          .entrySet()) {
        setDbPropertiesToDefaults(e.getKey(), e.getValue());
      }

      DbTestConnUtil.applyDbParams(editableAcc, roleType2DbTestConnInfo);

      // Both collections are applied before clearAutoConfigs, which discards the pending
      // auto-configs once they have been written.
      acc.applyAutoConfigs(cmfEM, opsManager);
      editableAcc.applyAutoConfigs(cmfEM, opsManager);
      cluster.clearAutoConfigs();

      // The service ids are read before commit, while the entity manager is still open.
      List<Long> serviceIds = cluster.getCreatedServiceIds(cmfEM);

      cmfEM.commit();

      // The path carries the created service ids and an empty second id list, followed by
      // isCloud=true.
      return redirectTo(CmfPath.passServiceIds("firstrun", serviceIds, Collections.<Long>emptyList()) + "?isCloud=true");
    } catch (RuntimeException re) {
      // Undoes the cluster, services and config work together, then rethrows.
      cmfEM.rollback();
      throw re;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Fills in the default database type, name and credentials wherever they
   * are not yet set.
   */
  private void setDbPropertiesToDefaults(ConfigLocator locator, DbTestConnInfo info) {
    if (info.getDbType() == null) {
      info.setDbType(DEFAULT_DB_TYPE);
    }

    // The name is the lowercased service type for service-level settings; for example, a HIVE
    // locator gives "hive".
    if (info.getDbName() == null) {
      // If theres no dbname use the service type
      if (locator.isServiceLevelConfig()) {
        info.setDbName(locator.getServiceType().toLowerCase());
      } else {
        // For role-level settings, the role type is used instead of the service type, also
        // lowercased.
        info.setDbName(locator.getRoleType().toLowerCase());
      }
    }

    if (info.getDbUsername() == null) {
      info.setDbUsername(DEFAULT_DB_CREDS);
    }

    if (info.getDbPassword() == null) {
      info.setDbPassword(DEFAULT_DB_CREDS);
    }
  }
}
