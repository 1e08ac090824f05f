/*
 * Unit-tests how ConfigTableUtil.getInheritedValue computes the value a config row inherits, using
 * in-memory model objects with hand-set ids and no database. Each case builds a ValidationContext
 * for a role or a host around a UmaskParamSpec. It then checks the rendered value, whether that
 * value is the default, and which source is named. Spied specs let the tests confirm that
 * rendering goes through toUserDisplayString exactly once with the numeric value. Values are octal
 * umasks, so a stored 19 renders as 023, and the string 0256 parses to 174 and renders as 256.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.UmaskParamSpec;
import com.wellerix.server.web.common.I18n;

import org.junit.Test;

public class ConfigTableUtilTest {

  @Test
  public void testParamDefaultValueRenderingForService() throws ParamParseException {
    // Default 19 is octal 023 (2 × 8 + 3), which is the string the inherited value must show.
    UmaskParamSpec ps = UmaskParamSpec.builder().i18nKeyPrefix("octal").templateName("octal")
        .defaultValue(19L).build();
    // The spy wraps the real spec, so its output is unchanged while its calls can be counted.
    UmaskParamSpec spy = spy(ps);
    DbService s = new DbService("foo", "fooType");
    DbRole r = new DbRole("bar", "barType");
    DbRoleConfigGroup g = new DbRoleConfigGroup("barType", "myGroup");
    r.setService(s);
    r.setRoleConfigGroup(g);
    r.setId(2L);
    g.setService(s);
    // The role has no config of its own and nothing is set on the group or service, so it falls
    // back to the spec default and no source name is given.
    DbConfig config = null;
    ValidationContext vc = ValidationContext.of(r).detail(spy, config);

    InheritedValueInfo info = ConfigTableUtil.getInheritedValue(vc, new ConfigContext(r));
    assertEquals("023", info.getInheritedValue());
    assertTrue(info.isDefault());
    assertNull(info.getSourceDisplayName());
    verify(spy, times(1)).toUserDisplayString(19L);
  }

  @Test
  public void testParamDefaultValueRenderingForHost() throws ParamParseException {
    UmaskParamSpec ps = UmaskParamSpec.builder().i18nKeyPrefix("octal")
        .templateName("octal").defaultValue(19L).build();
    UmaskParamSpec spy = spy(ps);
    // Neither the host nor the all-hosts container has an override, so the default applies as in
    // the role case.
    DbConfigContainer c = new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
    c.setId(1L);
    DbHost h = new DbHost("foo.bar.example", "myHost", "127.0.0.1", "/myRack");
    h.setConfigContainer(c);
    h.setId(2L);
    DbConfig config = null;
    ValidationContext vc = ValidationContext.of(h).detail(spy, config);

    InheritedValueInfo info = ConfigTableUtil.getInheritedValue(vc, new ConfigContext(h));
    assertEquals("023", info.getInheritedValue());
    assertTrue(info.isDefault());
    assertNull(info.getSourceDisplayName());
    verify(spy, times(1)).toUserDisplayString(19L);
  }

  @Test
  public void testParamOverrideValueRenderingForService() throws ParamParseException {
    UmaskParamSpec ps = UmaskParamSpec.builder().i18nKeyPrefix("octal").templateName("octal")
        .defaultValue(83L).build();
    UmaskParamSpec spy = spy(ps);
    DbService s = new DbService("foo", "fooType");
    s.setId(1L);
    DbRoleConfigGroup g = new DbRoleConfigGroup("fooType", "myGroup");
    g.setId(2L);
    g.setService(s);
    // The role inherits this group-level value 0256; 0256 octal is 2 × 64 + 5 × 8 + 6 = 174, which
    // matches the verified call.
    s.addConfig(new DbConfig(s, g, "octal", "0256"));
    DbRole r = new DbRole("bar", "barType");
    r.setService(s);
    r.setRoleConfigGroup(g);
    r.setId(3L);
    // The role's own value plays no part in the asserted result, which comes from the group.
    DbConfig config = new DbConfig(r, "octal", "dontcare");
    ValidationContext vc = ValidationContext.of(r).detail(spy, config);

    InheritedValueInfo info = ConfigTableUtil.getInheritedValue(vc, new ConfigContext(r));
    assertEquals("256", info.getInheritedValue());
    assertFalse(info.isDefault());
    assertEquals("myGroup", info.getSourceDisplayName());
    verify(spy, times(1)).toUserDisplayString(174L);
  }

  @Test
  public void testParamOverrideValueRenderingForHost() throws ParamParseException {
    UmaskParamSpec ps = UmaskParamSpec.builder().i18nKeyPrefix("octal").templateName("octal")
        .defaultValue(83L).build();
    UmaskParamSpec spy = spy(ps);
    DbConfigContainer c = new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
    c.setId(1L);
    DbHost h = new DbHost("foo.bar.example", "myHost", "127.0.0.1", "/myRack");
    h.setConfigContainer(c);
    h.setId(2L);
    // Here the detail config is the all-hosts value itself, and the source is reported as the
    // translated all-hosts label.
    DbConfig config = new DbConfig(c, "octal", "0256");
    c.addConfig(config);
    ValidationContext vc = ValidationContext.of(h).detail(spy, config);

    InheritedValueInfo info = ConfigTableUtil.getInheritedValue(vc, new ConfigContext(h));
    assertEquals("256", info.getInheritedValue());
    assertFalse(info.isDefault());
    assertEquals(I18n.t("label.allHosts"), info.getSourceDisplayName());
    verify(spy, times(1)).toUserDisplayString(174L);
  }

  @Test
  public void testEmptyDefaultValueForService() throws ParamParseException {
    // With no default set, the inherited value is an empty string yet still counts as the default.
    // No spy is needed, since nothing is verified.
    UmaskParamSpec ps = UmaskParamSpec.builder().i18nKeyPrefix("octal")
        .templateName("octal").build();
    DbService s = new DbService("foo", "fooType");
    DbRoleConfigGroup g = new DbRoleConfigGroup("barType", "myGroup");
    g.setService(s);
    DbRole r = new DbRole("bar", "barType");
    r.setService(s);
    r.setRoleConfigGroup(g);
    r.setId(2L);
    DbConfig config = null;
    ValidationContext vc = ValidationContext.of(r).detail(ps, config);

    InheritedValueInfo info = ConfigTableUtil.getInheritedValue(vc, new ConfigContext(r));
    assertEquals("", info.getInheritedValue());
    assertTrue(info.isDefault());
    assertNull(info.getSourceDisplayName());
  }

  @Test
  public void testEmptyDefaultValueForHost() throws ParamParseException {
    // The host case expects the same empty result through the all-hosts container.
    UmaskParamSpec ps = UmaskParamSpec.builder().i18nKeyPrefix("octal")
        .templateName("octal").build();
    DbConfigContainer c = new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
    c.setId(1L);
    DbHost h = new DbHost("foo.bar.example", "myHost", "127.0.0.1", "/myRack");
    h.setConfigContainer(c);
    h.setId(2L);
    DbConfig config = null;
    ValidationContext vc = ValidationContext.of(h).detail(ps, config);

    InheritedValueInfo info = ConfigTableUtil.getInheritedValue(vc, new ConfigContext(h));
    assertEquals("", info.getInheritedValue());
    assertTrue(info.isDefault());
    assertNull(info.getSourceDisplayName());
  }
}
