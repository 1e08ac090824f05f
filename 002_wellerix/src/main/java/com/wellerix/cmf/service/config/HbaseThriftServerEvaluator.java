/*
 * Produces Hue's hbase_clusters entry from the HBase Thrift server role chosen in the configs. It
 * reads that role's Thrift port from the role's own config map for the evaluated service's
 * version, then formats the role's host and port. When no Thrift role is set, it returns an empty
 * list and nothing is emitted.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Generates the value of property hbase_clusters in the format
 * (HBase|host:port).
 */
public class HbaseThriftServerEvaluator extends AbstractConfigEvaluator {

  protected HbaseThriftServerEvaluator() {
    // Null role types; the property is hbase_clusters for every version.
    super(null,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "hbase_clusters"));
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs,
      String propertyName) throws ConfigGenException {

    List<EvaluatedConfig> ecs = Lists.newArrayList();
    try {
      DbRole thriftServer = HueParams.HBASE_THRIFT.extract(configs);
      if (thriftServer != null) {
        // Example: host h1 with port 9090 yields "(HBase|h1:9090)".
        Long thriftPort = HbaseParams.HBASE_THRIFTSERVER_PORT.extractFromStringMap(
            thriftServer.getConfigsMap(),
            service.getServiceVersion());
        ecs.add(new EvaluatedConfig(propertyName,
            String.format("(HBase|%s:%d)", thriftServer.getHost().getName(), thriftPort)));
      }

    } catch (ParamParseException e) {
      // Port parse failures surface as an unchecked exception, not as ConfigGenException.
      throw new RuntimeException(e);
    }
    return ecs;
  }
}
