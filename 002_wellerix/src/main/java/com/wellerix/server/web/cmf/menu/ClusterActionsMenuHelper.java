package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Util;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to create the Actions menu when displaying a cluster.
 */
public class ClusterActionsMenuHelper extends CmMenuItemHelper {

    private static final String DATA_EVENT_CATEGORY = "Cluster Actions Menu";

    // Services types that are allowed - combined with the checks in
    // checkAllowsAddComputeClusterByVersion() - to allow the user to add a compute cluster.
    private static final Set<String> servicesAllowingComputeCluster =
            new HashSet<>(Arrays.asList("HDFS", "ADLS_CONNECTOR", "AWS_S3"));

    // Cluster commands that are not shown in the Actions menu.
    private static final Set<String> disallowedClusterCommands = Sets.newHashSet(
            "ConfigureAutoTlsServices",
            "ClusterDisableTls");

    /**
     *  Checks whether a certain service type allows "Add compute cluster" to be shown
     *  in the menu.
     *
     * @param serviceType  service type; e.g., "HDFS".
     * @return True if the service type allows adding a compute cluster.
     */
    public static boolean getServiceAllowsAddComputeCluster(String serviceType) {
        return servicesAllowingComputeCluster.contains(serviceType);
    }

    // Minimum CDH version required to show "Add Compute cluster".
    private static final Release MINIMUM_CDH_VERSION_THAT_SUPPORTS_DATA_CONTEXT =
            CdhReleases.CDH5_15_0;

    /**
     *  Checks versions and cluster type to see whether to "Add compute cluster" can be
     *  shown in the menu.
     *
     * @param cluster  the cluster.
     *
     * @return True if the version and cluster type of the cluster are a minimum that
     *     allows to add a compute cluster, False if not.
     */
    private static boolean checkAllowsAddComputeClusterByVersion(DbCluster cluster) {
        // Only a base cluster at or above the minimum CDH release qualifies; a compute cluster
        // never offers adding another compute cluster.
        return (cluster.getClusterType() == ClusterType.BASE_CLUSTER &&
                cluster.getCdhVersion().atLeast(MINIMUM_CDH_VERSION_THAT_SUPPORTS_DATA_CONTEXT));
    }

    /**
     * Create the Actions menu when displaying a cluster.
     *
     * @param cluster The cluster that we're displaying actions for.
     * @param shr The service handler registry.
     * @param hasServices If the cluster has any services.
     * @param allowDelete If the delete cluster link may be shown.
     * @param menuLabel Label of the top level menu.
     * @param containsHdfsService Whether cluster contains HDFS service
     * @param allowsAddComputeCluster Whether cluster allows adding compute cluster
     */
    public ClusterActionsMenuHelper(DbCluster cluster, ServiceHandlerRegistry shr,
                                    boolean hasServices, boolean allowDelete,
                                    String menuLabel, boolean containsHdfsService,
                                    boolean allowsAddComputeCluster) {
        super(menuLabel, DATA_EVENT_CATEGORY);
        if (hasServices) {
            CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

            // If cluster version does not allow compute cluster, make sure
            // to not allow it in the menu.
            allowsAddComputeCluster = allowsAddComputeCluster
                    && checkAllowsAddComputeClusterByVersion(cluster);

            addClusterCommandMenu(cmfEM, cluster, shr, allowDelete,
                    containsHdfsService, allowsAddComputeCluster);
        } else {
            // No services. Let's show just the commands that make sense.
            addEmptyClusterCommandMenu(cluster, shr, allowDelete);
        }
    }

