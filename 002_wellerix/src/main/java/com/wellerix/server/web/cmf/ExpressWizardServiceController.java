/*
 * Runs the express add-services wizard for an existing cluster. The services page lists the
 * service handlers that are allowed in the express wizard and stores a fresh wizard state holding
 * the cluster id in the shared CmServerState. The select-hosts page computes a default role layout
 * on the healthy hosts, without saving it, so the user can change it. The autoconfig post builds a
 * Cluster, either from the posted assignments or from a layout the helper picks. Depending on the
 * submit value, it then shows the database setup page, shows the review page, or applies the
 * settings and commits. Each request opens its own CmfEntityManager and closes it in finally;
 * autoconfig and select-hosts also call rollback there, so work survives only through the single
 * commit in wizardConfigureServices.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmf.service.hdfs.SecondaryNameNodeRoleHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigCollectionUtils;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.cmf.cluster.ClusterFactory;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.wellerix.server.web.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.wizard.express.ExpressAddServicesWizardState;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * All handlers are mapped under express-wizard/ and need the admin role.
 */
@Controller
@RequestMapping(value = { "express-wizard/*" })
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class ExpressWizardServiceController extends AddServiceWizardControllerBase {

    // Submit value sent when the user leaves the database setup page; isLeavingDbSetupPage
    // compares against it.
    protected static final String ACCEPT_DB_PARAMS = "ACCEPT_DB_PARAMS";

    // Button text that makes wizardAutoConfig abandon the wizard before any entity manager is
    // opened.
    private static final String QUIT_SETUP_PROCESS = "Quit Setup Process";

    // Number of host templates that wizardConfigureServices creates just before its commit.
    private static final int NUM_HOST_TEMPLATES = 3;

    // Holds the express wizard state; wizardServices replaces it with a new state on each visit.
    @Autowired
    private CmServerState serverState;

    @Autowired
    private HostTemplateManager htm;

    @Autowired
    private FeatureManager fm;

    // Lets tests inject a host template manager in place of the autowired one.
    @VisibleForTesting
    protected void setHostTemplateManager(HostTemplateManager htm) {
        this.htm = htm;
    }

    /**
     * See {@link AddServiceWizardControllerBase#isExpressWizard()}
     */
    @Override
    protected boolean isExpressWizard() {
        return true;
    }

    /**
     * See {@link AddServiceWizardControllerBase#wizardQuit()}
     */
    @Override
    public ModelAndView wizardQuit() {
        // Quitting the express wizard goes to its own finish page.
        return redirectTo("finish");
    }


    /**
     * Processes the finish screen, that appears when the wizard is finished.
     *
     * @return the finish screen view
     */
    @RequestMapping(value = "finish")
    public ModelAndView wizardFinish() {
        return JamonModelAndView.of(new ExpressWizardFinish().makeRenderer());
    }

    /**
     * Shows the page for selecting the services for the express wizard.
     */
    @RequestMapping(value = "services")
    public ModelAndView wizardServices(@RequestParam(value = "clusterId", required = true) Long clusterId) {
        // Declared outside the try because the cluster version is still read after the entity
        // manager is closed.
        DbCluster cluster = null;
        boolean canAddMgmtService = false;
        Multimap<String, String> missing = ImmutableMultimap.of();
        CmfEntityManager cmfEM = createCmfEntityManager();

        try {
            // Only reads are done here, so the transaction is opened for rollback and as
            // read-only.
            cmfEM.beginForRollbackAndReadonly();
            cluster = validateCluster(cmfEM, clusterId);
            ExpressWizardServiceHelper helper = new ExpressWizardServiceHelper();
            // Decides whether the management service can be offered on the page.
            canAddMgmtService = helper.isAddMgmtServiceAllowed(cmfEM);
            // Collects, across all hosts of the cluster, the services affected by missing
            // components; the renderer receives this as missing.
            missing = HostUtils.getServicesAffectedByMissingComponents(ImmutableList.copyOf(cluster.getHosts()), false);
            ExpressAddServicesWizardState wizardState = new ExpressAddServicesWizardState();
            wizardState.clusterId = clusterId;
            // A new state replaces any earlier one, so values left over from a previous run are
            // not carried into this one.
            serverState.setExpressAddServicesState(wizardState);
        } finally {
            cmfEM.close();
        }

        ServiceHandlerRegistry shr = getServiceHandlerRegistry();
        // Copied into a mutable list because handlers that are not in the express wizard are
        // removed from it in place below.
        Collection<ServiceHandler> allServiceHandlers = Lists.newArrayList(shr.getAllByVersion(cluster.getVersion()));

        Iterator<ServiceHandler> iter = allServiceHandlers.iterator();
        while (iter.hasNext()) {
            ServiceHandler sh = iter.next();
            if (!sh.isInExpressWizard()) {
                iter.remove();
            }
        }

        // The NAVIGATOR feature flag is passed on so the page can decide whether to offer the
        // Navigator role.
        return JamonModelAndView.of(new ExpressWizardServices().makeRenderer(allServiceHandlers, canAddMgmtService,
                fm.hasFeature(ProductState.Feature.NAVIGATOR), cluster, missing));
    }

    /**
     * Processes the page for autoconfigure the services for the express wizard.
     *
     * @return the autoconfigure view
     */
    @RequestMapping(value = "autoconfig", method = RequestMethod.POST)
    public ModelAndView wizardAutoConfig(
            @RequestParam(value = "submit", required = false) String submitValue,
            @RequestParam(value = "package") String pkgName,
            @RequestParam(value = "serviceType", required = false) List<String> services,
            @RequestParam(value = "addNavigatorRole", required = false, defaultValue = "false") boolean addNavigatorRole,
            @RequestParam(value = "clusterId") Long clusterId,
            @RequestParam(value = "assignments", required = false) List<String> assignments, WebRequest request) {

        // The quit check comes first, so quitting opens no transaction.
        if (QUIT_SETUP_PROCESS.equals(submitValue)) {
            return redirectTo("/cmf/");
        }

        CmfEntityManager cmfEM = createCmfEntityManager();
        try {
            // A writable transaction, but the finally block rolls it back; only the commit in
            // wizardConfigureServices keeps changes.
            cmfEM.begin();
            DbCluster cluster = validateCluster(cmfEM, clusterId);
            ExpressWizardServiceHelper helper = new ExpressWizardServiceHelper();

            List<String> selectedServiceTypes = helper.getSelectedServices(cmfEM, getServiceHandlerRegistry(), pkgName,
                    cluster.getVersion(), services);
            // Labels the configuration changes made in this transaction with the given message.
            opsManager.beginConfigWork(cmfEM, "Express wizard autoconfigured");
            // When posted role assignments are present, they fix the host of each role; otherwise
            // the helper chooses the layout.
            if (assignments != null) {
                return buildCustomCluster(cmfEM, submitValue, pkgName, selectedServiceTypes, addNavigatorRole, cluster,
                        assignments, request);
            } else {
                return buildPremadeCluster(cmfEM, submitValue, pkgName, selectedServiceTypes, addNavigatorRole, cluster,
                        request);
            }
        } finally {
            cmfEM.rollback();
            cmfEM.close();
        }
    }

    // One parsed assignment, taken from a string of the form SERVICE-ROLE-HOSTID.
    private static class ServiceRoleType {
        public String serviceType;
        public String roleType;
    }

    // Parses the assignments, builds a Cluster over only the assigned hosts, places each role,
    // creates the services, and then continues with the same page flow as the premade path.
    private ModelAndView buildCustomCluster(CmfEntityManager cmfEM, String submitValue, String pkgName,
            List<String> serviceTypes, boolean addNavigatorRole, DbCluster dbCluster, List<String> assignments,
            WebRequest request) {
        // Unpack the assignment list into a multi-map from host to service-role.
        LinkedHashMultimap<DbHost, ServiceRoleType> multimap = LinkedHashMultimap.create();

        // Derive the hosts of the other Hue roles from the host chosen for HUE_SERVER.
        List<String> actualAssignments = Lists.newArrayList(assignments);
        // Exactly one assignment must match HUE-HUE_SERVER, because getOnlyElement throws on none
        // or several. For example, "HUE-HUE_SERVER-12" gives host id "12". Each derived string
        // gets a "HUE-" prefix, so it must have the form ROLE-HOSTID to pass the three-part check
        // below.
        if (serviceTypes.contains("HUE")) {
            String hueServerSRH = Iterables.getOnlyElement(
                                      Collections2.filter(assignments,
                                                          Predicates.containsPattern(
                                                              String.format("%s-%s", "HUE",
                                                                            HueServiceHandler.RoleNames.HUE_SERVER.name()))));

            // Index 2 of the split is the host id of the Hue server.
            for (String s: HueServiceHandler.deriveOtherRoleHostFromHueServer(hueServerSRH.split("-")[2],
                             dbCluster.getVersion(), false)) {
                actualAssignments.add("HUE-"+s);
            }
        }

        // Each assignment must split on '-' into exactly three parts, or checkState throws
        // IllegalStateException; this means no part may contain a hyphen. A host id that is not
        // numeric makes parseLong throw.
        for (String assignment : actualAssignments) {
            String[] parsedAssignment = assignment.split("-");
            Preconditions.checkState(parsedAssignment.length == 3);
            ServiceRoleType srt = new ServiceRoleType();
            srt.serviceType = parsedAssignment[0];
            srt.roleType = parsedAssignment[1];
            Long hostId = Long.parseLong(parsedAssignment[2]);
            multimap.put(cmfEM.findHost(hostId), srt);
        }

        // Only hosts that received at least one assignment become cluster hosts, and no overrides
        // are passed.
        Cluster cluster = ClusterFactory.getCluster(getServiceDataProvider(),
                dbCluster, Lists.newArrayList(multimap.keySet()), serviceTypes, addNavigatorRole, dbCluster.getVersion(),
                ImmutableMap.<String, String>of());
        // Roles are placed explicitly after the factory builds the cluster, so the user's choice
        // decides where each role goes.
        for (Map.Entry<DbHost, ServiceRoleType> e : multimap.entries()) {
            DbHost host = e.getKey();
            ServiceRoleType srt = e.getValue();
            cluster.assignRole(srt.serviceType, srt.roleType, host);
        }

        // Creates the services and roles inside the open transaction; they stay uncommitted until
        // wizardConfigureServices commits.
        cluster.createAndConfigureServices(cmfEM, opsManager);
        // The original assignments are passed on, not actualAssignments, so the derived Hue
        // entries are rebuilt from HUE_SERVER on every post.
        return wizardConfigureServices(cmfEM, cluster, submitValue, pkgName, addNavigatorRole, serviceTypes, assignments,
                dbCluster, request);
    }

    private ModelAndView buildPremadeCluster(CmfEntityManager cmfEM, String submitValue, String pkgName,
            List<String> serviceTypes, boolean addNavigatorRole, DbCluster dbCluster, WebRequest request) {
        // The helper chooses the hosts and creates everything. The null assignments passed below
        // mark that there is no custom layout, so "assignments" is not excluded from the request
        // parameters later.
        Cluster cluster = new ExpressWizardServiceHelper().createAllNewServicesAndRoles(cmfEM, dbCluster, serviceTypes,
                addNavigatorRole, dbCluster.getVersion(), getServiceDataProvider());
        return wizardConfigureServices(cmfEM, cluster, submitValue, pkgName, addNavigatorRole, serviceTypes, null,
                dbCluster, request);
    }

    // Computes a default role layout on the healthy hosts, which is never saved, and renders the
    // assignment page. The page groups role types into singletons and slaves and marks where each
    // role type was placed by default.
    @RequestMapping(value = "select-hosts")
    public ModelAndView inspectHosts(
            @RequestParam(value = "package") String pkgName,
            @RequestParam(value = "serviceType", required = false) List<String> services,
            @RequestParam(value = "addNavigatorRole", required = false, defaultValue = "false") boolean addNavigatorRole,
            @RequestParam(value = "clusterId") Long clusterId, WebRequest request) {
        CmfEntityManager cmfEM = createCmfEntityManager();
        try {
            cmfEM.begin();
            DbCluster dbCluster = validateCluster(cmfEM, clusterId);
            ExpressWizardServiceHelper helper = new ExpressWizardServiceHelper();

            List<String> selectedServiceTypes = helper.getSelectedServices(cmfEM, getServiceHandlerRegistry(), pkgName,
                    dbCluster.getVersion(), services);

            Collection<DbHost> allHosts = dbCluster.getHosts();
            // A cluster without hosts is rejected with a message before any layout is attempted.
            if (allHosts.isEmpty()) {
                throw new MessageException("Cluster does not contain any hosts");
            }
            // Only healthy hosts are offered and used for the default placement.
            List<DbHost> healthyHosts = getHealthyHosts(getHostHandler(), allHosts, cmfEM);

            Cluster cluster = ClusterFactory.getCluster(
                    getServiceDataProvider(), dbCluster, healthyHosts, selectedServiceTypes, addNavigatorRole, dbCluster.getVersion(), ImmutableMap.<String, String>of());
            // Each computed placement becomes a pair of host id and role type. HashMultimap drops
            // duplicate pairs, so a host holding two roles of the same type lists that type once.
            cluster.computeServiceRoleHostMap();
            Multimap<Long, String> hostIdsToRoleTypes = HashMultimap.create();
            for (ServiceRoleHost e : cluster.getServiceRoleHostList()) {
                hostIdsToRoleTypes.put(e.getHost().getId(), e.getRoleType());
            }

            // ArrayListMultimap keeps the role order of each service as its handler returns it.
            ArrayListMultimap<String, String> serviceNamesToRoleTypes = ArrayListMultimap.create();
            Set<String> singletonRoleTypes = Sets.newHashSet();
            Set<String> slaveRoleTypes = Sets.newHashSet();
            ServiceHandlerRegistry shr = getServiceHandlerRegistry();
            for (String serviceType : selectedServiceTypes) {
                ServiceHandler sh;
                // The management service is looked up without a cluster version.
                if (serviceType.equals("MGMT")) {
                    sh = shr.getMgmtHandler();
                } else {
                    sh = shr.get(serviceType, dbCluster.getVersion());
                }
                for (RoleHandler rh : sh.getRoleHandlersForAddWizard()) {
                    String roleType = rh.getRoleName();
                    // When Navigator was not requested, its role is skipped, so it appears in none
                    // of the three collections.
                    if (!addNavigatorRole && serviceType.equals("MGMT") &&
                        roleType.equals(MgmtServiceHandler.RoleNames.NAVIGATOR.name())) {
                        continue;
                    }
                    // NameNode and SecondaryNameNode count as singletons even if their handlers do
                    // not say so. The singleton check comes first, so a role that is both goes
                    // only into the singleton set. Roles that are neither singleton nor slave are
                    // still listed under their service.
                    if (rh.isSingleton() || isNNorSNNRoleType(rh)) {
                        singletonRoleTypes.add(roleType);
                    } else if (rh.isSlave()) {
                        slaveRoleTypes.add(roleType);
                    }
                    serviceNamesToRoleTypes.put(serviceType, roleType);
                }
            }

            return JamonModelAndView.of(new ExpressWizardInspectAssignments().makeRenderer(
                    healthyHosts, selectedServiceTypes, dbCluster.getId(), singletonRoleTypes,
                    slaveRoleTypes, hostIdsToRoleTypes, serviceNamesToRoleTypes, pkgName));
        } finally {
            cmfEM.rollback();
            cmfEM.close();
        }
    }

    // Decided by the handler's class, not by its role name.
    private boolean isNNorSNNRoleType(RoleHandler rh) {
        return rh instanceof NameNodeRoleHandler ||
            rh instanceof SecondaryNameNodeRoleHandler;
    }

    // Chooses the next step by submitValue. If there are no autoconfigs, or the user accepted the
    // review, it validates, applies, creates host templates, commits and redirects to firstrun. If
    // submitValue is null and a selected service needs a database, it shows the database page.
    // Otherwise it shows the review page and rolls back.
    private ModelAndView wizardConfigureServices(CmfEntityManager cmfEM, Cluster cluster, String submitValue,
            String pkgName, boolean addNavigatorRole, List<String> selectedServiceTypes, List<String> assignments,
            DbCluster dbCluster, WebRequest request) {
        // acc holds the autoconfigs as computed, while displayAcc is the copy that the user's
        // edits and the database form data are applied to.
        ImmutableList<AutoConfig> autoConfigList = cluster.getAutoConfigs();
        AutoConfigComparator cmp = getAutoConfigComparator();
        AutoConfigCollection acc = new AutoConfigCollection(autoConfigList, cmp);
        AutoConfigCollection displayAcc = AutoConfigCollectionUtils.buildDisplayACC(autoConfigList, cmp);
        ModelAndView mv;
        if (acc.isEmpty() || isLeavingReviewPage(submitValue)) {
            if (isLeavingReviewPage(submitValue)) {
                // Apply the customized values to displayAcc and validate cluster state
                List<String> excludedRequestParamNames = Lists.newArrayList("submit", "package", "serviceType",
                                                                            "clusterId", "addNavigatorRole");
                if (assignments != null) {
                    excludedRequestParamNames.add("assignments");
                }
                // Every request parameter except the wizard's own control names is treated as a
                // customized configuration value.
                displayAcc.updateWithCustomizedValues(request.getParameterMap(), excludedRequestParamNames);
                Collection<Validation> validations = displayAcc.validateClusterState(getServiceHandlerRegistry(), request.getParameterMap(),
                                                                                     excludedRequestParamNames);
                // On validation failure, the review page is shown again with the messages, and the
                // services created in this request are rolled back.
                if (!validations.isEmpty()) {
                    ModelAndView mv1 = getConfirmChangesModelAndView(cmfEM, displayAcc, pkgName, addNavigatorRole,
                                                         selectedServiceTypes, assignments, dbCluster, validations);
                    cmfEM.rollback();
                    return mv1;
                }
                // All validations pass; Apply autoconfigs to both acc and displayAcc
                acc.applyAutoConfigs(cmfEM, opsManager);
                displayAcc.applyAutoConfigs(cmfEM, opsManager);
                // Autoconfigs are cleared after applying them to the cluster.
                cluster.clearAutoConfigs();
            }

            // Service ids are read before the commit so the firstrun page receives the created
            // services.
            List<Long> serviceIds = cluster.getCreatedServiceIds(cmfEM);

            // Create three host templates for the cluster.
            htm.createHostTemplates(cmfEM, dbCluster, NUM_HOST_TEMPLATES);
            // The only commit in this controller; everything created since autoconfig began
            // becomes permanent here.
            cmfEM.commit();
            mv = redirectTo(CmfPath.passServiceIds("firstrun", serviceIds, Collections.emptyList()));
        } else {
            // A post without a submit value is treated as leaving the package selection page, and
            // the database page appears only when a selected service has database parameters.
            if (isLeavingSelectPackagePage(submitValue) && hasDatabaseConfigs(selectedServiceTypes)) {
                // Select a host for the DB role for each service and fill out connection info
                mv = getDbTestConnView(cmfEM, cluster, pkgName, addNavigatorRole, dbCluster, selectedServiceTypes, assignments);
            } else {
                if (isLeavingDbSetupPage(submitValue)) {
                    // Database form values are merged into displayAcc so the review page shows the
                    // connection settings the user entered.
                    DbTestConnUtil.applyDbParamsWithFormData(displayAcc, request.getParameterMap());
                }
                mv = getConfirmChangesModelAndView(cmfEM, displayAcc, pkgName, addNavigatorRole, selectedServiceTypes,
                                                   assignments, dbCluster, Collections.emptySet());
                // The review page is a preview only. Rolling back discards the services created in
                // this request, and the next post builds them again from the request parameters.
                cmfEM.rollback();
            }
        }
        return mv;
    }

    // True when any selected service type owns a database parameter. For example, if selected is
    // [HDFS, HIVE] and HIVE is in the lookup, the intersection has size 1, so the result is true.
    private boolean hasDatabaseConfigs(List<String> selectedServiceTypes) {
        Set<String> serviceLookup = Sets.newHashSet();

        for (ConfigLocator locator : DbTestConnUtil.getConfigLocatorToDbParams().keySet()) {
            serviceLookup.add(locator.getServiceType());
        }

        return Sets.intersection(serviceLookup, Sets.newHashSet(selectedServiceTypes)).size() > 0;
    }

    private boolean isLeavingSelectPackagePage(String submitValue) {
        // A null submit value means the first post, from the package selection page.
        return submitValue == null;
    }

    private boolean isLeavingReviewPage(String submitValue) {
        // "accept" is the submit value of the review page.
        return "accept".equals(submitValue);
    }

    private boolean isLeavingDbSetupPage(String submitValue) {
        return ACCEPT_DB_PARAMS.equals(submitValue);
    }

    private ModelAndView getDbTestConnView(CmfEntityManager cmfEM, Cluster cluster, String pkgName, boolean addNavigatorRole,
                                           DbCluster dbCluster, List<String> selectedServiceTypes, List<String> assignments) {
        // The first host name is the default database host, or null if the cluster has no host
        // names.
        Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo
                = DbTestConnUtil.getConfigLocator2DbTestConnInfo(cluster.getServiceRoleHostListByServiceType(),
                                                                 Iterables.getFirst(cluster.getHostNames(), null));
        ExpressWizardDbTestConnView page = new ExpressWizardDbTestConnView();
        page.setPkgName(pkgName)
            .setAddNavigatorRole(addNavigatorRole)
            .setAssignments(assignments)
            .setSelectedServiceTypes(selectedServiceTypes);

        // Fills in each connection info from the management and admin embedded database
        // properties, and reports whether the embedded database is used; the page receives that
        // flag.
        boolean useEmbeddedDb = DbTestConnUtil.populateDbTestConnInfos(roleType2DbTestConnInfo,
                                                                       getMgmtEmbeddedDbProperties(),
                                                                       serviceProvider.getEmbeddedDbAdminProperties());
        // Limits each database setting to the database types supported for the cluster's version.
        Multimap<ConfigLocator, DbType> configLocatorToSupportedDbTypes
                = DbTestConnUtil.getConfigLocatorToSupportedDbTypes(dbCluster.getVersion());

        return JamonModelAndView.of(page.makeRenderer(roleType2DbTestConnInfo, useEmbeddedDb, dbCluster,
                                                      configLocatorToSupportedDbTypes));
    }

    private ModelAndView getConfirmChangesModelAndView(CmfEntityManager cmfEM, AutoConfigCollection displayAcc,
                                                       String pkgName, boolean addNavigatorRole,
                                                       List<String> selectedServiceTypes, List<String> assignments,
                                                       DbCluster dbCluster, Collection<Validation> validations) {
        // The widget manager uses the same entity manager, so it sees the services of this request
        // that are not yet committed before the caller rolls back.
        return JamonModelAndView.of(new ExpressWizardAcceptChanges().makeRenderer(validations,
                displayAcc, pkgName, addNavigatorRole, selectedServiceTypes, assignments, dbCluster,
                new ConfigWidgetManager(cmfEM)));
    }
}
