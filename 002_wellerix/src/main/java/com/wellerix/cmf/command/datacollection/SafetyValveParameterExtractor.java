/*
 * Looks up a per-service setting by key, trying the service handler's environment safety valve
 * first, then a site XML safety valve for HDFS or HIVE services, and finally the caller's default.
 * The constructor resolves the handler from the context's registry once and keeps its environment
 * safety valve spec. Each typed extract call re-reads both maps and turns the raw string into its
 * type with its own parse function.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SafetyValveParameterExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(SafetyValveParameterExtractor.class);

  private final EnvironmentParamSpec safetyValve;
  private final DbService service;

  /**
   * Throws NullPointerException for each missing link from ctx to the handler registry, and for a
   * service with no registered handler, so the lookup methods can rely on both fields being set.
   */
  SafetyValveParameterExtractor(CmdWorkCtx ctx, DbService service) {
    Preconditions.checkNotNull(ctx, "ctx has to be filled");
    Preconditions.checkNotNull(ctx.getServiceDataProvider(), "ctx.serviceDataProvider has to be filled");
    Preconditions.checkNotNull(ctx.getServiceDataProvider().getServiceHandlerRegistry(),
        "ctx.serviceDataProvider.serviceHandlerRegistry has to be filled");
    Preconditions.checkNotNull(service, "service has to be filled");

    ServiceHandler serviceHandler = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);
    Preconditions.checkNotNull(serviceHandler, "serviceHandler has to be filled");

    this.safetyValve = serviceHandler.getEnvironmentSafetyValveForService();
    this.service = service;
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any letter case, so a stored "yes" yields
   * false, not the default.
   */
  boolean extract(String key, boolean defaultValue) {
    return (boolean) extractValueOrDefault(
        key,
        defaultValue,
        Boolean::parseBoolean
    );
  }

  String extract(String key, String defaultValue) {
    return extractValueOrDefault(
        key,
        defaultValue,
        (v) -> v
    );
  }

  /**
   * A stored value that is not a decimal integer, such as "abc", makes Integer.parseInt throw
   * NumberFormatException out of this method.
   */
  int extract(String key, int defaultValue) {
    return (int) extractValueOrDefault(
        key,
        defaultValue,
        Integer::parseInt
    );
  }

  /**
   * An environment entry wins even when the site XML map also holds the key, and the default is
   * returned only when neither map has it. For example, with no environment entry and
   * hdfs-site.xml holding the key as "5", extract(key, 1) returns 5.
   */
  private <T> T extractValueOrDefault(String key, T defaultValue, Function<String, T> parseFunction) {
    Map<String, String> environmentSafetyValve = getEnvironmentSafetyValve();
    if (environmentSafetyValve != null && environmentSafetyValve.containsKey(key)) {
      T parsedEnvironmentSafetyValveValue = parseFunction.apply(environmentSafetyValve.get(key));
      LOG.trace("Returning parsed environment safety valve value: " + parsedEnvironmentSafetyValveValue);
      return parsedEnvironmentSafetyValveValue;
    } else {
      Map<String, String> siteXmlSafetyValve = getSiteXmlSafetyValve();
      if (siteXmlSafetyValve.containsKey(key)) {
        T parsedSiteXmlSafetyValveValue = parseFunction.apply(siteXmlSafetyValve.get(key));
        LOG.trace("Returning parsed site xml safety valve value: " + parsedSiteXmlSafetyValveValue);
        return parsedSiteXmlSafetyValveValue;
      } else {
        LOG.trace("Returning default value: " + defaultValue);
        return defaultValue;
      }
    }
  }

  /**
   * A ParamParseException is turned into an empty map, so a malformed environment safety valve
   * falls through to the site XML lookup.
   */
  private Map<String, String> getEnvironmentSafetyValve() {
    try {
      return safetyValve.extract(service);
    } catch (ParamParseException e) {
      return Collections.emptyMap();
    }
  }

  /**
   * Other service types, and HDFS or HIVE services without the matching site file entry, get an
   * empty map, which leads the caller to its default.
   */
  private Map<String, String> getSiteXmlSafetyValve() {
    if (service.getServiceType().equals("HDFS")) {
      Map<String, Map<String, String>> hdfsBdrSafetyValve = ReplicationUtils.getHdfsBdrConfigs(service);
      if (hdfsBdrSafetyValve.containsKey("hdfs-site.xml")) {
        return hdfsBdrSafetyValve.get("hdfs-site.xml");
      }
    }
    if (service.getServiceType().equals("HIVE")) {
      Map<String, Map<String, String>> hiveBdrSafetyValve = ReplicationUtils.getHiveBdrConfigs(service);
      if (hiveBdrSafetyValve.containsKey("hive-site.xml")) {
        return hiveBdrSafetyValve.get("hive-site.xml");
      }
    }
    return Collections.emptyMap();
  }
}
