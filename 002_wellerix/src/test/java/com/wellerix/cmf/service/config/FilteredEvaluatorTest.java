/*
 * Checks that FilteredEvaluator runs its evaluators and drops every result whose property belongs
 * to one of the param specs it was given to filter. Each param spec carries its own name, and each
 * mock evaluator returns one EvaluatedConfig built from that spec's default value. Results are
 * compared as sets, so order and duplicates are ignored. Filter specs that no evaluator produces
 * (the notFound ones) must leave the output untouched.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class FilteredEvaluatorTest extends MockBaseTest {

  /**
   * The same release serves as the version of the service, of its handler, and of the lookup in
   * makeEvaluatedConfig, so expected property names match the ones the mocks return.
   */
  private static final Release SERVICE_VERSION = CdhReleases.of(4);
  private static final Map<String, Object> EMPTY_CFGS = ImmutableMap.of();
  private DbService service;
  private RoleHandler rh;
  private ConfigEvaluationContext ctx;

  @Before
  public void setupMocks() {
    service = Mockito.mock(DbService.class);
    Mockito.when(service.getServiceType()).thenReturn("HDFS");
    Mockito.when(service.getServiceVersion()).thenReturn(SERVICE_VERSION);
    rh = Mockito.mock(RoleHandler.class);
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.when(rh.getServiceHandler()).thenReturn(sh);
    Mockito.when(sh.getVersion()).thenReturn(SERVICE_VERSION);
    // The context has a null role and no configs. Mocks are stubbed against this exact instance,
    // and a call with any other context gets Mockito's default empty list instead of a result.
    ctx = ConfigEvaluationContext.of(sdp, service, null, rh, EMPTY_CFGS);
  }

  @Test
  public void testNothingToFilter() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    ParamSpec<?> notFiltered1 = makeParamSpec("notFiltered1");
    ParamSpec<?> notFiltered2 = makeParamSpec("notFiltered2");
    ParamSpec<?> notFound1 = makeParamSpec("notFound1");
    List<ConfigEvaluator> evals = ImmutableList.of(
        mockEvaluator(notFiltered1),
        mockEvaluator(notFiltered2));

    // notFound1 matches no evaluator, so both results pass through.
    FilteredEvaluator eval = new FilteredEvaluator(evals, notFound1);
    List<EvaluatedConfig> results = eval.evaluateConfig(ctx);
    Assert.assertEquals(
        ImmutableSet.builder().
            add(makeEvaluatedConfig(notFiltered1)).
            add(makeEvaluatedConfig(notFiltered2)).
            build(),
        ImmutableSet.builder().addAll(results).build());
  }

  @Test
  public void testFilterBasic() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    ParamSpec<?> toFilter1 = makeParamSpec("toFilter1");
    ParamSpec<?> notFiltered1 = makeParamSpec("notFiltered1");
    ParamSpec<?> notFiltered2 = makeParamSpec("notFiltered2");
    List<? extends GenericConfigEvaluator> evals = ImmutableList.of(
        mockEvaluator(toFilter1),
        mockEvaluator(notFiltered1),
        mockEvaluator(notFiltered2));

    // Only the result for toFilter1 is dropped, leaving the other two.
    FilteredEvaluator eval = new FilteredEvaluator(evals, toFilter1);
    List<EvaluatedConfig> results = eval.evaluateConfig(ctx);
    Assert.assertEquals(
        ImmutableSet.builder().
            add(makeEvaluatedConfig(notFiltered1)).
            add(makeEvaluatedConfig(notFiltered2)).
            build(),
        ImmutableSet.builder().addAll(results).build());
  }

  @Test
  public void testFilterAll() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    ParamSpec<?> toFilter1 = makeParamSpec("toFilter1");
    ParamSpec<?> toFilter2 = makeParamSpec("toFilter2");
    ParamSpec<?> notFound1 = makeParamSpec("notFound1");
    ParamSpec<?> notFound2 = makeParamSpec("notFound2");
    List<ConfigEvaluator> evals = ImmutableList.of(
        mockEvaluator(toFilter1),
        mockEvaluator(toFilter2));

    // Every evaluator's spec is filtered, so the result is empty; the extra notFound specs change
    // nothing.
    FilteredEvaluator eval = new FilteredEvaluator(evals, toFilter1, toFilter2, notFound1, notFound2);
    List<EvaluatedConfig> results = eval.evaluateConfig(ctx);
    Assert.assertEquals(
        ImmutableSet.of(),
        ImmutableSet.builder().addAll(results).build());
  }

  @Test
  public void testFilterConfigsComplex() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    ParamSpec<?> toFilter1 = makeParamSpec("toFilter1");
    ParamSpec<?> toFilter2 = makeParamSpec("toFilter2");
    ParamSpec<?> notFiltered1 = makeParamSpec("notFiltered1");
    ParamSpec<?> notFiltered2 = makeParamSpec("notFiltered2");
    ParamSpec<?> notFound1 = makeParamSpec("notFound1");
    ParamSpec<?> notFound2 = makeParamSpec("notFound2");
    // Filtered and kept evaluators alternate, so the expected set holds only if filtering goes by
    // spec and not by position in the list.
    List<ConfigEvaluator> evals = ImmutableList.of(
        mockEvaluator(toFilter1),
        mockEvaluator(notFiltered1),
        mockEvaluator(toFilter2),
        mockEvaluator(notFiltered2));

    FilteredEvaluator eval = new FilteredEvaluator(evals, toFilter1, toFilter2, notFound1, notFound2);
    List<EvaluatedConfig> results = eval.evaluateConfig(ctx);
    Assert.assertEquals(
        ImmutableSet.builder().
            add(makeEvaluatedConfig(notFiltered1)).
            add(makeEvaluatedConfig(notFiltered2)).
            build(),
        ImmutableSet.builder().addAll(results).build());
  }

  private static ParamSpec<?> makeParamSpec(String propertyName) {
    // Template name and default value both carry the property name, so makeParamSpec("toFilter1")
    // gets the default "defaultValue:toFilter1" and each spec yields a distinct EvaluatedConfig.
    return StringParamSpec.builder()
        .i18nKeyPrefix("i18nprefix." + propertyName)
        .templateName("template_" + propertyName)
        .supportedVersions(propertyName)
        .defaultValue("defaultValue:" + propertyName)
        .build();
  }
  
  private <T> ConfigEvaluator mockEvaluator(ParamSpec<T> ps) {
    ConfigEvaluator ret = Mockito.mock(ConfigEvaluator.class);
    // evaluateConfig declares checked exceptions, so stubbing it needs these catches even though
    // the call inside when() is made on a mock.
    try {
      Mockito.when(ret.evaluateConfig(ctx)).thenReturn(ImmutableList.of(makeEvaluatedConfig(ps)));
    } catch (ConfigGenException ex) {
    } catch (DaemonRoleHandler.ProcessSupplierException ex) {
    }
    
    return ret;
  }
  
  private static <T> EvaluatedConfig makeEvaluatedConfig(ParamSpec<T> ps) {
    // Builds exactly what the mocks return: the property name for SERVICE_VERSION paired with the
    // default value as toConfigFileString renders it. The test methods use the same helper to
    // build their expected sets.
    return new EvaluatedConfig(ps.getPropertyName(SERVICE_VERSION),
        ps.toConfigFileString(ps.getDefaultValueNoVersion()));
  }
}
