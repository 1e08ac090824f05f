/*
 * Maps the web interface name chosen in the role's configs to that interface's URL and emits it
 * under the version-selected property name. The candidate interfaces come from the param spec for
 * this service. The first one whose name matches exactly wins.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsWebInterface;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.RangeMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HDFSWebInterfaceUrlEvaluator
  extends AbstractConfigEvaluator {
  private final HdfsWebInterfaceRoleParamSpec ps;

  HDFSWebInterfaceUrlEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
                               RangeMap<Release, String> versionToPropertyName,
                               HdfsWebInterfaceRoleParamSpec ps) {
    super(roleTypesToEmitFor, versionToPropertyName);
    this.ps = ps;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
                                              DbService service, DbRole role, RoleHandler rh,
                                              Map<String, Object> configs, String propertyName)
      throws ConfigGenException {

    // An unset selection yields no config at all rather than an empty value.
    String webhdfsName = ps.extract(configs);
    if (webhdfsName == null) {
      return Collections.emptyList();
    }

    for (DfsWebInterface dwi : ps.getWebInterfaces(
      sdp.getServiceHandlerRegistry(),
      CmfEntityManager.currentCmfEntityManager(), service)) {
      if (dwi.getName().equals(webhdfsName)) {
        return ImmutableList.of(new EvaluatedConfig(propertyName, dwi.getUrl()));
      }
    }

    // No interface with the selected name, including an empty candidate list, also yields nothing.
    return Collections.emptyList();
  }
}
