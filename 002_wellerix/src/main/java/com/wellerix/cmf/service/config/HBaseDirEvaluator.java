/*
 * Produces the HBase directory property for a service, resolved from the HBase service's own
 * configs. The value is written as-is when it is an absolute URI. Otherwise it is prefixed with
 * the directory location reported by the HDFS connector. A missing value is an error only when the
 * parameter is required for that HBase version.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the HBase directory on HDFS. Absolute URIs are used as they are;
 * plain paths are prefixed with the directory location of the HDFS connector.
 */
public class HBaseDirEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  private static final Logger LOG =
      LoggerFactory.getLogger(HBaseDirEvaluator.class);

  final URIParamSpec param;
  // Description of the directory, used in error messages
  final String desc;

  /**
   * Defaults to the HBase root dir parameter, with "Root Dir" used in error messages.
   */
  public HBaseDirEvaluator() {
    this(HbaseParams.HDFS_ROOTDIR,"Root Dir");
  }

  public HBaseDirEvaluator(URIParamSpec param,String desc) {
    super(null, param.getPropertyNameMap());
    this.param=param;
    this.desc=desc;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    final DfsConnector dfsConnector =
        ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
            sdp.getServiceHandlerRegistry(),
            service,
            DfsConnector.TYPE);
    if (dfsConnector == null) {
      throw new ConfigGenException("No DfsConnector found");
    }
    // The HBase service may be the current one or a dependency, and the directory value is read
    // from its configs, not from the passed-in map.
    final DbService hbase =
        ConfigEvaluatorHelpers
            .getCurrentOrDependencyService(sdp.getConfigHelper(), service, "HBASE");
    final String hbaseDir;
    try {
      hbaseDir = param.extractFromStringMap(hbase.getServiceConfigsMap(), hbase.getServiceVersion());
    } catch (ParamParseException e) {
      throw new ConfigGenException(e.getMessage(), e);
    }
    // An unset optional parameter emits nothing.
    if (null == hbaseDir) {
      if (param.isRequired(hbase.getServiceVersion())) {
        throw new ConfigGenException(
            String.format("No HBase HDFS %s found",desc));
      }
      return ImmutableList.of();
    }
    if (isURI(hbaseDir)) {
      return ImmutableList.of(new EvaluatedConfig(propertyName, hbaseDir));
    }
    // Example: for "/hbase", if the connector returns prefix P, the result is P followed by
    // "/hbase", joined with no separator added.
    final String hdfsPrefix = dfsConnector.getDirectoryLocation(hbaseDir);
    return ImmutableList.of( new EvaluatedConfig(propertyName,
        String.format("%s%s", hdfsPrefix, hbaseDir)));
  }

  // Returns true if the path is an absolute URI.
  boolean isURI(String path) {
    try {
      URI maybeUri = new URI(path);
      return maybeUri.isAbsolute();
    } catch (URISyntaxException e) {
      LOG.debug("Failed to parse hbase.rootdir as a URI, assuming it is a path", e);
      return false;
    }
  }
}
