package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * An evaluator that can take a listener to add to event listeners based off
 * JMS and SLA configurations.
 * This is because event listeners need to be merged with required
 * listeners if one of the features is enables but don't actually need
 * to change if not
 *
 */
public class OozieEventListenerEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  /**
   * Extends the user's event listener list rather than replacing it, so listeners configured by
   * the user always remain.
   */
  private static final StringListParamSpec PS =
      OozieParams.OOZIE_EVENT_LISTENERS;

  /**
   * Constructs a new evaluator instance that evaluates the Oozie event
   * listeners param spec to its property names.
   */
  protected OozieEventListenerEvaluator() {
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
    // This is a mutable copy, so appending never alters the extracted config value.
    List<String> value = Lists.newArrayList(PS.extract(configs));

    // If JMS and SLA are both on, JMSSLAEventListener is listed in both branches; putIfAbsent
    // keeps it to one entry. Existing order is kept and new entries go at the end.
    if (OozieParams.OOZIE_USE_JMS.extract(configs)) {
      putIfAbsent(value, "org.apache.oozie.jms.JMSJobEventListener");
      putIfAbsent(value, "org.apache.oozie.jms.JMSSLAEventListener");
    }

    if (OozieParams.OOZIE_USE_SLA.extract(configs)) {
      putIfAbsent(value, "org.apache.oozie.sla.listener.SLAJobEventListener");
      putIfAbsent(value, "org.apache.oozie.jms.JMSSLAEventListener");
      putIfAbsent(value, "org.apache.oozie.sla.listener.SLAEmailEventListener");
    }

    return ImmutableList.of(new EvaluatedConfig(propertyName,
        PS.toConfigFileString(value)));
  }

  /**
   * A linear contains check is used, which is fine for the short lists here. It keeps each
   * listener unique.
   */
  private void putIfAbsent(List<String> existing, String value) {
    if (!existing.contains(value)) {
      existing.add(value);
    }
  }
}
