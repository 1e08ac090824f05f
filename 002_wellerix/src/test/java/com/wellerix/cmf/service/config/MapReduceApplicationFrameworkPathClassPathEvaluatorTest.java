/*
 * Tests that MapReduceApplicationFrameworkPathClassPathEvaluator, run with the YARN gateway role
 * handler, emits one config whose value is the param's default with its {version} placeholder
 * filled in. setupContext builds a one-host cluster at the UPLOAD_MR2_JARS_SINCE release with a
 * YARN service and a ResourceManager role. It stubs a host handler to report that host as GOOD and
 * seeds the config map with the param's default. getEvaluatedConfigs feeds that context to the
 * evaluator, and getExpectedResult derives the string the output must equal.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class MapReduceApplicationFrameworkPathClassPathEvaluatorTest extends
  MockBaseTest {

  /**
   * This release is used both for the cluster and for reading default values, so the seeded config
   * map and the expected string start from the same default.
   */
  private static final Release SERVICE_VERSION =
      YarnServiceHandler.UPLOAD_MR2_JARS_SINCE;
  private static final Long YARN_ID = 1L;
  private static final Long RM_ID = 2L;

  private static final String YARN_ST = "YARN";
  private static final String RESOURCEMANAGER =
      YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();

  private ConfigEvaluationContext setupContext(ParamSpec<?> ps) {
    DbCluster cluster =
        createCluster(1L, "cluster", SERVICE_VERSION);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    startHost(h1);
    DbService yarn = createService(YARN_ID, "yarn1", YARN_ST, cluster);
    createRole(RM_ID, RESOURCEMANAGER, h1, yarn);
    // The handler comes from the registry for the yarn service, and only its gateway role handler
    // is used.
    YarnServiceHandler sh =
        (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(yarn);
    RoleHandler rh =
        sh.getRoleHandler(YarnServiceHandler.RoleNames.GATEWAY.name());
    HostHandler hh = Mockito.mock(HostHandler.class);

    Map<String, Object> props = Maps.newHashMap();
    // The only config entry is the param under test, at its default for SERVICE_VERSION.
    props.put(ps.getTemplateName(), ps.getDefaultValue(SERVICE_VERSION));

    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    Mockito.when(shr.getHostHandler()).thenReturn(hh);
    // doReturn stubs the host handler mock so that health(h1) returns GOOD.
    Mockito.doReturn(Enums.ScmHealth.GOOD).when(hh).health(h1);
    // The role argument is null. Only the service, the gateway role handler and the props map go
    // into the context.
    return ConfigEvaluationContext.of(sdp, yarn, null, rh, props);
  }

  @Test
  public void testMrAppClassPath() throws Exception {
    ConfigEvaluationContext context =
      setupContext(MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH);
    ConfigEvaluator evaluator =
        new MapReduceApplicationFrameworkPathClassPathEvaluator(
            MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH);
    String expectedResult =
      getExpectedResult(MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH);
    List<EvaluatedConfig> evaluatedConfigs =
        getEvaluatedConfigs(context, evaluator);
    // Exactly one evaluated config is expected, and its value must match the default with the
    // version substituted.
    Assert.assertEquals(1, evaluatedConfigs.size());
    Assert.assertEquals(expectedResult, evaluatedConfigs.get(0).getValue());
  }

  private <T> String getExpectedResult(ParamSpec<T> ps) {
    T paramSpecValue = ps.getDefaultValue(SERVICE_VERSION);
    // Worked example: "2.6.0+cdh5.5.0+175" becomes "2.6.0-cdh5.5.0-175", and that string then
    // replaces every {version} in the rendered default.
    String expectedResult =
        ps.toConfigFileString(paramSpecValue).replace("{version}",
          "2.6.0+cdh5.5.0+175".replace("+", "-"));
    return expectedResult;
  }

  @Test
  public void testMrAppFrameworkPath() throws Exception {
    ConfigEvaluationContext context =
      setupContext(MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH);
    ConfigEvaluator evaluator =
        new MapReduceApplicationFrameworkPathClassPathEvaluator(
            MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH);
    String expectedResult =
      getExpectedResult(MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH);
    List<EvaluatedConfig> evaluatedConfigs = getEvaluatedConfigs(context, evaluator);
    Assert.assertEquals(1, evaluatedConfigs.size());
    Assert.assertEquals(expectedResult, evaluatedConfigs.get(0).getValue());
  }

  private List<EvaluatedConfig> getEvaluatedConfigs(
      ConfigEvaluationContext context, ConfigEvaluator evaluator)
      throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = null;
    DbService yarn = context.getService();
    context.getRole();
    RoleHandler rh = context.getRh();
    // Evaluates with a null role, using the service, role handler and config map carried by the
    // context.
    evaluatedConfigs =
        evaluator.evaluateConfig(sdp, yarn, null, rh, context.getConfigs());
    return evaluatedConfigs;
  }

}
