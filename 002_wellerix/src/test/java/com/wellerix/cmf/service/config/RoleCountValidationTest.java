/*
 * Tests RoleCountValidation, which counts the roles of one type on a service. Going by the
 * outcomes asserted here, the four counts work as minimum, maximum, recommended minimum and
 * recommended maximum. Breaking a hard bound gives an ERROR, leaving the recommended range gives a
 * WARNING, and a count inside all bounds gives one CHECK entry. The stubs in before() resolve the
 * role type through the registry, service handler and role handler to a feature. When
 * FeatureManager reports that feature missing, validation returns nothing. The final flag adds an
 * error for an even, non-zero count.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class RoleCountValidationTest {
  private static final String RT = "x";
  private static final ProductState.Feature FEATURE =
      ProductState.Feature.ROLLING_RESTART;

  /**
   * JUnit makes a new instance for each test method, so roles added in one test don't carry into
   * another.
   */
  private DbService s = new DbService("foo", "fooType");

  // Mocks.
  @Mock
  private FeatureManager fm;
  @Mock
  private ServiceHandlerRegistry shr;
  @Mock
  private ServiceHandler sh;
  @Mock
  private RoleHandler rh;

  /**
   * The chain runs from the service through the service handler and role handler to a feature that
   * fm reports as present. The skip test overrides only the last link.
   */
  @Before
  public void before() {
    Mockito.when(fm.hasFeature(FEATURE)).thenReturn(true);
    Mockito.when(shr.get(s)).thenReturn(sh);
    Mockito.when(sh.getRoleHandler(RT)).thenReturn(rh);
    Mockito.when(rh.getFeature()).thenReturn(FEATURE);
  }

  @Test
  public void testRoleCountValidation() {
    // The same context is reused while roles are added to s, so later validations see the new
    // count.
    ValidationContext context = ValidationContext.of(s);

    // Check-only, because no constraints.
    assertCheckSuccess(new RoleCountValidation(fm, RT, 0, 0, 0, 0, false)
        .validate(shr, context));

    // Error because no roles.
    assertErrors(
        new RoleCountValidation(fm, RT, 1, 1, 1, 1, false).validate(shr,
            context), RoleCountValidation.I18nKeys.NOT_ENOUGH);
    // No roles with minimum 0 but recommended minimum 1 gives only a WARNING, not an ERROR.
    assertWarnings(
        new RoleCountValidation(fm, RT, 0, 3, 1, 3, false).validate(shr,
            context), RoleCountValidation.I18nKeys.RECOMMEND_MORE);

    // Add 3 roles.
    for (int i = 0; i < 3; i++) {
      s.addRole(new DbRole("z" + i, RT));
    }

    // Error because max = 2, but we have 3 roles.
    assertErrors(
        new RoleCountValidation(fm, RT, 0, 2, 1, 2, false).validate(shr,
            context), RoleCountValidation.I18nKeys.TOO_MANY);
    // Three roles are within maximum 3 but above recommended maximum 2, so the result is a single
    // WARNING.
    assertWarnings(
        new RoleCountValidation(fm, RT, 0, 3, 1, 2, false).validate(shr,
            context), RoleCountValidation.I18nKeys.RECOMMEND_LESS);
    // Three roles satisfy minimum 1, maximum 3 and the recommended range 1 to 3.
    assertCheckSuccess(new RoleCountValidation(fm, RT, 1, 3, 1, 3, false)
        .validate(shr, context));
  }

  @Test
  public void testSkipIfRoleFeatureUnavailable() {
    // With the feature unavailable, every constraint set, even those that failed above, yields an
    // empty list.
    Mockito.when(fm.hasFeature(FEATURE)).thenReturn(false);
    ValidationContext context = ValidationContext.of(s);
    Assert.assertEquals(ImmutableList.of(), new RoleCountValidation(fm, RT, 0,
        0, 0, 0, false).validate(shr, context));
    Assert.assertEquals(ImmutableList.of(), new RoleCountValidation(fm, RT, 1,
        1, 1, 1, false).validate(shr, context));
    Assert.assertEquals(ImmutableList.of(), new RoleCountValidation(fm, RT, 0,
        3, 1, 3, false).validate(shr, context));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testBadArgs() {
    // The recommended bounds 0 and 4 fall outside the hard range 1 to 2, and the constructor is
    // expected to reject this.
    new RoleCountValidation(fm, RT, 1, 2, 0, 4, false);
  }

  @Test
  public void testOddCountOnly() {
    ValidationContext context = ValidationContext.of(s);
    RoleCountValidation validator = new RoleCountValidation(fm, RT, 0, 1, 0, 1,
        true);

    // Zero roles pass even with odd-only set.
    assertCheckSuccess(validator.validate(shr, context));
    s.addRole(new DbRole("z1", RT));
    assertCheckSuccess(validator.validate(shr, context));
    s.addRole(new DbRole("z2", RT));
    // Two roles exceed maximum 1 and are even, so two errors are expected in the order TOO_MANY,
    // then ODD_ONLY.
    assertErrors(validator.validate(shr, context),
        RoleCountValidation.I18nKeys.TOO_MANY,
        RoleCountValidation.I18nKeys.ODD_ONLY);
  }

  private void verifyValidation(int index,
      Validation.ValidationState expectedState,
      I18nKey expectedKey, Collection<Validation> actual) {
    // Passing null as the default makes a missing index fail assertNotNull instead of throwing
    // IndexOutOfBoundsException.
    Validation elem = Iterables.get(actual, index, null);
    Assert.assertNotNull(elem);
    Assert.assertEquals(expectedState, elem.getState());
    Assert.assertEquals(expectedKey.getKey(), elem.getMessageWithArgs().messageId);
  }

  private void assertErrors(Collection<Validation> actual, I18nKey... expectedKeys) {
    for (int index = 0; index < expectedKeys.length; ++index) {
      verifyValidation(index, Validation.ValidationState.ERROR,
          expectedKeys[index], actual);
    }
    // The size is checked after the per-index checks, so any extra validation beyond the expected
    // keys also fails.
    Assert.assertEquals(expectedKeys.length, actual.size());
  }

  private void assertWarnings(Collection<Validation> actual,
      I18nKey... expectedKeys) {
    for (int index = 0; index < expectedKeys.length; ++index) {
      verifyValidation(index, Validation.ValidationState.WARNING,
          expectedKeys[index], actual);
    }
    Assert.assertEquals(expectedKeys.length, actual.size());
  }

  private void assertCheckSuccess(Collection<Validation> actual) {
    verifyValidation(0, Validation.ValidationState.CHECK,
        RoleCountValidation.I18nKeys.CHECK, actual);
    Assert.assertEquals(1, actual.size());
  }

}