    /**
     * Create the Actions menu when displaying a cluster.
     *
     * @param cluster The cluster that we're displaying actions for.
     * @param shr The service handler registry.
     * @param hasServices If the cluster has any services.
     * @param allowDelete If the delete cluster link may be shown.
     * @param menuLabel Label of the top level menu.
     */
    public ClusterActionsMenuHelper(DbCluster cluster, ServiceHandlerRegistry shr,
                                    boolean hasServices, boolean allowDelete,
                                    String menuLabel) {
        super(menuLabel, DATA_EVENT_CATEGORY);
        if (hasServices) {
            addClusterCommandMenu(cluster, shr, allowDelete);
        } else {
            // No services. Let's show just the commands that make sense.
            addEmptyClusterCommandMenu(cluster, shr, allowDelete);
        }
    }

    /**
     * Create the actions menu using the default label for embedding
     * within other menus.
     *
     * @param cluster The cluster that we're displaying actions for.
     * @param shr The service handler registry.
     * @param hasServices If the cluster has any services.
     * @param allowDelete If the delete cluster link may be shown.
     */
    public ClusterActionsMenuHelper(DbCluster cluster, ServiceHandlerRegistry shr,
            boolean hasServices, boolean allowDelete) {
        super(DATA_EVENT_CATEGORY);
        if (hasServices) {
            addClusterCommandMenu(cluster, shr, allowDelete);
        } else {
            // No services. Let's show just the commands that make sense.
            addEmptyClusterCommandMenu(cluster, shr, allowDelete);
        }
    }

    /**
     * Helper function to determine whether the cluster has a service instance of a
     * certain type.
     *
     * @param cluster  the cluster to use.
     * @param serviceType  type of service to search for, e.g. "HDFS".
     *
     * @return True if cluster has at least one service of the specified type. False if not.
     */
    private boolean hasServiceWithType(CmfEntityManager cmfEM,
                                       DbCluster cluster,
                                       String serviceType) {
        return !cmfEM.findServicesInClusterByType(cluster, serviceType).isEmpty();
    }

    /**
     * Add the cluster commands, looking up the cluster's services to decide
     * which links apply.
     */
    private void addClusterCommandMenu(DbCluster cluster,
                                       ServiceHandlerRegistry shr,
                                       boolean allowDelete) {
        // Whether the cluster type and version allow adding a compute cluster.
        boolean isBaseCluster = checkAllowsAddComputeClusterByVersion(cluster);

        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        boolean containsHdfsService = false;
        boolean allowsAddComputeCluster = false;

        List<DbService> serviceList = cmfEM.findServicesInCluster(cluster);
        // Check if there are compute cluster eligible services.
        for (DbService service : serviceList) {
            String serviceType = service.getServiceType();
            if ("HDFS".equals(serviceType)) {
                containsHdfsService = true;
            }
            // A single eligible service type such as HDFS, ADLS_CONNECTOR or AWS_S3 is enough to
            // allow the compute-cluster link.
            if (isBaseCluster && getServiceAllowsAddComputeCluster(serviceType)) {
                allowsAddComputeCluster = true;
            }
        }

        addClusterCommandMenu(cmfEM,
                              cluster,
                              shr,
                              allowDelete,
                              containsHdfsService,
                              allowsAddComputeCluster);
    }

