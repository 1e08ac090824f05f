/*
 * Checks that BooleanParamSpec validation depends on whether its feature is enabled in
 * FeatureManager. Setup starts AppContextTestUtil with the param-spec beans and fetches
 * FeatureManager from the context. Each test then stubs that bean, which requires it to be a
 * Mockito mock. The mocked service hands back the mocked config for the spec's template name, so
 * validate reads the stubbed value. With the feature enabled, "blah" yields one ERROR. With it
 * disabled, both "false" and "blah" yield one CHECK.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState.Feature;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParamSpecDisabledValidationTest {

  private static final Feature FEATURE = Feature.KERBEROS;
  private AppContextTestUtil util = new AppContextTestUtil();

  @Mock
  private ServiceHandlerRegistry shr;

  @Mock
  private DbService service;

  @Mock
  private DbConfig config;

  private FeatureManager featureMan;

  @Before
  public void before() {
    util.before();
    util.addParamSpecBeans();

    // Must come after util.before(), which sets up the context this lookup reads.
    featureMan = AppContext.getBeanByClass(FeatureManager.class);

    when(service.getId()).thenReturn(1L);
    when(config.getService()).thenReturn(service);
    // bps is an instance field initializer, so it is already built when before() runs and its
    // template name is available here.
    when(service.getServiceConfig(bps.getTemplateName())).thenReturn(config);
  }

  @After
  public void after() {
    util.after();
  }

  /**
   * feature(FEATURE) ties this spec's validation outcome to whether KERBEROS is reported as
   * enabled.
   */
  private BooleanParamSpec bps = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.zookeeper.service.leaderServes")
      .templateName("leaderServes")
      .supportedVersions("leaderServes")
      .feature(FEATURE)
      .build();

  @Test
  public void testNotDisabledDoesUsualValidation() {
    when(config.getValueCoercingNull()).thenReturn("blah");
    ValidationContext context = ValidationContext.of(service);

    when(featureMan.hasFeature(FEATURE)).thenReturn(true);

    Collection<Validation> validations = bps.validate(shr, context);
    assertEquals(1, validations.size());
    // With the feature enabled, the non-boolean value "blah" is judged normally and fails.
    assertEquals(ValidationState.ERROR, Iterables.getOnlyElement(validations).getState());
  }

  @Test
  public void testDisabledGoodValue() {
    when(config.getValueCoercingNull()).thenReturn("false");
    ValidationContext context = ValidationContext.of(service);

    when(featureMan.hasFeature(FEATURE)).thenReturn(false);

    Collection<Validation> validations = bps.validate(shr, context);
    assertEquals(1, validations.size());
    // With the feature disabled, a valid value still produces a single CHECK rather than passing
    // silently.
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(validations).getState());
  }

  @Test
  public void testDisabledBadValue() {
    when(config.getValueCoercingNull()).thenReturn("blah");
    ValidationContext context = ValidationContext.of(service);

    when(featureMan.hasFeature(FEATURE)).thenReturn(false);

    Collection<Validation> validations = bps.validate(shr, context);
    assertEquals(1, validations.size());
    // Same CHECK as for "false", so the value is not judged while the feature is disabled.
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(validations).getState());
  }

}
