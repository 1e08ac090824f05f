package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A config evaluator that generates the nameservice mount table entries for federated namenodes.
 */
public class NameserviceMountTableEvaluator extends AbstractGenericConfigEvaluator  {

  // last extension is left off and determined by the nameservice's name
  static final String MOUNTTABLE_ENTRY_FORMAT_PREFIX = "fs.viewfs.mounttable.%s.link.";
  // first %s is cluster ID, second is the mount point, is not the root mounttable point
  static final String MOUNTTABLE_ENTRY_FORMAT = MOUNTTABLE_ENTRY_FORMAT_PREFIX + "%s";
  // the root of the nameservice, is the collection of all nameservice's mountpoints
  static final String ROOT_MOUNTTABLE_ENTRY_FORMAT = MOUNTTABLE_ENTRY_FORMAT_PREFIX + "/nameservices/%s";
  //  partial uri value missing host and port, provided by NN config
  static final String URI_FORMAT_PREFIX = "hdfs://%s";
  //  uri value for HA namenode {nameservice}{mountpoint}
  static final String HA_URI_FORMAT = URI_FORMAT_PREFIX + "%s";
  //  uri value for non-HA namenode {host}{port}{mountpoint}
  static final String URI_FORMAT = URI_FORMAT_PREFIX + ":%d%s";

  /**
   * Holds what is needed to write one nameservice's mount table entries; ha starts false and is
   * set later when a second namenode reports the same nameservice.
   */
  private static class NameserviceMountTableInfo {
    private final String nameservice;
    private final List<String> mountPoints;
    private boolean ha;
    private final String nameNodeHost;
    private final Long nameNodePort;

    /**
     * Constructs a NameserviceMountTableInfo
     * @param nameservice nameservice for the namenode
     * @param mountPoints list of the mountpoints expressed by this namenode
     * @param nameNodeHost Host of the namenode
     * @param nameNodePort HDFS port on the namenode
     */
    NameserviceMountTableInfo(String nameservice, List<String> mountPoints, String nameNodeHost, Long nameNodePort) {
      this.nameservice = nameservice;
      this.nameNodeHost = nameNodeHost;
      this.mountPoints = mountPoints;
      this.nameNodePort = nameNodePort;
      this.ha = false;
    }

    String getMountpointURI(String mountPoint) {
      if (ha) {
        return String.format(HA_URI_FORMAT, this.nameservice, mountPoint);
      }
      return String.format(URI_FORMAT, this.nameNodeHost, this.nameNodePort, mountPoint);
    }
  }

  /**
   * Constructs an NameserviceMountTableEvaluator
   *
   * @param roleTypesToEmitFor types of roles for which the config should be
   * emitted
   */
  NameserviceMountTableEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor) {
    // No second argument is given to the base evaluator here.
    super(roleTypesToEmitFor, null);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName)
      throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();

    HdfsConnector hdfsConnector = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
        sdp.getServiceHandlerRegistry(), service, HdfsConnector.TYPE);

    DfsConnector dfsConnector = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
        sdp.getServiceHandlerRegistry(), service, DfsConnector.TYPE);

    Release hdfsServiceVersion = hdfsConnector.getService().getServiceVersion();
    Set<DbRole> namenodes = hdfsConnector.getNameNodes();
    Map<String, NameserviceMountTableInfo> nameservices = Maps.newHashMap();

    // Namenodes are grouped by nameservice so each nameservice yields one set of entries, however
    // many namenodes report it.
    for (DbRole nn : namenodes) {
      Map<String, String> nnConfigs = nn.getConfigsMap();
      try {
        String nameservice = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE
            .extractFromStringMap(nnConfigs, hdfsServiceVersion);

        // for HA namenodes which will return two entries, test for pre existing
        // service entry and handle accordingly
        if (nameservices.containsKey(nameservice)) {
          // this second entry is HA, set uri entry to HA URI
          nameservices.get(nameservice).ha = true;
        } else {
          // The first namenode seen for a nameservice supplies the host, port and mount points; a
          // later namenode for the same nameservice only marks it HA.
          nameservices.put(nameservice,
              new NameserviceMountTableInfo(
                  nameservice,
                  HdfsParams.NAMESERVICE_MOUNTPOINTS.extractFromStringMap(nnConfigs, hdfsServiceVersion),
                  nn.getHost().getName(),
                  HdfsParams.NAMENODE_HDFS_PORT.extractFromStringMap(nnConfigs, hdfsServiceVersion)
              )
          );
        }
      } catch (ParamParseException e) {
        // Any param that fails to parse on any namenode aborts the whole evaluation rather than
        // emitting a partial mount table.
        throw new ConfigGenException("Unable to generate federation mountpoint "
            + "configs",
            e);
      }
    }

    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    String clusterID = dfsConnector.getFederatedClusterID();
    // Entry order follows HashMap iteration, so it is not stable across nameservices.
    for (NameserviceMountTableInfo nsInfo : nameservices.values()) {
      // write the root of the namespace
      evaluatedConfigs.add(
          new EvaluatedConfig(String.format(ROOT_MOUNTTABLE_ENTRY_FORMAT, clusterID, nsInfo.nameservice),
              nsInfo.getMountpointURI("/")));

      // write the individual mount-points
      for ( String mountPoint : nsInfo.mountPoints ) {
        evaluatedConfigs.add(
            new EvaluatedConfig(
                String.format(MOUNTTABLE_ENTRY_FORMAT, clusterID, mountPoint),
                nsInfo.getMountpointURI(mountPoint))
        );
      }
    }

    return evaluatedConfigs;
  }

  public static String getMounttableKeyPrefix(ServiceDataProvider sdp, DbService service) throws
      ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

    DfsConnector dfsConnector = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
        sdp.getServiceHandlerRegistry(), service, DfsConnector.TYPE);

    String clusterID = dfsConnector.getFederatedClusterID();
    // An empty nameservice leaves the key ending in "/nameservices/", the common prefix of every
    // root entry written by evaluateConfig.
    return String.format(ROOT_MOUNTTABLE_ENTRY_FORMAT, clusterID, "");
  }
}
