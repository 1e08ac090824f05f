/*
 * Checks that ConcatenatedListEvaluator joins its child evaluators' values with commas and leaves
 * out children that produce nothing. It also checks that the config is emitted only when the
 * service's release falls in the supplied version range. The children are fixed-value evaluators,
 * some wrapped in ConditionalEvaluator with a condition that is always true or always false. A
 * further test shows how the boolean flag chooses between emitting an empty value and emitting
 * nothing when every child is empty.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ConcatenatedListEvaluatorTest {
  /**
   * Both the service and its handler report this release, and the version-range cases compare
   * against it.
   */
  private static final Release release = CdhReleases.of(1);
  /**
   * Passed as the configs map to every evaluation; no test writes to it.
   */
  private static final Map<String, Object> EMPTY_CONFIGS = Maps.newHashMap();
  /**
   * Its condition is always false, so the wrapped "b" never appears. It stands for a child that
   * contributes nothing.
   */
  private static final ConfigEvaluator EMPTY_EVALUATOR = ConditionalEvaluator.builder()
      .checkCondition((sdp, service, role, rh, configs) -> {
        return false;
      })
      .evaluators(new HardcodedConfigEvaluator("b"))
      .build();

  @Mock
  private DbService service;

  @Mock
  private DbRole role;

  @Mock
  private RoleHandler rh;

  @Mock
  private ServiceHandler sh;

  @Mock
  private ServiceDataProvider sdp;

  @Mock
  private ServiceHandlerRegistry shr;

  /**
   * Stubs the same release on the service mock and its handler, and links the registry to the
   * handler for this service.
   */
  @Before
  public void setup() {
    when(service.getServiceVersion()).thenReturn(release);
    when(rh.getServiceHandler()).thenReturn(sh);
    when(sh.getVersion()).thenReturn(release);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(shr.get(service)).thenReturn(sh);
  }

  @Test
  public void testConcatenation() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // The name-only constructor sets no version limit, so a, the empty child and c give "a,c" with
    // no gap for the missing b.
    List<EvaluatedConfig> values = testEvaluate(service, rh, null);
    assertEquals(1, values.size());
    EvaluatedConfig value = Iterables.getOnlyElement(values);
    assertEquals("x", value.getName());
    assertEquals("a,c", value.getValue());

    // A range holding exactly the service's release gives the same result.
    values = testEvaluate(service, rh, Range.singleton(release));
    assertEquals(1, values.size());
    value = Iterables.getOnlyElement(values);
    assertEquals("x", value.getName());
    assertEquals("a,c", value.getValue());

    // The service reports release 1, which lies outside a range holding only release 2, so nothing
    // is emitted.
    values = testEvaluate(service, rh, Range.singleton(CdhReleases.of(2)));
    assertEquals(0, values.size());
  }

  private List<EvaluatedConfig> testEvaluate(DbService service,
      RoleHandler rh, Range<Release> supportedVersions)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Rebuilt on each call. The middle child is empty and the last child's condition always holds,
    // so only "a" and "c" contribute.
    ConfigEvaluator[] evals = {
        new HardcodedConfigEvaluator("a"),
        EMPTY_EVALUATOR,
        ConditionalEvaluator.builder()
            .checkCondition(new ConfigEvaluationPredicate() {
              @Override
              public boolean checkCondition(ServiceDataProvider sdp,
                  DbService service, DbRole role,
                  RoleHandler rh, Map<String, Object> configs)
                  throws ConfigGenException,
                  DaemonRoleHandler.ProcessSupplierException {
                return true;
              }
            })
            .evaluators(new HardcodedConfigEvaluator("c"))
            .build()
    };

    ConcatenatedListEvaluator evaluator;

    // A null range selects the plain-name constructor; otherwise the name "x" is bound to the
    // given range.
    if (supportedVersions == null) {
      evaluator = new ConcatenatedListEvaluator("x", evals);
    } else {
      evaluator = new ConcatenatedListEvaluator(ImmutableRangeMap.of(supportedVersions, "x"), evals);
    }
    return evaluator.evaluateConfig(sdp, service, role, rh, EMPTY_CONFIGS);
  }

  @Test
  public void testEmitIfEmpty()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    // With the flag true, two empty children still produce one config whose value is the empty
    // string.
    ConcatenatedListEvaluator evaluator =
      new ConcatenatedListEvaluator(Joiner.on(","),
          ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "foo"), true, EMPTY_EVALUATOR, EMPTY_EVALUATOR);
    List<EvaluatedConfig> values = evaluator.evaluateConfig(sdp, service, role, rh, EMPTY_CONFIGS);
    assertEquals(1, values.size());
    assertEquals("", Iterables.getOnlyElement(values).getValue());

    // With the flag false, the same children produce no config.
    evaluator =
        new ConcatenatedListEvaluator(Joiner.on(","),
            ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "foo"), false, EMPTY_EVALUATOR, EMPTY_EVALUATOR);
    values = evaluator.evaluateConfig(sdp, service, role, rh, EMPTY_CONFIGS);
    assertTrue(values.isEmpty());
  }
}
