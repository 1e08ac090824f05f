/*
 * Checks that KerberosPrincProvider builds a principal as primary/host@realm. The primary and
 * instance templates from the descriptor go through the mocked interpolator with vp, and the
 * instance is cut down to its host by dropping any scheme and port. The realm comes from the
 * store's SECURITY_REALM value, and a non-null override replaces the host.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.KerberosPrincipalDescriptor;

import org.junit.Before;
import org.junit.Test;

public class KerberosPrincProviderTest {
  private KerberosPrincProvider provider;
  private KerberosPrincipalDescriptor desc;
  private StringInterpolator.VariableProvider vp;
  private StringInterpolator inter;

  @Before
  public void setup() {
    ScmParamTrackerStore store = mock(ScmParamTrackerStore.class);
    when(store.get(ScmParams.SECURITY_REALM)).thenReturn("FOO.REALM.COM");

    inter = mock(StringInterpolator.class);
    vp = mock(StringInterpolator.VariableProvider.class);

    // The instance template resolves to a value with a scheme and a port, so the expected
    // principals show both being stripped.
    when(inter.interpolate("${some_var}", vp)).thenReturn("http://xyz.com:11234");
    // An identity stub is needed because an unstubbed interpolate on a mock returns null.
    when(inter.interpolate("primary", vp)).thenReturn("primary");
    when(inter.interpolate("${first}", vp)).thenReturn("firstval");

    provider = new KerberosPrincProvider(store, inter);

    desc = mock(KerberosPrincipalDescriptor.class);
    when(desc.getPrimary()).thenReturn("primary");
    when(desc.getInstance()).thenReturn("${some_var}");
  }

  @Test
  public void testNoOverride() {
    assertEquals("primary/xyz.com@FOO.REALM.COM", provider.constructPrincipal(desc, vp, null));
  }

  @Test
  public void testFirstPartIsConfigured() {
    when(desc.getPrimary()).thenReturn("${first}");
    assertEquals("firstval/xyz.com@FOO.REALM.COM", provider.constructPrincipal(desc, vp, null));
  }

  @Test
  public void testWithOverride() {
    // The override is used verbatim in place of the interpolated host.
    assertEquals("primary/OVERRIDE@FOO.REALM.COM", provider.constructPrincipal(desc, vp, "OVERRIDE"));
  }

  @Test
  public void testWithoutProtocol() {
    when(inter.interpolate("${some_var}", vp)).thenReturn("xyz.com");
    assertEquals("primary/xyz.com@FOO.REALM.COM", provider.constructPrincipal(desc, vp, null));

    // A bare host with a port loses only the port.
    when(inter.interpolate("${some_var}", vp)).thenReturn("xyz2.com:636");
    assertEquals("primary/xyz2.com@FOO.REALM.COM", provider.constructPrincipal(desc, vp, null));
  }
}
