/*
 * Checks how CombinedEvaluator merges the values of several child evaluators into one named
 * config. Each child is a fixed evaluator that returns either one nameless value or nothing. The
 * mocks set up in setupMocks give the service and its handler the same release, so the
 * all-versions property name resolves. The tests cover format-string filling, plain and
 * joiner-based concatenation, skipping empty parts, failing or emitting nothing when a required
 * part is missing, and carrying sensitivity flags from the parts to the combined config.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test for {@link CombinedEvaluator}
 */
@RunWith(MockitoJUnitRunner.class)
public class CombinedEvaluatorTest {

  /**
   * Returned as both the service version and the handler version, so either source gives the same
   * release.
   */
  private static final Release RELEASE = CdhReleases.CDH6_0_0;
  private static final Map<String, Object> EMPTY_CFGS = ImmutableMap.of();
  private static final String A = "A";
  private static final String B = "B";
  private static final String C = "C";
  /**
   * Covers every service version with the same name as NAME, so tests built through the versioned
   * constructor or the builder still expect a config called "name".
   */
  private static final RangeMap<Release, String> VERSIONED_PROPERTY_NAME =
      ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "name");
  private static final String NAME = "name";
  /**
   * Three placeholders, filled in evaluator order, so parts A, B and C give "A:B@C".
   */
  private static final String FORMAT_STRING = "%s:%s@%s";

  /**
   * Each single-value fake has a null name, so the combined config's name must come from the
   * evaluator under test rather than from its parts.
   */
  private static final HardcodedIndependentConfigsEvaluator FAKE_EVALUATOR_A =
      new HardcodedIndependentConfigsEvaluator(ImmutableList.of(new EvaluatedConfig(null, A)));
  private static final HardcodedIndependentConfigsEvaluator FAKE_EVALUATOR_B =
      new HardcodedIndependentConfigsEvaluator(ImmutableList.of(new EvaluatedConfig(null, B)));
  private static final HardcodedIndependentConfigsEvaluator FAKE_EVALUATOR_C =
      new HardcodedIndependentConfigsEvaluator(ImmutableList.of(new EvaluatedConfig(null, C)));
  /**
   * Returns no configs and models a missing part.
   */
  private static final HardcodedIndependentConfigsEvaluator FAKE_EVALUATOR_EMPTY =
      new HardcodedIndependentConfigsEvaluator(ImmutableList.<EvaluatedConfig>of());

  /**
   * Flagged sensitive only; the next two fakes add a credential-provider flag or an alternate
   * script name on top of sensitivity.
   */
  private static final HardcodedIndependentConfigsEvaluator FAKE_EVALUATOR_SENSITIVE =
      new HardcodedIndependentConfigsEvaluator(
          ImmutableList.of(
              new EvaluatedConfig.Builder("foo", "S")
                  .sensitive(true)
                  .build()));
  private static final HardcodedIndependentConfigsEvaluator FAKE_EVALUATOR_CREDPROV =
      new HardcodedIndependentConfigsEvaluator(
          ImmutableList.of(
              new EvaluatedConfig.Builder("foo", "CP")
                  .sensitive(true)
                  .usesCredProv(true)
                  .build()));
  private static final HardcodedIndependentConfigsEvaluator FAKE_EVALUATOR_ALTSCRIPT =
      new HardcodedIndependentConfigsEvaluator(
          ImmutableList.of(
              new EvaluatedConfig.Builder("foo", "ALT")
                  .sensitive(true)
                  .alternateScriptName("bar")
                  .build()));

  @Mock
  private ServiceDataProvider sdp;
  @Mock
  private ServiceHandlerRegistry shr;
  @Mock
  private ServiceHandler sh;
  @Mock
  private RoleHandler rh;
  @Mock
  private DbService mockService;

  /**
   * Runs before each test. The registry is stubbed for this exact mock service only.
   */
  @Before
  public void setupMocks() {
    when(mockService.getServiceVersion()).thenReturn(RELEASE);
    when(rh.getServiceHandler()).thenReturn(sh);
    when(sh.getVersion()).thenReturn(RELEASE);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(shr.get(mockService)).thenReturn(sh);
  }

  @Test
  public void testCombinedFormatString() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    CombinedEvaluator ce = new CombinedEvaluator(NAME, FORMAT_STRING,
        FAKE_EVALUATOR_A, FAKE_EVALUATOR_B, FAKE_EVALUATOR_C);
    // Expects exactly one config whose value is "A:B@C".
    assertSingleEvaluatedConfigs(ce, NAME, String.format(FORMAT_STRING, A, B, C));
  }

  @Test
  public void testConcatenation() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    CombinedEvaluator ce = new CombinedEvaluator(NAME,
        FAKE_EVALUATOR_A, FAKE_EVALUATOR_B, FAKE_EVALUATOR_C);
    // Without a format string the parts are joined with nothing between them, giving "ABC".
    assertSingleEvaluatedConfigs(ce, NAME, A + B + C);
  }

  @Test(expected = ConfigGenException.class)
  public void testRequiredFailWithFormatString() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // The short constructor with a format string treats every part as required, so the empty third
    // part must raise ConfigGenException.
    CombinedEvaluator ce = new CombinedEvaluator(NAME, FORMAT_STRING,
        FAKE_EVALUATOR_A, FAKE_EVALUATOR_B, FAKE_EVALUATOR_EMPTY);
    ce.evaluateConfig(sdp, mockService, null, rh, EMPTY_CFGS);
  }

  @Test
  public void testNotRequiredWithFormatString() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Same parts as above, but the false flag makes the missing part produce an empty result list
    // instead of an exception.
    CombinedEvaluator ce = new CombinedEvaluator(null, VERSIONED_PROPERTY_NAME, FORMAT_STRING, false,
        FAKE_EVALUATOR_A, FAKE_EVALUATOR_B, FAKE_EVALUATOR_EMPTY);
    assertTrue(ce.evaluateConfig(sdp, mockService, null, rh, EMPTY_CFGS).isEmpty());
  }

  @Test
  public void testConcatenationWithEmptyEvaluators() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Plain concatenation skips an empty part wherever it sits, giving "AB" and then "AC" with no
    // error.
    CombinedEvaluator ce = new CombinedEvaluator(NAME,
        FAKE_EVALUATOR_A, FAKE_EVALUATOR_B, FAKE_EVALUATOR_EMPTY);
    assertSingleEvaluatedConfigs(ce, NAME, A + B);
    ce = new CombinedEvaluator(NAME,
        FAKE_EVALUATOR_A, FAKE_EVALUATOR_EMPTY, FAKE_EVALUATOR_C);
    assertSingleEvaluatedConfigs(ce, NAME, A + C);
  }

  @Test
  public void testSensitivity()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // One sensitive part makes the whole combined value sensitive, even though A is not.
    CombinedEvaluator ce = new CombinedEvaluator(NAME,
        FAKE_EVALUATOR_A, FAKE_EVALUATOR_SENSITIVE);
    EvaluatedConfig ec = Iterables.getOnlyElement(
        ce.evaluateConfig(sdp, mockService, null, rh, EMPTY_CFGS));
    assertTrue(ec.isSensitive());

    ce = new CombinedEvaluator(NAME, FAKE_EVALUATOR_A, FAKE_EVALUATOR_CREDPROV);
    ec = Iterables.getOnlyElement(
        ce.evaluateConfig(sdp, mockService, null, rh, EMPTY_CFGS));
    assertTrue(ec.isSensitive());
    assertTrue(ec.usesCredentialProvider());

    ce = new CombinedEvaluator(NAME, FAKE_EVALUATOR_A, FAKE_EVALUATOR_ALTSCRIPT);
    ec = Iterables.getOnlyElement(
        ce.evaluateConfig(sdp, mockService, null, rh, EMPTY_CFGS));
    assertTrue(ec.isSensitive());
    assertNotNull(ec.getAlternateScriptName());

    // A credential-provider part and an alternate-script part cannot be merged, and both orders
    // must raise IllegalStateException.
    catchIncompatible(FAKE_EVALUATOR_ALTSCRIPT, FAKE_EVALUATOR_CREDPROV);
    catchIncompatible(FAKE_EVALUATOR_CREDPROV, FAKE_EVALUATOR_ALTSCRIPT);
    catchIncompatible(FAKE_EVALUATOR_CREDPROV, FAKE_EVALUATOR_ALTSCRIPT);
  }

  @Test
  public void testCustomConcatenator() throws Exception {
    // A "," joiner with an empty third part gives "A,B", so the missing part adds no trailing
    // separator.
    CombinedEvaluator ce = new CombinedEvaluator(null, VERSIONED_PROPERTY_NAME, Joiner.on(","), false,
        FAKE_EVALUATOR_A, FAKE_EVALUATOR_B, FAKE_EVALUATOR_EMPTY);
    assertSingleEvaluatedConfigs(ce, NAME, A + "," + B);
  }

  @Test
  public void testAllowEmptyValue() throws ConfigGenException {
    // When every part is empty and allowEmptyValue is false, no config is emitted at all.
    CombinedEvaluator ce = CombinedEvaluator.builder()
        .roleTypesToEmitFor(null)
        .versionToPropertyName(VERSIONED_PROPERTY_NAME)
        .joiner(Joiner.on(","))
        .allowEmptyValue(false)
        .evaluators(FAKE_EVALUATOR_EMPTY)
        .build();
    List<EvaluatedConfig> configs = ce.evaluateConfig(sdp, mockService, null, rh, EMPTY_CFGS);
    assertEquals(ImmutableList.of(), configs);
  }

  /**
   * fail() throws AssertionError, which the IllegalStateException handler does not catch, so an
   * evaluation that succeeds makes the test fail.
   */
  private void catchIncompatible(HardcodedIndependentConfigsEvaluator a, HardcodedIndependentConfigsEvaluator b)
      throws ConfigGenException {
    CombinedEvaluator ce = new CombinedEvaluator(NAME,
        a, b);
    try {
      ce.evaluateConfig(sdp, mockService, null, rh, EMPTY_CFGS);
      fail();
    } catch (IllegalStateException e) {
      /* assertion from combined evaluator on incompatible configs */
    }
  }

  /**
   * getOnlyElement throws on zero or several configs, so this also asserts a single result before
   * checking its name and value.
   */
  private void assertSingleEvaluatedConfigs(ConfigEvaluator ce, String name, String value)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    EvaluatedConfig ec = Iterables.getOnlyElement(
      ce.evaluateConfig(sdp, mockService, null, rh, EMPTY_CFGS));
    assertEquals(name, ec.getName());
    assertEquals(value, ec.getValue());
  }

}
