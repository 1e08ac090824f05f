package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Evaluates the configs of JobTracker high availability in mapred-site.xml: the logical name as
 * the JobTracker address, the ids of the JobTrackers under that name, the RPC, HA RPC, HTTP and
 * HTTP redirect address of each JobTracker (suffixed with the logical name and its id), the
 * client failover proxy, and, for a JobTracker or its failover controller, the id of that
 * JobTracker. A JobTracker that binds to the wildcard address gets 0.0.0.0 for its own RPC and
 * HTTP addresses.
 */
public class JTHAConfigsEvaluator extends AbstractConfigEvaluator {

  static final String JOBTRACKERS = "mapred.jobtrackers.";
  static final String RPC_ADDRESS = "mapred.jobtracker.rpc-address.";
  static final String HA_RPC_ADDRESS = "mapred.ha.jobtracker.rpc-address.";
  static final String HTTP_REDIRECT_ADDRESS = "mapred.ha.jobtracker.http-redirect-address.";
  static final String FAILOVER_PROXY_PROVIDER = "mapred.client.failover.proxy.provider.";
  static final String FAILOVER_PROXY_PROVIDER_CLASS =
      "org.apache.hadoop.mapred.ConfiguredFailoverProxyProvider";
  static final String HA_ID = "mapred.ha.jobtracker.id";
  private static final String WILDCARD = "0.0.0.0";

  public JTHAConfigsEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor) {
    super(roleTypesToEmitFor, null);
  }

  private static String haId(DbRole jt) throws ParamParseException {
    return "jobtracker" + MapReduceParams.JOB_TRACKER_ID.extract(jt);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    MapReduceServiceHandler sh = (MapReduceServiceHandler) rh.getServiceHandler();
    Release release = service.getServiceVersion();
    String logicalName = sh.getLogicalJTName(service);
    String jtType = MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
    boolean evaluatingJt = role != null && jtType.equals(role.getRoleType());
    boolean evaluatingFc = role != null
        && MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name().equals(role.getRoleType());
    boolean wildcard = evaluatingJt
        && Boolean.TRUE.equals(MapReduceParams.JOB_TRACKER_BIND_WILDCARD.extract(configs));
    List<EvaluatedConfig> result = Lists.newArrayList();
    try {
      SortedMap<String, DbRole> jts = Maps.newTreeMap();
      for (DbRole jt : sh.getJobTrackers(service)) {
        jts.put(haId(jt), jt);
      }
      result.add(new EvaluatedConfig(MapReduceParams.MR_JT_PROPERTY_NAMES.get(release),
          logicalName));
      result.add(new EvaluatedConfig(JOBTRACKERS + logicalName,
          Joiner.on(',').join(jts.keySet())));
      for (Map.Entry<String, DbRole> e : jts.entrySet()) {
        DbRole jt = e.getValue();
        String suffix = logicalName + "." + e.getKey();
        String host = jt.getHost().getName();
        String bindHost = wildcard && jt.equals(role) ? WILDCARD : host;
        Long httpPort = MapReduceParams.MAPRED_JOB_TRACKER_HTTP_PORT.extract(jt);
        result.add(new EvaluatedConfig(RPC_ADDRESS + suffix,
            bindHost + ":" + MapReduceParams.JOB_TRACKER_PORT.extract(jt)));
        result.add(new EvaluatedConfig(MapReduceParams.JT_HTTP_ADDR_PROPERTY_NAMES + "." + suffix,
            bindHost + ":" + httpPort));
        result.add(new EvaluatedConfig(HA_RPC_ADDRESS + suffix,
            host + ":" + MapReduceParams.HA_JOB_TRACKER_PORT.extract(jt)));
        result.add(new EvaluatedConfig(HTTP_REDIRECT_ADDRESS + suffix,
            host + ":" + httpPort));
        // A failover controller runs beside its JobTracker and acts for it.
        if (jt.equals(role) || (evaluatingFc && jt.getHost().equals(role.getHost()))) {
          result.add(new EvaluatedConfig(HA_ID, e.getKey()));
        }
      }
      result.add(new EvaluatedConfig(FAILOVER_PROXY_PROVIDER + logicalName,
          FAILOVER_PROXY_PROVIDER_CLASS));
    } catch (ParamParseException e) {
      throw new ConfigGenException(e);
    }
    return result;
  }
}
