/*
 * Checks the comma-joined event-listener value that OozieEventListenerEvaluator produces from a
 * mocked Oozie service and a config map keyed by parameter template names. The other
 * evaluateConfig arguments are passed as null, so these cases depend only on the service version
 * and the map.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class OozieEventListenerEvaluatorTest {
  private static final OozieEventListenerEvaluator EVAL = 
      new OozieEventListenerEvaluator();

  private DbService oozie;
  private Map<String, Object> configs;

  /**
   * Each test starts with one user listener, "foobar", and with JMS and SLA turned off; a test
   * then switches one flag on.
   */
  @Before public void setup() {
    oozie = Mockito.mock(DbService.class);
    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_1_0);
    
    configs = Maps.newHashMap();
    configs.put(OozieParams.OOZIE_EVENT_LISTENERS.getTemplateName(), ImmutableList.of("foobar"));
    configs.put(OozieParams.OOZIE_USE_JMS.getTemplateName(), false);
    configs.put(OozieParams.OOZIE_USE_SLA.getTemplateName(), false);
  }
  
  /**
   * getOnlyElement fails unless exactly one config is returned; with both flags off, the value is
   * just the user list.
   */
  @Test public void testSimple() 
  throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    Assert.assertEquals(
      "foobar",
      Iterables.getOnlyElement(EVAL.evaluateConfig(null, oozie, null, null, configs, "fooproperty")).getValue());
  }
  
  @Test public void testWithJMS() 
  throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Turning JMS on appends two JMS listeners after the user listener.
    configs.put(OozieParams.OOZIE_USE_JMS.getTemplateName(), true);
    Assert.assertEquals(
      "foobar,org.apache.oozie.jms.JMSJobEventListener,org.apache.oozie.jms.JMSSLAEventListener",
      Iterables.getOnlyElement(EVAL.evaluateConfig(null, oozie, null, null, configs, "fooproperty")).getValue());
  }
  
  @Test public void testWithSLA() 
  throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Turning SLA on appends three listeners, including the JMS SLA listener, after the user
    // listener.
    configs.put(OozieParams.OOZIE_USE_SLA.getTemplateName(), true);
    Assert.assertEquals(
      "foobar,org.apache.oozie.sla.listener.SLAJobEventListener,org.apache.oozie.jms.JMSSLAEventListener,org.apache.oozie.sla.listener.SLAEmailEventListener",
      Iterables.getOnlyElement(EVAL.evaluateConfig(null, oozie, null, null, configs, "fooproperty")).getValue());
  }
}
