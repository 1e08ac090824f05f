package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler.MonitoredDirectory;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * The entries of cloudera-monitor.properties that every role gets: the directories of the role
 * that the monitor watches, as a JSON list of objects with the path and the type (the template
 * name of the parameter that names the directory), in the order the role handler gives them. A
 * role with no monitored directories gets no entry.
 */
public class BaseMonitorConfigsEvaluator extends AbstractConfigEvaluator {

  static final String MONITORED_DIRECTORIES = "monitored_directories_with_types";

  public BaseMonitorConfigsEvaluator() {
    super(null, null);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    List<MonitoredDirectory> dirs = rh.getMonitoredDirectories(role, configs);
    if (dirs == null || dirs.isEmpty()) {
      return ImmutableList.of();
    }
    return ImmutableList.of(
        new EvaluatedConfig(MONITORED_DIRECTORIES, JsonUtil2.valueAsString(dirs)));
  }
}
