/*
 * Checks that a param spec validator reports only CHECK states when its param is absent from the
 * service's config spec, even though its own validation logic always returns an error. A spied
 * registry hands back a mocked service handler whose mocked config spec says the boolean param is
 * not contained. The test then runs the validator against a ValidationContext for that service and
 * inspects each returned state.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests a param spec validator whose param is not part of the service's
 * config spec.
 */
public class NotApplicableParamSpecValidatorTest {
  /**
   * A spy keeps the real registry behaviour except for get(s), which is stubbed in before.
   */
  private final ServiceHandlerRegistry shr = spy(new ServiceHandlerRegistry());
  private AppContextTestUtil util = new AppContextTestUtil();
  private BooleanParamSpec ps =
    BooleanParamSpec.builder().i18nKeyPrefix("msg").templateName("boo").defaultValue(true).build();
  private NotApplicableValidator VALIDATOR = new NotApplicableValidator(ps);
  private DbService s = new DbService("foo", "fooType");
  private ServiceHandler sh = mock(ServiceHandler.class);
  private ConfigSpec cs = mock(ConfigSpec.class);

  @Before
  public void before() {
    util.before();
    util.addParamSpecBeans();
    s.setId(10L);
    // This stub makes the param not applicable to the service, which is the condition under test.
    when(cs.containsParam(ps)).thenReturn(false);
    when(sh.getConfigSpec()).thenReturn(cs);
    // doReturn is used on the spy so that stubbing does not call the real get method.
    doReturn(sh).when(shr).get(s);
  }

  @After
  public void after() {
    util.after();
  }

  /**
   * A validator that would always fail reports only checks when its param
   * does not apply to the service.
   */
  @Test
  public void testValidationSuccess() {
    // Any ERROR here would mean performValidation ran, because that method returns only an error.
    Collection<Validation> vals = VALIDATOR.validate(shr, ValidationContext.of(s));
    for (Validation val : vals) {
      assertEquals(Validation.ValidationState.CHECK, val.getState());
    }
  }

  private static class NotApplicableValidator
    extends AbstractParamSpecValidator<Boolean> {

    protected NotApplicableValidator(ParamSpec<Boolean> paramSpec) {
      // With the template name "boo", the validator name becomes "boo_not_suppressible_validator".
      super(paramSpec, false, paramSpec.getTemplateName() +
        "_not_suppressible_validator");
    }

    @Override
    protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
                                                       ValidationContext context,
                                                       Release serviceVersion,
                                                       Map configsMap,
                                                       Boolean paramValue)
      throws ParamParseException {
      // Always fails, so the CHECK-only assertion shows that this result never reached the output.
      return ImmutableList.of(Validation.error(context, MessageWithArgs.of("erro")));
    }
  }
}
