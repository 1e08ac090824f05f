/*
 * Builds the Oozie plugins list by starting from the configured entries and appending the service
 * classes that enabled features need, with each group gated by a service version range. Configured
 * entries keep their order, and additions follow in the order the checks run. putIfAbsent skips
 * repeats, so EventHandlerService is added once even when JMS and SLA are both on. The final list
 * is rendered through the param spec's config-file string form.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class OoziePluginsEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  private static final StringListParamSpec PS = OozieParams.OOZIE_PLUGINS;

  public OoziePluginsEvaluator() {
    super(PS.getRoleTypesToEmitFor(), PS.getPropertyNameMap());
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
    DbService service,
    DbRole role,
    RoleHandler rh,
    Map<String, Object> configs,
    String propertyName)
      throws ConfigGenException {

    // Lists.newArrayList copies the extracted list, so the appends below never touch the extracted
    // value.
    List<String> value = Lists.newArrayList(PS.extract(configs));

    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_1_0
        .contains(service.getServiceVersion())) {

      // A Hive dependency counts as present whenever its extracted value is non-null.
      if (OozieParams.HIVE.extract(configs) != null) {
        putIfAbsent(value, "org.apache.oozie.service.PartitionDependencyManagerService");
        putIfAbsent(value, "org.apache.oozie.service.HCatAccessorService");
      }

      if (OozieParams.OOZIE_USE_JMS.extract(configs)) {
        putIfAbsent(value, "org.apache.oozie.service.JMSAccessorService");
        putIfAbsent(value, "org.apache.oozie.service.JMSTopicService");
        putIfAbsent(value, "org.apache.oozie.service.EventHandlerService");
      }

      if (OozieParams.OOZIE_USE_SLA.extract(configs)) {
        putIfAbsent(value, "org.apache.oozie.service.EventHandlerService");
        putIfAbsent(value, "org.apache.oozie.sla.service.SLAService");
      }
    }

    // A separate, later version range gates metrics instrumentation. A version that fails the
    // first range can still pass this one only if the ranges allow it.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0
        .contains(service.getServiceVersion())) {
      if (OozieParams.OOZIE_USE_METRIC_INSTRUMENTATION.extract(configs)) {
        putIfAbsent(value, "org.apache.oozie.service.MetricsInstrumentationService");
      }
    }


    return ImmutableList.of(new EvaluatedConfig(propertyName,
        PS.toConfigFileString(value)));
  }

  /**
   * Uses exact string matching with a linear scan. Duplicates that were already in the configured
   * list are left in place.
   */
  private void putIfAbsent(List<String> existing, String value) {
    if (!existing.contains(value)) {
      existing.add(value);
    }
  }
}
