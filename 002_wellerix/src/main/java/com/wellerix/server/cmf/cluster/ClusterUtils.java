package com.wellerix.server.cmf.cluster;

import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for sizing and placement recommendations: NameNode heap, data directory mount
 * points, MapReduce task counts, host ordering, plus Kerberos lookups.
 */
public class ClusterUtils {
  protected static final Logger LOG =
      LoggerFactory.getLogger(ClusterUtils.class);

  /**
   * Compute the recommended heap size for the NN.
   *
   * @param hdfsService The HDFS service for which to compute recommended NN
   *                    heap size.
   * @return The NN heap size in bytes.
   */
  public static long computeRecommendedNNHeapSize(DbService hdfsService) {
    // A non-HDFS service or a service without a cluster fails here with IllegalArgumentException
    // before any disk space is summed.
    Preconditions.checkArgument(
        hdfsService.getServiceType().equals("HDFS"));
    Preconditions.checkArgument(null != hdfsService.getCluster());

    // Find all DataNode roles.
    Set<DbRole> datanodeRoles = hdfsService.getRolesWithType(
        HdfsServiceHandler.RoleNames.DATANODE.name());

    // Sum of free bytes on the data-dir mount points of every DataNode host that has a heartbeat;
    // hosts without one add nothing.
    long totalAvailableDiskSpace = 0;

    // Go through each DataNode's host and find all the data directories.
    // Add the available disk space across all directories.
    for (DbRole datanodeRole : datanodeRoles) {
      DbHost dataNodeHost = datanodeRole.getHost();
      DbHostHeartbeat hb = dataNodeHost.getHeartbeat();
      if (hb == null) {
        continue;
      }

      // When this host has a heartbeat but no filesystem info, this returns the "/data" default,
      // which usually has no entry in the map and is then skipped.
      List<String> dataDirMountPoints =
          getMountPointsForDataDirs(dataNodeHost);

      Map<String, Long> mountPointAvailableSpace =
          hb.getHostStats().getMountpointAvailableSpaceBytes();

      for (String dataDirMountPoint : dataDirMountPoints) {
        // Mount points missing from the free-space map are skipped rather than counted as zero.
        Long sp = mountPointAvailableSpace.get(dataDirMountPoint);
        if (sp == null) {
          continue;
        }

        totalAvailableDiskSpace += sp;
      }
    }

    // Compute the number of HDFS blocks.
    long numBlocks = 0;
    // If the block size cannot be parsed, numBlocks stays 0 and the heap falls back to the default
    // below. A block size of zero would throw ArithmeticException, which is not caught here.
    try {
      numBlocks = totalAvailableDiskSpace / 
        HdfsParams.HDFS_BLOCK_SIZE.extractFromStringMap(
            hdfsService.getServiceConfigsMap(),
            hdfsService.getServiceVersion());
    } catch (ParamParseException e) {
      LOG.warn("Exception while computing number of HDFS blocks in the "
          + "cluster: " + e.getMessage());
    }

    // The required heapsize is computed as:
    //   1GB * M / 1,000,000
    // where M is the number of HDFS blocks.
    long requiredHeapSize = 1024*1024*1024L * numBlocks / 1000000L;

    // Round to 1MB.
    requiredHeapSize -= (requiredHeapSize % (1024*1024L));

    // Never recommend less than the default heap size.
    long recommendedHeapSize = Math.max(requiredHeapSize,
        HdfsParams.NAMENODE_HEAPSIZE.getDefaultValue(
          hdfsService.getServiceVersion()));

    // The guard keeps humanizeBytes and string concatenation from running when debug is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Total disk space across all DataNodes: " +
          Humanize.humanizeBytes(totalAvailableDiskSpace));
      LOG.debug("Required heap size for NN: {}", Humanize.humanizeBytes(
          requiredHeapSize));
      LOG.debug("Recommended heap size for NN: {}", Humanize.humanizeBytes(
          recommendedHeapSize));
    }

    // Example: 200 TB free with 128 MB blocks gives about 1.6 million blocks. That yields about
    // 1.6 GB required, rounded down to a whole MB, or the default heap if that is larger.
    return recommendedHeapSize;
  }

  /**
   * Ordering: most physical memory first, then name, then id. Hosts with null memory are placed
   * last, since nullsFirst() is reversed.
   */
  @VisibleForTesting
  protected static final Comparator<DbHost> HOST_COMPARATOR =
      new Comparator<DbHost>() {
        @Override
        public int compare(DbHost h1, DbHost h2) {
          // Sort according to total phys memory (descending), with host name
          // as a tie-breaker, and DbHost id as a second tie-breaker.
          return ComparisonChain.start()
          .compare(h1.getTotalPhysMemBytes(),
              h2.getTotalPhysMemBytes(),
              Ordering.natural().nullsFirst().reverse())
              .compare(h1.getName(), h2.getName())
              .compare(h1.getId(), h2.getId())
              .result();
        }
      };

  /**
   * Returns a sorted copy, so the caller's collection is left unchanged.
   */
  public static List<DbHost> getSortedHosts(Collection<DbHost> allHosts) {
    List<DbHost> sortedHosts = Lists.newArrayList(allHosts);
    Collections.sort(sortedHosts, HOST_COMPARATOR);
    return sortedHosts;
  }

  /**
   * Compute the list of mount points we should use as data directory config
   * values on the supplied host.
   *
   * @param host The host to compute the mount point for.
   * @return A list of strings, each of which represents a mount point that
   *   should be added to (comma-separated) data dir properties. This method
   *   will never return a null or an empty list. It will return a default mount
   *   point if no other mount points are eligible (because there is no
   *   heartbeat for this host, for example).
   */
  @VisibleForTesting
  static List<String> getMountPointsForDataDirs(DbHost host) {
    // The result is never empty. "/data" is the fallback whenever no heartbeat or filesystem info
    // exists, or when every mount point is filtered out by name.
    List<String> mountPoints = Lists.newLinkedList();

    DbHostHeartbeat hb = host.getHeartbeat();
    if (hb == null || hb.getHostStatus() == null ||
        hb.getHostStatus().getFilesystemInfo() == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Host " + host.getName() + " is not heartbeating.");
      }
      mountPoints.add("/data");
      return mountPoints;
    }

    // Build a map of mount point to total space.
    // Use a LinkedHashMap to maintain iteration order.
    Map<String, Long> mpTotalSpaceMap = Maps.newLinkedHashMap();
    for (FilesystemInfo fsi :
      hb.getHostStatus().getFilesystemInfo()) {
      // Nodev filesystems such as pseudo or virtual mounts are excluded before sorting.
      if (!fsi.getNodev()) {
        mpTotalSpaceMap.put(fsi.getMountPoint(), fsi.getTotalSpaceBytes());
      }
    }

    // Sort by total fs space (descending order).
    List<String> mountPointsSortedByTotalFSSpace =
        Ordering.natural().reverse().onResultOf(
            Functions.forMap(mpTotalSpaceMap)).immutableSortedCopy(
                mpTotalSpaceMap.keySet());

    // Start by filtering the mount points by name.
    mountPoints =
        filterOutMountPointsByName(mountPointsSortedByTotalFSSpace);

    // The check must come before filterOutUnnecessaryMountPoints, which rejects an empty list.
    if (mountPoints.isEmpty()) {
      LOG.warn("No mount points are eligible on host " + host.getName() +
          ". Using /data as mount point instead.");
      mountPoints.add("/data");
      return mountPoints;
    }

    // Size filtering runs last, so the largest survivor becomes the 1% reference. This keeps the
    // list sorted by total space, largest first.
    mountPoints = filterOutUnnecessaryMountPoints(mountPoints);

    // Next, filter the mount points by size.
    // Build a map of mount point to free space.
    Map<String, Long> mpAvailSpaceMap =
        hb.getHostStats().getMountpointAvailableSpaceBytes();
    // Each remaining mount point needs an entry in mpAvailSpaceMap. A missing entry makes unboxing
    // throw NullPointerException.
    mountPoints =
        filterOutMountPointsBySize(mountPoints, mpAvailSpaceMap);

    return mountPoints;
  }

  /**
   * Filter out "less important" mount points using a set heuristics based on
   * mount point name.
   *
   * @param mountPointsSortedByTotalFSSpace A list of mount point strings,
   *   sorted by total file system space. Must not be null.
   * @return A list of filtered mount points, all of which are MORE important
   *   than the ones we removed. This method will not return a null list, but
   *   the returned list may be empty.
   */
  @VisibleForTesting
  static List<String> filterOutMountPointsByName(
      List<String> mountPointsSortedByTotalFSSpace) {
    List<String> filteredMountPoints = Lists.newLinkedList();

    for (String mountPoint : mountPointsSortedByTotalFSSpace) {
      // These are prefix matches, so "/usr2" or "/homeX" are dropped as well.
      if (!mountPoint.startsWith("/boot") &&
          !mountPoint.startsWith("/media") &&
          !mountPoint.startsWith("/cdrom") &&
          !mountPoint.startsWith("/usr") &&
          !mountPoint.startsWith("/tmp") &&
          !mountPoint.startsWith("/home") &&
          !mountPoint.startsWith("/dev")) {

        // Skip any directories under /var, except /var and /var/lib.
        if (mountPoint.startsWith("/var")) {
          // Trailing slashes are stripped only for /var paths, so "/var/" is kept and added as
          // "/var".
          mountPoint = mountPoint.replaceAll("/$", "");
          if (!mountPoint.equals("/var") && !mountPoint.equals("/var/lib")) {
            continue;
          }
        }
        filteredMountPoints.add(mountPoint);
      }
    }

    return filteredMountPoints;
  }

  /**
   * Filter out and return a list of "unnecessary" mount points using
   * heuristics based on mount point names.
   *
   * @param mountPointsSortedByTotalFSSpace A list of mount point strings,
   *   sorted by total file system space. Must not be null or empty.
   * @return A list of filtered mount points, all of which are MORE important
   *   than the ones we removed. This method will never return a null or an
   *   empty list.
   * @throws IllegalArgumentException if the supplied mount point list is empty.
   */
  @VisibleForTesting
  static List<String> filterOutUnnecessaryMountPoints(
      List<String> mountPointsSortedByTotalFSSpace) {
    Preconditions.checkArgument(!mountPointsSortedByTotalFSSpace.isEmpty());

    List<String> filteredMountPoints = Lists.newLinkedList();

    for (String mountPoint : mountPointsSortedByTotalFSSpace) {
      // "/" and every "/var..." entry are removed, unless nothing else remains.
      if (!mountPoint.startsWith("/var") && !mountPoint.equals("/")) {
        filteredMountPoints.add(mountPoint);
      }
    }

    // The filtered list might be empty if /var and / were the only
    // mount points on the host. Go ahead and pick the largest.
    if (filteredMountPoints.isEmpty()) {
      // Index 0 is the largest filesystem, because the input is sorted by total space in
      // descending order.
      filteredMountPoints.add(mountPointsSortedByTotalFSSpace.get(0));
    }

    Preconditions.checkState(!filteredMountPoints.isEmpty());

    return filteredMountPoints;
  }

  /**
   * Filter mount points by available size. We keep mount points whose
   * available space is >= 1% of the available space on the largest mount
   * point.
   *
   * @param mountPointsSortedByTotalFSSpace A list of mount point strings,
   *   sorted by total file system space. Must not be null or empty.
   * @param mountPointAvailableSpace A map from mount point name to the
   *   amount of free space on that mount point.
   * @return The filtered list of mount points. Will never be null or empty.
   * @throws IllegalArgumentException if the mount point list is empty.
   */
  @VisibleForTesting
  static List<String> filterOutMountPointsBySize(
      List<String> mountPointsSortedByTotalFSSpace,
      Map<String, Long> mountPointAvailableSpace) {
    Preconditions.checkArgument(!mountPointsSortedByTotalFSSpace.isEmpty());

    List<String> filteredMountPoints = Lists.newLinkedList();
    // The reference is the free space on the largest filesystem by total size, which may not be
    // the one with the most free space.
    // A mount point with no free-space figure in the heartbeat counts as 0 bytes free.
    Long biggest = mountPointAvailableSpace.get(mountPointsSortedByTotalFSSpace.get(0));
    long availSpaceOfBiggestFS = biggest == null ? 0L : biggest;

    for (String mountPoint : mountPointsSortedByTotalFSSpace) {
      // Example: if the largest filesystem has 500 GB free, anything with at least 5 GB free is
      // kept. The first entry always passes its own threshold, so the result is never empty.
      Long avail = mountPointAvailableSpace.get(mountPoint);
      if ((avail == null ? 0L : avail) >= (availSpaceOfBiggestFS/100)) {
        filteredMountPoints.add(mountPoint);
      }
    }

    Preconditions.checkState(!filteredMountPoints.isEmpty());

    return filteredMountPoints;
  }

  /**
   * Get MR Task Children role configs.
   * @param ttRole Role Instance for which configs is to be retrieved.
   * @return value of mapreduce.tasktracker.map.tasks.maximum +
   *                  mapreduce.tasktracker.reduce.tasks.maximum
   */
  public static long getMRTaskChildren(final DbRole ttRole) {
    Release ver = ttRole.getService().getServiceVersion();

    try {
      // Slot counts are read from the role's own config, using the owning service's version for
      // parameter defaults.
      long mapSlots = MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM
                          .extractFromStringMap(ttRole.getConfigsMap(), ver);
      long reduceSlots =
          MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM
                          .extractFromStringMap(ttRole.getConfigsMap(), ver);
      return mapSlots + reduceSlots;
    } catch (ParamParseException e) {
      // A parse failure is rethrown unchecked, unlike computeRecommendedMRTasks, which only logs
      // it.
      throw new RuntimeException(e);
    }
  }

  /**
   * Get MR Service Recommended Max tasks for Job Tracker.
   * @param mrService MapReduce Service for which configs is to be retrieved.
   * @return Number of reducer slots / 2, with a min of 1
   */
  public static long computeRecommendedMRTasks(DbService mrService) {
    Preconditions.checkArgument(
        mrService.getServiceType().equals("MAPREDUCE"));

    // Find all taskTracker roles.
    Set<DbRole> taskTrackers = mrService.getRolesWithType(
        MapReduceServiceHandler.RoleNames.TASKTRACKER.name());

    long numReduceSlots = 0;

    // Go through each taskTracker
    // Add the no of reduce slots
    for (DbRole taskTracker : taskTrackers) {
      try {
        // A TaskTracker whose value fails to parse contributes nothing, and the warning is logged.
        numReduceSlots +=
          MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM
            .extractFromStringMap(taskTracker.getConfigsMap(),
                                  mrService.getServiceVersion());
      } catch (ParamParseException e) {
        LOG.warn("Exception while computing MR Tasks: " + e.getMessage());
      }
    }

    // Integer division happens before round, so an odd total rounds down. For example, 7 slots
    // gives 3, and 0 or 1 slot gives the minimum of 1.
    return Math.max(1, Math.round(numReduceSlots / 2));
  }

  public static boolean isKerberosEnabled(DbCluster cluster,
      ServiceHandlerRegistry shr) {
    // Uses the entity manager bound to the current thread or context, so a current
    // CmfEntityManager must already be active.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    return shr.get(cluster).requiresCredentials(shr, em, cluster);
  }

  public static boolean isKerberosEnabled(DbService service,
      ServiceHandlerRegistry shr) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    return shr.get(service).requiresCredentials(em, service);
  }

  public static List<DbService> listDfsServices(CmfEntityManager cmfEM,
      String clusterName,
      ServiceHandlerRegistry shr) {
    DbCluster cluster = cmfEM.findClusterByName(clusterName);
    List<DbService> services = cmfEM.findServicesInCluster(cluster);
    List<DbService> dfsServices = Lists.newLinkedList();

    for (DbService service : services) {
      // A service is included when its handler supports a DFS connector in that service's context,
      // not by matching the service type.
      if (shr.get(service).supportsConnectorType(DfsConnector.TYPE,
          ConnectorContext.of(service))) {
        dfsServices.add(service);
      }
    }

    return dfsServices;
  }

  public static void populateKerberosInfo(CmfEntityManager cmfEM,
      ApiKerberosInfo kerberosInfo) {
    // Copies five SCM-level Kerberos settings into the caller's object, overwriting any values
    // already there.
    DbConfigContainerConfigProvider configProvider =
        cmfEM.getScmConfigProvider();
    kerberosInfo.setKdcType(ScmHandler.getScmConfigValue(ScmParams.KDC_TYPE,
        configProvider));
    kerberosInfo.setKerberosRealm(ScmHandler.getScmConfigValue(
        ScmParams.SECURITY_REALM, configProvider));
    kerberosInfo.setKdcHost(ScmHandler.getScmConfigValue(ScmParams.KDC_HOST,
        configProvider));
    kerberosInfo.setAdminHost(ScmHandler.getScmConfigValue(
        ScmParams.KDC_ADMIN_HOST, configProvider));
    kerberosInfo.setDomain(
        ScmHandler.getScmConfigValue(ScmParams.KRB_DOMAIN, configProvider));
  }
}
