/*
 * Builds the fully qualified hbase root directory by prefixing the configured root path with an
 * HDFS authority. The HDFS service comes from the current service or its dependency, and the path
 * comes from the HBASE service configs. The authority depends on the HDFS layout: federation picks
 * the nameservice that holds the path, HA uses the one nameservice name, and otherwise it is a
 * NameNode's host and port. The result is a single config under the given property name.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

/**
 * Evaluator used to specify hbase.rootdir.
 */
public class HBaseRootDirEvaluator extends AbstractConfigEvaluator implements ConfigEvaluator {

  public HBaseRootDirEvaluator() {
    super(null, HbaseParams.HDFS_ROOTDIR.getPropertyNameMap());
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

    DbService hdfs =
        ConfigEvaluatorHelpers.getCurrentOrDependencyServiceIfPresent(sdp.getConfigHelper(),
            service, "HDFS").orNull();

    if (hdfs == null) {
      throw new ConfigGenException("No dependency HDFS found");
    }

    // The cast assumes the handler registered for an HDFS service is an HdfsServiceHandler.
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler) sdp.getServiceHandler(hdfs);

    DbService hbase =
        ConfigEvaluatorHelpers.getCurrentOrDependencyService(sdp.getConfigHelper(),
            service, "HBASE");

    String hbaseRootDir = null;
    // ParamParseException is rewrapped, so callers see only ConfigGenException.
    try {
      hbaseRootDir = HbaseParams.HDFS_ROOTDIR.extractFromStringMap(
          hbase.getServiceConfigsMap(), hbase.getServiceVersion());
    } catch (ParamParseException e) {
      throw new ConfigGenException(e.getMessage(), e);
    }
    if (null == hbaseRootDir) {
      throw new ConfigGenException("No HBase HDFS Root Dir found");
    }

    // check if hdfs is in federated mode
    String hdfsPrefix = null;
    if (hdfsSH.isFederation(hdfs)) {
      // use the nameservice that contains the root dir
      NameserviceInfo nsi = hdfsSH.getNameserviceForDirectory(hdfs, hbaseRootDir);
      if (nsi == null) {
        throw new ConfigGenException("No nameservice contains the mount-point " + hbaseRootDir);
      }
      // An HA nameservice is addressed by its logical name, and a non-HA one by the host and port
      // of the role returned by getAnn.
      hdfsPrefix =
          nsi.isHAEnabled() ? nsi.getName() : getNamenodeHostPort(nsi.getAnn(), sdp);
    } else if (hdfsSH.isHA(hdfs)) {
      // for HA mode we use the only NameserviceInfo
      hdfsPrefix =
          Iterables.getOnlyElement(hdfsSH.getNameserviceInfos(hdfs)).getName();
    } else {
      // prefer a running namenode
      DbRole nn = null;
      // The first NameNode is kept as a fallback and replaced by each later one whose configured
      // status is RUNNING, so the last running one after the first wins. With none of the later
      // ones running, the first stays even if it is stopped.
      for (DbRole i : hdfsSH.getNameNodes(hdfs)) {
        if (nn == null) {
          nn = i;
        } else if (i.getConfiguredStatusEnum() != RoleState.RUNNING) {
          continue;
        } else {
          nn = i;
        }
      }
      Preconditions.checkState(nn != null, "Could not find a NameNode!");

      hdfsPrefix = getNamenodeHostPort(nn, sdp);
    }

    return ImmutableList.of(new EvaluatedConfig(propertyName,
        String.format("hdfs://%s%s", hdfsPrefix, hbaseRootDir)));
  }

  private String getNamenodeHostPort(DbRole nn, ServiceDataProvider sdp) {
    // Builds host:port for one role from its NameNode port config; the separator only matters when
    // there are several roles.
    return ConfigEvaluatorHelpers.getHostPortForRoles(ImmutableList.of(nn),
        HdfsParams.NAMENODE_HDFS_PORT, sdp, ",", false);
  }
}
