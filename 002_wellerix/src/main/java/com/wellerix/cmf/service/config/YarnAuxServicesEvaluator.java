package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.YarnAuxServiceConnector;
import com.wellerix.cmf.service.YarnAuxServiceExtension;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Evaluates the NodeManager auxiliary services (yarn.nodemanager.aux-services, with each
 * service's class, classpath and settings) from the extensions that YARN and the services that
 * depend on it deliver. An id may be delivered twice only with the same definition, and no two
 * services may set the same key.
 */
public class YarnAuxServicesEvaluator extends AbstractGenericConfigEvaluator {

  public static final String AUX_SERVICES = "yarn.nodemanager.aux-services";

  public YarnAuxServicesEvaluator() {
    super(null, null);
  }

  /** The aux service connectors of the service and of the services that depend on it. */
  @VisibleForTesting
  List<YarnAuxServiceConnector> getConnectors(ServiceHandlerRegistry shr, ConfigHelper ch,
      DbService service) {
    List<YarnAuxServiceConnector> connectors = Lists.newArrayList();
    for (DbService s : ch.getDependentServices(CmfEntityManager.currentCmfEntityManager(),
        service, false, false, true)) {
      if (shr.supportsServiceConnector(YarnAuxServiceConnector.CONNECTOR_TYPE, s)) {
        connectors.add(shr.createServiceConnector(YarnAuxServiceConnector.CONNECTOR_TYPE, s));
      }
    }
    return connectors;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    SortedMap<String, YarnAuxServiceExtension> byId = Maps.newTreeMap();
    for (YarnAuxServiceConnector connector : getConnectors(
        context.getSdp().getServiceHandlerRegistry(), context.getSdp().getConfigHelper(),
        context.getService())) {
      for (YarnAuxServiceExtension ext : connector.getExtensions()) {
        YarnAuxServiceExtension existing = byId.get(ext.getAuxServiceId());
        if (existing != null && !existing.equals(ext)) {
          throw new ConfigGenException(String.format(
              "Conflicting definitions of the YARN auxiliary service %s",
              ext.getAuxServiceId()));
        }
        byId.put(ext.getAuxServiceId(), ext);
      }
    }
    if (byId.isEmpty()) {
      return ImmutableList.of();
    }

    // Settings of all aux services end up in one file, so a key may be set by one service only.
    Map<String, String> keyOwners = Maps.newHashMap();
    List<EvaluatedConfig> result = Lists.newArrayList();
    result.add(new EvaluatedConfig(AUX_SERVICES, Joiner.on(',').join(byId.keySet())));
    for (YarnAuxServiceExtension ext : byId.values()) {
      String prefix = AUX_SERVICES + "." + ext.getAuxServiceId();
      result.add(new EvaluatedConfig(prefix + ".class", ext.getClassName()));
      if (ext.getClasspath() != null) {
        result.add(new EvaluatedConfig(prefix + ".classpath", ext.getClasspath()));
      }
      for (Map.Entry<String, String> e : ext.getConfigs().entrySet()) {
        String owner = keyOwners.put(e.getKey(), ext.getAuxServiceId());
        if (owner != null) {
          throw new ConfigGenException(String.format(
              "YARN auxiliary services %s and %s both set %s", owner, ext.getAuxServiceId(),
              e.getKey()));
        }
        result.add(new EvaluatedConfig(e.getKey(), e.getValue()));
      }
    }
    return result;
  }
}
