/*
 * Fills a component version into the values evaluated for a param spec. The parent evaluates the
 * spec first. The version is then read from the saved-version spec paired with that param spec.
 * When that saved value is blank, the version comes from the heartbeat of the first healthy,
 * commissioned host in the scope's cluster. Each evaluated value is then passed through a string
 * interpolator whose map holds a single "version" entry.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.csd.components.TezCustomizer;
import com.wellerix.csd.StringInterpolator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Substitutes the installed component version into the evaluated value. The
 * version is read from a saved param spec, or, when none is saved, from the
 * heartbeat of a healthy, commissioned host in the cluster.
 */
public class ComponentVersionEvaluator extends ParamSpecEvaluator<String> {

  private StringParamSpec saveLocation;

/**
 * Only one param spec has a paired saved-version spec here, so the constructor's null check throws
 * for any other spec.
 */
private static Map<ParamSpec, StringParamSpec> MAP_CONFIG_TO_SAVED_VERSION = ImmutableMap.of(TezCustomizer.TEZ_LIB_URI, TezCustomizer.TEZ_VERSION_UPLOADED);


  public ComponentVersionEvaluator(ParamSpec<String> paramSpec) {
    super(paramSpec);
    this.saveLocation = MAP_CONFIG_TO_SAVED_VERSION.get(paramSpec);
    Preconditions.checkNotNull(saveLocation);
  }

  /**
   * Scans every component entry and keeps the last one whose name matches, so duplicates resolve
   * to the final entry. A plus sign becomes a hyphen, as in "1.2+3" to "1.2-3". Returns null when
   * the host status is absent or no name matches.
   */
  public static String getVersion(DbHost host, String componentName){
    String version = null;
    HostStatus hostStatus = host.getHeartbeat().getHostStatus();
    if (hostStatus != null) {
      List<ComponentInfo> componentInfos = hostStatus.getComponentInfo();
      for (ComponentInfo componentInfo : componentInfos) {
        if (componentInfo.getName().equals(componentName)) {
          version = componentInfo.getComponentVersion().replace('+','-');
        }
      }
    }
    return version;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> result = super.evaluateConfig(context, propertyName);

    StringInterpolator interpolator = new StringInterpolator();
    DbService service = context.getService();

    // DbCluster from the scope
    DbCluster cluster = context.getClusterFromScope();

    //Try to get version from custom paramspec
    String version = ConfigEvaluatorHelpers.getParamSpecValue(context, saveLocation);

    // Host lookup runs only when the saved spec gives nothing. If no host is both healthy and
    // commissioned, evaluation fails here instead of continuing.
    if (StringUtils.isBlank(version)) {
      HostHandler hh = context.getSdp().getServiceHandlerRegistry().getHostHandler();
      DbHost host = cluster.getHosts().stream()
          .filter(h -> hh.isHostHealthy(h)
              && h.isCommissioned()).findFirst().orElse(null);
      if (host != null){
        // The component name searched for is the service type in lower case.
        version = getVersion(host, service.getServiceType().toLowerCase());
      } else {
        throw new ConfigGenException("Unable to find healthy host.");
      }
    }

    // A host can be found yet lack a matching component entry, which leaves the version null.
    if (version == null) {
      throw new ConfigGenException("Unable to determine component version.");
    }
    Map versionMap =  ImmutableMap.of("version",version);
    return result.stream().map(c -> c.newValue(
        interpolator.interpolate(c.getValue(), versionMap))).collect(Collectors.toList());
  }
}
