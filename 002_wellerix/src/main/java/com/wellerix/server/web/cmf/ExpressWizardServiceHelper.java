package com.wellerix.server.web.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.cmf.cluster.ClusterFactory;
import com.wellerix.server.common.ServiceBlackListRegistry;
import com.wellerix.server.web.cmf.wizard.service.AddServiceWizardOptions;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressWizardServiceHelper {

  private static final String RTQ_LICENSE_MESSAGE = "message.package.license.rtq";
  private static final String RTD_LICENSE_MESSAGE = "message.package.license.rtd";
  private static final String RTS_LICENSE_MESSAGE = "message.package.license.rts";
  private static final String SPARK_LICENSE_MESSAGE = "message.package.license.spark";
  private static final String ALL_LICENSE_MESSAGE = "message.package.license.all";

  private static final String RANGER_DATABASE_MESSAGE =
      I18n.t("message.package.database.ranger",
          CmfPath.Help.generateTinyUrlWithMajor("cm-ranger-database-setup"));

  private static final String DAS_DATABASE_MESSAGE =
      I18n.t("message.package.database.das", CmfPath.Help.generateTinyUrlWithMajor("cm-das-database-setup"));

  private static final String ALL_DATABASE_MESSAGE = I18n.t("message.package.database.all",
          CmfPath.Help.generateTinyUrlWithMajor("cm-ranger-database-setup"),
          CmfPath.Help.generateTinyUrlWithMajor("cm-das-database-setup"));

  private static final String COMPUTE_HDFS_MESSAGE =
      I18n.t("message.package.compute.hdfs");

  private static final Logger LOG = LoggerFactory.getLogger(ExpressWizardServiceHelper.class);

  public enum PackageName {
    CORE,          // Basic set
    CORE_RTD,      // (HBase)
    CORE_RTQ,      // (Impala)
    CORE_RTS,      // (Solr)
    CORE_SPARK,    // Spark
    ESSENTIALS,
    DATA_ENGINEERING,             // Spark
    ANALYTIC_DB_HDFS,             // (Impala)
    OPERATIONAL_DB_HBASE,         // (HBase)
    COMPUTE_DATA_ENGINEERING,     // (Spark, Hive)
    COMPUTE_DATA_WAREHOUSING,     // (Impala, Hive)
    COMPUTE_SPARK,                // (Spark)
    COMPUTE_IMPALA,               // (Impala)
    COMPUTE_DATA_MART,            // (Impala, Hue)
    COMPUTE_STREAMS_MESSAGING_SIMPLE, // Streams Messaging Simple Cluster
    COMPUTE_STREAMS_MESSAGING_FULL,   // Streams Messaging Full Cluster
    DATA_MART,
    FULL,          // All services of the release
    CUSTOM;        // The user chooses the services

    public String getNameKey() {
      return "label.package." + this.name().toLowerCase();
    }

    public String getDescriptionKey() {
      return "label.package." + this.name().toLowerCase() + ".desc";
    }

    String getContentsKey() {
      return "label.package.contents." + this.name().toLowerCase();
    }
  }

  // Service packages offered per CDH major version and cluster type.
  public enum Package {

    // CDH5 packages
    CORE_CDH5(5, PackageName.CORE,
        Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE", "HUE", "ZOOKEEPER"), null),
    CORE_RTD_CDH5(5, PackageName.CORE_RTD,
        Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE", "HUE", "ZOOKEEPER", "HBASE"), RTD_LICENSE_MESSAGE),
    CORE_RTQ_CDH5(5, PackageName.CORE_RTQ,
        Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE", "HUE", "ZOOKEEPER", "IMPALA"), RTQ_LICENSE_MESSAGE),
    CORE_RTS_CDH5(5, PackageName.CORE_RTS,
        Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE", "HUE", "ZOOKEEPER", "SOLR"), RTS_LICENSE_MESSAGE),
    CORE_SPARK_CDH5(5, PackageName.CORE_SPARK,
        Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE", "HUE", "ZOOKEEPER", "SPARK_ON_YARN"), SPARK_LICENSE_MESSAGE),

    FULL_CDH5(5, PackageName.FULL, Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE",
        "HUE", "ZOOKEEPER", "HBASE", "IMPALA", "SOLR", "KS_INDEXER", "SPARK_ON_YARN"), ALL_LICENSE_MESSAGE),

    // CDH6 packages:
    ESSENTIALS_CDH6(6, PackageName.ESSENTIALS,
        Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE", "HUE", "ZOOKEEPER"), null),

    DATA_ENGINEERING_CDH6(6, PackageName.DATA_ENGINEERING,
        Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE", "HUE", "ZOOKEEPER", "SPARK_ON_YARN"), SPARK_LICENSE_MESSAGE),

    ANALYTIC_DB_HDFS_CDH6(6, PackageName.ANALYTIC_DB_HDFS,
        Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE", "HUE", "ZOOKEEPER", "IMPALA"), RTQ_LICENSE_MESSAGE),

    OPERATIONAL_DB_HBASE_CDH6(6, PackageName.OPERATIONAL_DB_HBASE,
        Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE", "HUE", "ZOOKEEPER", "HBASE"), RTD_LICENSE_MESSAGE),

    FULL_CDH6(6, PackageName.FULL, Lists.newArrayList("HDFS", "YARN", "OOZIE", "HIVE",
        "HUE", "ZOOKEEPER", "HBASE", "IMPALA", "SOLR", "KS_INDEXER", "SPARK_ON_YARN"), ALL_LICENSE_MESSAGE),


    DATA_ENGINEERING_CDH7(7, PackageName.DATA_ENGINEERING, Lists.newArrayList("HDFS", "YARN", "QUEUEMANAGER",
        "RANGER", "ATLAS", "HIVE", "HIVE_ON_TEZ", "SPARK_ON_YARN", "OOZIE", "HUE", "DAS"), ALL_DATABASE_MESSAGE),

    DATA_MART_CDH7(7, PackageName.DATA_MART, Lists.newArrayList("HDFS", "RANGER", "ATLAS", "HIVE",
        "IMPALA", "HUE"), RANGER_DATABASE_MESSAGE),

    OPERATIONAL_DB_HBASE_CDH7(7, PackageName.OPERATIONAL_DB_HBASE,
        Lists.newArrayList("HDFS", "RANGER", "ATLAS", "HBASE"), RANGER_DATABASE_MESSAGE),


    // Compute Clusters:
    COMPUTE_DATA_ENGINEERING_CDH6(6, PackageName.COMPUTE_DATA_ENGINEERING,
        Lists.newArrayList("HDFS", "HIVE_EXEC", "YARN", "OOZIE", "SPARK_ON_YARN"), SPARK_LICENSE_MESSAGE, COMPUTE_HDFS_MESSAGE,
        ClusterType.COMPUTE_CLUSTER),

    COMPUTE_DATA_ENGINEERING_CDH7(7, PackageName.COMPUTE_DATA_ENGINEERING,
        Lists.newArrayList("HDFS", "HIVE_ON_TEZ", "DAS", "YARN", "QUEUEMANAGER",
            "OOZIE", "SPARK_ON_YARN"), DAS_DATABASE_MESSAGE, COMPUTE_HDFS_MESSAGE, ClusterType.COMPUTE_CLUSTER),

    COMPUTE_DATA_WAREHOUSING_CDH6(6, PackageName.COMPUTE_DATA_WAREHOUSING,
        Lists.newArrayList("HDFS", "YARN", "IMPALA", "HIVE_EXEC", "OOZIE", "HUE"),
        RTQ_LICENSE_MESSAGE, ClusterType.COMPUTE_CLUSTER),

    COMPUTE_SPARK_CDH6(6, PackageName.COMPUTE_SPARK,
        Lists.newArrayList("CORE_SETTINGS", "SPARK_ON_YARN", "YARN", "OOZIE"),
        null, ClusterType.COMPUTE_CLUSTER),

    COMPUTE_SPARK_CDH7(7, PackageName.COMPUTE_SPARK,
        Lists.newArrayList("CORE_SETTINGS", "SPARK_ON_YARN", "YARN",
            "QUEUEMANAGER", "OOZIE"), null, ClusterType.COMPUTE_CLUSTER),

    COMPUTE_IMPALA_CDH6(6, PackageName.COMPUTE_IMPALA,
        Lists.newArrayList("CORE_SETTINGS", "IMPALA"), null,
        ClusterType.COMPUTE_CLUSTER),

    COMPUTE_DATA_MART_CDH7(7, PackageName.COMPUTE_DATA_MART,
        Lists.newArrayList("CORE_SETTINGS", "IMPALA", "HUE"), null,
        ClusterType.COMPUTE_CLUSTER),

    COMPUTE_STREAMS_MESSAGING_SIMPLE_CDH7(7, PackageName.COMPUTE_STREAMS_MESSAGING_SIMPLE,
        Lists.newArrayList("KAFKA", "SCHEMAREGISTRY", "ZOOKEEPER"), null, ClusterType.COMPUTE_CLUSTER),

    COMPUTE_STREAMS_MESSAGING_FULL_CDH7(7, PackageName.COMPUTE_STREAMS_MESSAGING_FULL,
        Lists.newArrayList("KAFKA", "SCHEMAREGISTRY", "STREAMS_MESSAGING_MANAGER",
            "STREAMS_REPLICATION_MANAGER", "CRUISE_CONTROL", "ZOOKEEPER"), null, ClusterType.COMPUTE_CLUSTER),


    CUSTOM_CDH5(5, PackageName.CUSTOM, Lists.<String>newArrayList(), null),
    CUSTOM_CDH6(6, PackageName.CUSTOM, Lists.<String>newArrayList(), null),
    CUSTOM_CDH7(7, PackageName.CUSTOM, Lists.<String>newArrayList(), null);

    private final long cdhVersion;
    private final PackageName name;
    private final List<String> serviceTypes;
    private final String licenseMessage;
    private final String generalMessage;
    private final ClusterType clusterType;

    /**
     * This constructor makes a BASE_CLUSTER package with no general message. The service list is
     * copied into an immutable list, so later changes to the argument do not affect the package.
     */
    Package(long cdhVersion, PackageName name, List<String> serviceTypes, String licenseMessage) {
      this.cdhVersion = cdhVersion;
      this.name = name;
      ImmutableList.Builder<String> builder = ImmutableList.builder();
      builder.addAll(serviceTypes);
      this.serviceTypes = builder.build();
      this.licenseMessage = licenseMessage;
      this.generalMessage = null;
      this.clusterType = ClusterType.BASE_CLUSTER;
    }
    Package(long cdhVersion, PackageName name, List<String> serviceTypes, String licenseMessage,
            String generalMessage, ClusterType clusterType) {
      this.cdhVersion = cdhVersion;
      this.name = name;
      ImmutableList.Builder<String> builder = ImmutableList.builder();
      builder.addAll(serviceTypes);
      this.serviceTypes = builder.build();
      this.licenseMessage = licenseMessage;
      this.generalMessage = generalMessage;
      this.clusterType = clusterType;
    }

    Package(long cdhVersion, PackageName name, List<String> serviceTypes, String licenseMessage, ClusterType clusterType) {
      this.cdhVersion = cdhVersion;
      this.name = name;
      ImmutableList.Builder<String> builder = ImmutableList.builder();
      builder.addAll(serviceTypes);
      this.serviceTypes = builder.build();
      this.licenseMessage = licenseMessage;
      this.generalMessage = null;
      this.clusterType = clusterType;
    }
    public long getCdhVersion() {
      return cdhVersion;
    }

    public PackageName getPackageName() {
      return name;
    }

    public String getContentsKey() {
      // Example: CORE_CDH5 gives "label.package.contents.core.5".
      return getPackageName().getContentsKey() + "." + getCdhVersion();
    }

    public List<String> getServiceTypes() {
      return serviceTypes;
    }

    public String getLicenseMessage() {
      return licenseMessage;
    }

    public String getGeneralMessage() {
      return generalMessage;
    }

    public ClusterType getClusterType() {
      return this.clusterType;
    }
    /**
     * Get the Package with a given name and version.
     *
     * @param pkgName the name of the package
     * @param version the major version of the package
     * @return the corresponding package
     */
    public static Package getPackage(String pkgName, Long version) {
      // Returns the first constant in declaration order whose name and major version both match.
      // No constant has version 0, so the version always has to match. Lookup is by PackageName
      // only, so the _CDH6 base entry comes before the _CDH6 compute entry with the same name and
      // is returned first.
      for (Package p : Package.values()) {
        if (p.getPackageName().name().equals(pkgName) &&
          (p.getCdhVersion() == 0 || p.getCdhVersion() == version)) {
          return p;
        }
      }
      throw new IllegalArgumentException(
          String.format("Unknown package with name %s and version %d", pkgName, version));
    }
  }

  public ExpressWizardServiceHelper() {
  }

  public boolean isAddMgmtServiceAllowed(CmfEntityManager em) {
    // Only allow adding the management service if none exists yet.
    return em.findServicesByType("MGMT").isEmpty();
  }

  /**
   * Get a list of the services that should be selected in the Cluster Setup UI (form),
   * depending on the given current package name. The package name is the selected
   * package.
   *
   * For custom clusters, this method finds a list of conformant services. This is a list
   * that is compatible with all of the services passed in. No-op if the given service list
   * is already conformant.
   *
   * @param em the Cloudera Manager Entity Manager.
   * @param shr the service handler registry,
   * @param pkgName the name of the selected package, see the Package enum.
   * @param serviceVersion the CDH version of the cluster
   * @param services a list of extra services to add to the cluster or null
   * @param cluster the DbCluster to get service handlers for.
   * @return a list of the service types that should be selected by default. The values in this list
   * are to ServiceHandler.getServiceType(), e.g. "HBASE"
   */
  public List<String> getSelectedServices(CmfEntityManager em, ServiceHandlerRegistry shr, String pkgName,
                                          Release serviceVersion, List<String> services, DbCluster cluster) {
    if (pkgName == null) {
      throw new MessageException("A package was not selected.");
    }

    Package pkg = Package.getPackage(pkgName, serviceVersion.major());
    List<String> selectedServiceTypes;
    // A CUSTOM package uses the caller's service list, so services must not be null here. Any
    // other package starts from its own list, filtered down to the types the registry knows for
    // this release.
    if(pkg.getPackageName() == PackageName.CUSTOM) {
      Preconditions.checkNotNull(services);
      selectedServiceTypes = DependencyUtils.getConformantServicesList(shr,
              Sets.newHashSet(services), serviceVersion, cluster);
    } else {
      selectedServiceTypes = DependencyUtils.getConformantServicesList(shr,
              Sets.newHashSet(getAvailableServiceTypes(shr, serviceVersion, pkg)), serviceVersion, cluster);

      // MGMT is not part of any package, so it is carried over from the caller's list when
      // present. It may be removed again just below.
      if(services != null && services.contains("MGMT")) {
        selectedServiceTypes.add("MGMT");
      }
    }

    // Only try and add the management service if it hasn't already been added.
    if (!em.findServicesByType("MGMT").isEmpty()) {
      selectedServiceTypes.remove("MGMT");
    }
    // Compute clusters without HDFS need the core settings service.
    if (cluster.isCompute() && !selectedServiceTypes.contains("HDFS")) {
      selectedServiceTypes.add("CORE_SETTINGS");
    }

    return selectedServiceTypes;
  }

  /**
   * Create all new services and assign roles
   */
  @VisibleForTesting
  public Cluster createAllNewServicesAndRoles(CmfEntityManager cmfEM,
                                              DbCluster dbCluster,
                                              List<String> serviceTypes,
                                              boolean
                                                  addNavigatorRole, Long
                                                  serviceVersion, ServiceDataProvider sdp) {
    // Uses every host currently in the cluster.
    return this.createAllNewServicesAndRoles(cmfEM, dbCluster,
        serviceTypes, addNavigatorRole, serviceVersion, sdp, dbCluster.getHosts());
  }

  /**
   * Create all new services and assign roles
   */
  public Cluster createAllNewServicesAndRoles(CmfEntityManager cmfEM,
                                              DbCluster dbCluster,
                                              List<String> serviceTypes,
                                              boolean
                                                  addNavigatorRole, Long
                                                  serviceVersion, ServiceDataProvider sdp,
      Collection<DbHost> hosts) {

    // Checks the input list before filtering, so an empty list after filtering still reaches
    // ClusterFactory.
    if (hosts.isEmpty()) {
      throw new MessageException("No hosts found");
    }

    // Make sure the hosts are valid. Ignore the bad hosts.
    List<DbHost> healthyHosts =
        BaseCmonController.getHealthyHosts(
            sdp.getServiceHandlerRegistry().getHostHandler(),
            hosts, cmfEM);

    // Builds the cluster only on the hosts that passed the health check, so unhealthy hosts get no
    // roles.
    Cluster cluster = ClusterFactory.getCluster(sdp,
        dbCluster,
        healthyHosts,
        serviceTypes,
        addNavigatorRole,
        CdhReleases.of(serviceVersion),
        ImmutableMap.of());

    // Services are created and configured in the store before the cluster is returned.
    cluster.createAndConfigureServices(cmfEM, sdp.getOperationsManager());
    return cluster;
  }

  /**
   * Returns full list of services to choose from.
   * @param inExpressWizardOnly only return services that should be handled in
   *                            sequential workflow
   */
  public List<ServiceHandler> getAllServiceHandlers(DbCluster cluster, ServiceHandlerRegistry shr,
                                                    boolean inExpressWizardOnly) {
    Preconditions.checkNotNull(cluster);

    List<ServiceHandler> ret = Lists.newArrayList();
    FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);


    for (ServiceHandler sh : shr.getAllByVersion(cluster.getCdhVersion())) {
      // Does not display MGMT service for non-admin.
      if (!(CurrentUser.hasGlobalAuthority("ROLE_ADMIN") ||
              !sh.getServiceType().equals("MGMT"))) {
        LOG.info("Skipping mgmt service.");
        continue;
      }
      // Skip services for which the user doesn't have sufficient licensed features
      if (!licenseSupportsAtLeastOneRole(fm, sh)) {
        continue;
      }

      String serviceType = sh.getServiceType();

      // Only want to display spark for when using parcels; there's no
      // distro package to accompany the spark release.
      // Skip services excluded for some hosts, certain OS or the CDH version.
      if ((inExpressWizardOnly
              && serviceType.equals("SPARK")
              && (cluster.getCdhVersion().atLeast(CdhReleases.CDH5_0_0)
              || (!ParcelHelpers.usingParcels(cluster) && cluster.getCdhVersion().lessThan(CdhReleases.CDH5_0_0))))
          || (cluster != null
          && ServiceBlackListRegistry.serviceIsExcluded(serviceType, cluster, false))
          || "MAPREDUCE".equals(serviceType)
          && cluster.getCdhVersion().atLeast(CdhReleases.CDH5_0_0)
          || (inExpressWizardOnly && AddServiceWizardOptions
          .SERVICE_TYPE_FOR_INSTALL_EXCLUSION_TO_EXTRA_OPTIONS.containsKey(serviceType))
          || sh.getServiceType().equals("DATA_CONTEXT_CONNECTOR")) {
        continue;
      }

      // Needs add/remove authority for this service on this cluster.
      if (!CurrentUser.hasAuthorityForCluster(cluster, sh.getAuthorityForAddRemove())) {
        // do not include the service in the list of services user can create.
        continue;
      }

      // Only excluded when the caller asks for the express wizard subset.
      if (!sh.isInExpressWizard() && inExpressWizardOnly) {
        // do not include the service in the Express wizard
        continue;
      }

      ret.add(sh);
    }
    return ret;
  }

  /**
   * Returns false if all service roles require a licensed feature that is not
   * available.
   */
  private boolean licenseSupportsAtLeastOneRole(FeatureManager fm, ServiceHandler sh) {
    // A service with no roles needs no licensed feature, so it is always offered.
    if (sh.getRoleHandlers().isEmpty()) {
      return true;
    }

    for (RoleHandler rh : sh.getRoleHandlers()) {
      ProductState.Feature feature = rh.getFeature();
      // A role whose feature is null needs no license. A role is skipped only when it names a
      // feature the FeatureManager lacks.
      if (null != feature && !fm.hasFeature(feature)) {
        continue;
      }

      // rh doesn't require a licensed feature that isn't available.
      return true;
    }

    return false;
  }

  /**
   * Sort the serviceHandlers based on the full list of services in the cluster.
   */
  public List<ServiceHandler> sortServiceHandlersByFullServiceListInRelease(final Release cdhRelease,
                                                                            List<ServiceHandler> serviceHandlers) {

    List<String> allKnownServiceTypes;
    // From CDH 7 on, the order comes from this fixed list instead of the FULL package, because no
    // FULL_CDH7 constant is defined.
    if (cdhRelease.atLeast(CdhReleases.CDH7_0_0)) {
      allKnownServiceTypes = ImmutableList.<String>of(
        "HDFS",
        "YARN",
        "RANGER",
        "ATLAS",
        "OOZIE",
        "HIVE",
        "HIVE_ON_TEZ",
        "HIVE_LLAP",
        "HUE",
        "HBASE",
        "IMPALA",
        "SOLR",
        "SPARK_ON_YARN",
        "ZEPPELIN",
        "LIVY",
        "DAS");
    } else {
      // For CDH 5 and 6 the order follows the service list of the release's FULL package. An
      // unknown major version finds no FULL package, and checkNotNull then throws.
      Package fullPkgForThisRelease = getFullPackageFromCDHRelease(cdhRelease);
      Preconditions.checkNotNull(fullPkgForThisRelease);
      allKnownServiceTypes = fullPkgForThisRelease.serviceTypes;
    }

    final Map<String, Integer> posByServiceType = Maps.newHashMap();

    for (int i = 0; i < allKnownServiceTypes.size(); i++) {
      String serviceType = allKnownServiceTypes.get(i);
      posByServiceType.put(serviceType, i);
    }

    // Sorts the list the caller passed in, changing it in place, and returns that same list.
    Collections.sort(serviceHandlers, new Comparator<ServiceHandler>() {
      @Override
      public int compare(ServiceHandler sh1, ServiceHandler sh2) {
        // Ranking example: with HDFS at 0 and HIVE at 5, HDFS sorts before HIVE. A type that is
        // not in the list sorts after every listed type, and unlisted types are ordered
        // alphabetically among themselves.
        Integer pos1 = posByServiceType.get(sh1.getServiceType());
        Integer pos2 = posByServiceType.get(sh2.getServiceType());

        if (pos1 != null && pos2 != null) {
          return pos1.compareTo(pos2);
        } else if (pos1 != null) {
          return -1;
        } else if (pos2 != null) {
          return 1;
        }

        return sh1.getServiceType().compareTo(sh2.getServiceType());
      }
    });
    return serviceHandlers;
  }

  private Package getFullPackageFromCDHRelease(Release cdhRelease) {
    Package fullPkgForThisCluster = null;
    for (Package pkg : Package.values()) {
      if ((pkg.cdhVersion == cdhRelease.major())
          && PackageName.FULL.equals(pkg.name)) {
        fullPkgForThisCluster = pkg;
        break;
      }
    }
    return fullPkgForThisCluster;
  }

  /**
   * Get the service types of each package in a multimap. Only packages matching the
   * cluster's version and cluster type are included, and only the service types for
   * which the registry has a service handler for the cluster's CDH version.
   *
   * @return a map of the package names to the list of service types
   */
  public Multimap<String, String> getPackageToServiceTypes(
      ServiceHandlerRegistry shr, DbCluster cluster) {
    ImmutableMultimap.Builder<String, String> builder =
      ImmutableMultimap.builder();

    for (Package pkg : Package.values()) {
      // Takes only packages whose major version and cluster type both match the cluster. Base and
      // compute packages that share a PackageName never land under the same key.
      if ((pkg.getCdhVersion() == cluster.getVersion() || pkg.getCdhVersion() == 0)
          && cluster.getClusterType() == pkg.getClusterType()) {
        List<String> availableServiceTypes = getAvailableServiceTypes(shr,
          cluster.getCdhVersion(), pkg);
        // Keys are PackageName names such as "CORE". A package whose services are all missing from
        // the registry adds no entries, so its key is absent from the result.
        builder.putAll(pkg.getPackageName().name(), availableServiceTypes);
      }
    }

    return builder.build();
  }

  /**
   * Get a list of available types for this package.
   */
  private List<String> getAvailableServiceTypes(ServiceHandlerRegistry shr, Release version, Package pkg) {
    // Keeps the package's order and leaves out types with no handler for this release. The list is
    // mutable, so callers can add to it.
    List<String> availableServiceTypes = Lists.newArrayList();
    for (String serviceType : pkg.getServiceTypes()) {
      ServiceHandler sh = shr.get(serviceType, version);
      if (sh != null) {
        availableServiceTypes.add(serviceType);
      }
    }
    return availableServiceTypes;
  }
}