    /**
     * Items are added in order with dividers between groups, so moving a block changes the visible
     * menu layout.
     */
    private void addClusterCommandMenu(CmfEntityManager cmfEM,
                                       DbCluster cluster,
                                       ServiceHandlerRegistry shr,
                                       boolean allowDelete,
                                       boolean containsHdfsService,
                                       boolean allowsAddComputeCluster) {
        boolean isAdmin = CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN");
        boolean isKeyAdmin = CurrentUser.hasAuthorityForCluster(
                cluster, "AUTH_KEY_ADMIN");

        if (canAddAnyService(shr, cluster)) {
            addLink(EntityLinkHelper.getAddServiceLink(cluster));
        }
        if (canAddHost(cluster)) {
            addLink(EntityLinkHelper.getAddHostsLink(cluster));
        }
        if (allowsAddComputeCluster && isAdmin) {
            // The null check here does not protect the rest of the method, which passes the
            // cluster on unchecked.
            String baseClusterName =  cluster != null ? cluster.getName() : null;
            addLink(EntityLinkHelper.getAddComputeClusterLink(cmfEM, baseClusterName, null));
        }

        addDivider();
        boolean isCDHCluster = Util.isCDHCluster(cluster);
        if (isCDHCluster) {
            for (ClusterCommandHandler<?> cmd : shr.get(cluster).getClusterCommands()) {
                // Skip internal commands and those not shown in the menu.
                if (!cmd.isInternal() && !disallowedClusterCommands.contains(cmd.getName())){
                    addClusterCommand(cluster, cmd);
                }
            }
        }

        // Either cluster admin or key admin authority shows the encryption link, but only when the
        // cluster has HDFS.
        if ((containsHdfsService) && (isAdmin || isKeyAdmin)) {
            addLink(EntityLinkHelper.getEnableHDFSEncryptionLink(cluster));
        }

        if (isCDHCluster) {
            addDivider();
            addLink(EntityLinkHelper.getClientConfigUrlsLink(cluster));
        }

        if (isAdmin) {
            addDivider();
            addLink(EntityLinkHelper.getRenameClusterLink(cluster));

            if (isCDHCluster) {
                // The update-release link appears only for CDH clusters not using parcels.
                if (!ParcelHelpers.usingParcels(cluster)) {
                    addLink(EntityLinkHelper.getUpdateClusterReleaseLink(cluster));
                }
            }

            // The delete link also requires admin, so allowDelete alone does not show it.
            if (allowDelete) {
                addDivider();
                addLink(EntityLinkHelper.getDeleteClusterLink(cluster));
            }
        }

        if (CurrentUser.hasAuthorityForCluster(
                cluster, "AUTH_MAINTENANCE_MODE")) {
            addDivider();
            addLink(EntityLinkHelper.getMaintenanceModeLink(cluster));
            addLink(EntityLinkHelper.getMaintenanceModeStatusLink(cluster));
        }
    }

    private void addEmptyClusterCommandMenu(DbCluster cluster,
                                            ServiceHandlerRegistry shr,
                                            boolean allowDelete) {
        boolean isAdmin = CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN");

        if (canAddAnyService(shr, cluster)) {
            addLink(EntityLinkHelper.getAddServiceLink(cluster));
            addDivider();
        }
        if (isAdmin) {
            addLink(EntityLinkHelper.getRenameClusterLink(cluster));
            if (allowDelete) {
                addDivider();
                addLink(EntityLinkHelper.getDeleteClusterLink(cluster));
            }
        }
    }

    /**
     * Determines if the authenticated user can add at least one service
     * given the specified version.
     *
     * @param shr The service handler registry
     * @param cluster The cluster to add services to.
     * @return If at least one service application can be added.
     */
    private boolean canAddAnyService(ServiceHandlerRegistry shr, DbCluster cluster) {
        // Authorities come from every handler available for the cluster's CDH version; holding any
        // one of them shows the Add Service link.
        List<ServiceHandler> serviceHandlers =
                shr.getAllByVersion(cluster.getCdhVersion());
        Set<String> validAuthorities = Sets.newHashSet();
        for (ServiceHandler sh : serviceHandlers) {
            validAuthorities.add(sh.getAuthorityForAddRemove());
        }
        return CurrentUser.hasAnyAuthorityForCluster(cluster, validAuthorities);
    }

    /**
     * Determines whether or not the authenticated user has granted
     * authority to use the add host feature.
     *
     * @return True if the feature is available.
     */
    private boolean canAddHost(DbCluster cluster) {
        // The cluster argument is unused; the check depends only on global authorities.
        return (CurrentUser.hasGlobalAuthority("AUTH_SEE_AVAILABLE_HOSTS") ||
                CurrentUser.hasGlobalAuthority("ROLE_ADMIN"));
    }
}
