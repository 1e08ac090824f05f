/*
 * Checks how ApiFeatureFilter decides whether an API method may be called, using a mocked
 * FeatureManager in which LDAP is off and Kerberos is on. Small nested types put @BelongsTo on
 * interface methods, on overriding methods and on a whole class. The single test asks the filter
 * about each public method to pin down which annotation wins.
 */
package com.wellerix.api.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState.Feature;
import com.wellerix.server.cmf.FeatureManager;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ApiFeatureFilterTest {

  @Mock private FeatureManager fm;

  @Before
  public void before() {
    // Mockito mocks return false for any unstubbed boolean call. The LDAP stub only restates that
    // default, while the Kerberos stub changes the answer.
    Mockito.when(fm.hasFeature(Feature.LDAP)).thenReturn(false);
    Mockito.when(fm.hasFeature(Feature.KERBEROS)).thenReturn(true);
  }

  public static interface AnInterface {
    void noFeature();
    @BelongsTo(Feature.LDAP)
    void ldapFeature();
  }

  private static class AClass implements AnInterface {
    @Override
    @BelongsTo(Feature.LDAP)
    public void noFeature() { }

    @Override
    public void ldapFeature() { }
  }

  private static class ASubClass extends AClass {
    @Override
    @BelongsTo(Feature.KERBEROS)
    public void noFeature() { }
  }

  @BelongsTo(Feature.KERBEROS)
  private static class AnotherClass implements AnInterface {
    @Override
    public void noFeature() { }

    @Override
    public void ldapFeature() { }
  }

  /**
   * getMethod finds only public methods, inherited ones included, so ASubClass "ldapFeature"
   * resolves to the declaration in AClass. A failed lookup ends the test through fail instead of
   * passing null to the filter.
   */
  private boolean checkMethod(Class<?> klass, String methodName) {
    Method method = null;
    try {
      method = klass.getMethod(methodName);
    } catch (Exception e) {
      fail();
    }
    // Each lookup builds a new filter around the shared mock, so every check sees the same feature
    // answers.
    return new ApiFeatureFilter(fm).isAllowed(method);
  }

  @Test
  public void testFeatureFilter() {
    // The default is "allowed".
    assertTrue(checkMethod(AnInterface.class, "noFeature"));
    // LDAP feature is not available, cannot call the method.
    assertFalse(checkMethod(AnInterface.class, "ldapFeature"));

    // Annotated with "@BelongsTo(Feature.LDAP)".
    assertFalse(checkMethod(AClass.class, "noFeature"));
    // Inherits "@BelongsTo(Feature.LDAP)".
    assertFalse(checkMethod(AClass.class, "ldapFeature"));

    // Annotation is overridden to "@BelongsTo(Feature.KERBEROS)",
    // Kerberos is available, thus allowed.
    assertTrue(checkMethod(ASubClass.class, "noFeature"));
    // Inherits "@BelongsTo(Feature.LDAP)", denied.
    assertFalse(checkMethod(ASubClass.class, "ldapFeature"));

    // Class-level "@BelongsTo(Feature.KERBEROS)" applies,
    // Kerberos is available, thus allowed.
    assertTrue(checkMethod(AnotherClass.class, "noFeature"));
    // Class-level "@BelongsTo(Feature.KERBEROS)" takes precedence over the
    // interface method's "@BelongsTo(Feature.LDAP)", thus allowed.
    assertTrue(checkMethod(AnotherClass.class, "ldapFeature"));
  }
}
