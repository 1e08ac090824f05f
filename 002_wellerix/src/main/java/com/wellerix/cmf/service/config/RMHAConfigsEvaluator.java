package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Evaluates the configs of ResourceManager high availability: the id of the evaluated
 * ResourceManager (yarn.resourcemanager.ha.id), the addresses of every ResourceManager, suffixed
 * with its id ("rm" and the RM id parameter), and the list of ids. A ResourceManager that binds
 * to the wildcard address gets 0.0.0.0 in its own configuration.
 */
public class RMHAConfigsEvaluator extends AbstractConfigEvaluator implements ConfigEvaluator {

  static final String HA_ID = "yarn.resourcemanager.ha.id";
  static final String HA_RM_IDS = "yarn.resourcemanager.ha.rm-ids";
  private static final String WILDCARD = "0.0.0.0";

  /** The ports of a ResourceManager, whose addresses are given for each ResourceManager. */
  public static final List<PortNumberParamSpec> PORT_PARAMS = ImmutableList.of(
      YarnParams.RM_PORT,
      YarnParams.RM_SCHEDULER_PORT,
      YarnParams.RM_RESOURCE_TRACKER_PORT,
      YarnParams.RM_ADMIN_PORT,
      YarnParams.RM_WEBAPP_HTTP_PORT,
      YarnParams.RM_WEBAPP_HTTPS_PORT);

  public RMHAConfigsEvaluator() {
    super(null, null);
  }

  private static String haId(DbRole rm) throws ParamParseException {
    return "rm" + YarnParams.RM_ID.extract(rm);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    String rmType = YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();
    Release release = service.getServiceVersion();
    List<EvaluatedConfig> result = Lists.newArrayList();
    try {
      boolean evaluatingRm = role != null && rmType.equals(role.getRoleType());
      if (evaluatingRm) {
        result.add(new EvaluatedConfig(HA_ID, haId(role)));
      }
      boolean wildcard = evaluatingRm
          && Boolean.TRUE.equals(YarnParams.RM_BIND_WILDCARD.extract(configs));

      SortedMap<String, DbRole> rms = Maps.newTreeMap();
      for (DbRole rm : service.getRolesWithType(rmType)) {
        rms.put(haId(rm), rm);
      }
      for (Map.Entry<String, DbRole> e : rms.entrySet()) {
        DbRole rm = e.getValue();
        String host = wildcard && rm.equals(role) ? WILDCARD : rm.getHost().getName();
        for (PortNumberParamSpec ps : PORT_PARAMS) {
          result.add(new EvaluatedConfig(ps.getPropertyName(release) + "." + e.getKey(),
              host + ":" + ps.extract(rm)));
        }
      }
      result.add(new EvaluatedConfig(HA_RM_IDS, Joiner.on(',').join(rms.keySet())));
    } catch (ParamParseException e) {
      throw new ConfigGenException(e);
    }
    return result;
  }
}
