/*
 * Checks how a numeric ParamSpec grades config values set at service, role config group and role
 * level. Its hard bounds are 1..10 and its suggested bounds are 4..6. Each test builds specs
 * through the private builder helper, attaches DbConfig values to an in-memory service and role,
 * and asserts on the one Validation that validate returns for a given ValidationContext. The
 * second test runs the same values against specs whose message key for a single bound was
 * overridden, showing that each override changes only its own bound. The app context helper is
 * started before each test and stopped after it, with ParamSpec beans added.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpec.DisabledReason;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests that cover the ParamSpec builder and ParamSpec itself.
 */
public class ParamSpecValidatorTest {
  /**
   * Shared by both tests and never populated here; it is only passed through to validate.
   */
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  /**
   * Per-test helper that before() and after() use to bracket every test.
   */
  private AppContextTestUtil util = new AppContextTestUtil();

  @Before
  public void before() {
    util.before();
    // Runs after util.before() on every test; after() undoes the setup once the test ends.
    util.addParamSpecBeans();
  }

  @After
  public void after() {
    util.after();
  }

  @Test
  public void testParamSpecValidator() {
    // The spec is keyed on "KEY" and is required, with min 1, max 10, softMin 4 and softMax 6, so
    // the assertions below expect 0 and 11 to give ERROR, 1 and 8 to give WARNING and 4 to give
    // CHECK.
    ParamSpec<?> p =
        getNumericParamSpecBuilder("name", "desc", "KEY", 1, 10, 4, 6).build();

    // (service:invalid, -)
    // (service:1, group:1)
    // (role:4, -)
    // (service:8, group:8)
    // (role:11, -)

    DbService s = new DbService("foo", "fooType");
    s.setId(-101L);
    DbHost h = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    DbRole r = DbTestUtils.createRole("fooRole", h, "RT", s);
    r.setId(-1L); // db fixup
    s.addRole(r);
    // The group-level values c2 and c4 are bound to this single role config group for role type
    // RT.
    DbRoleConfigGroup rcg = s.getSingleRoleConfigGroup("RT");
    // c1 sits on the service, c2 and c4 on the group, and c3 and c5 on the role; only c1 to c3 are
    // attached at first, so each scope holds exactly one value when validated.
    DbConfig c1 = new DbConfig(s, "KEY", "invalid");
    DbConfig c2 = new DbConfig(s, rcg, "KEY", "1");
    DbConfig c3 = new DbConfig(r, "KEY", "4");
    DbConfig c4 = new DbConfig(s, rcg, "KEY", "8");
    DbConfig c5 = new DbConfig(r, "KEY", "11");
    s.addConfig(c1);
    s.addConfig(c2);
    s.addConfig(c3);

    // (service:invalid, -)
    Validation v1 = Iterables.getOnlyElement(p.validate(SHR, ValidationContext.of(s)));
    // "invalid" is not a number and is graded ERROR; getOnlyElement also asserts that exactly one
    // Validation comes back, throwing if there are none or several.
    assertEquals(ValidationState.ERROR, v1.getState());
    assertEquals(c1, v1.getContext().getConfig());

    // (service:1, group:1)
    Validation v2 =
        Iterables.getOnlyElement(p
            .validate(SHR, ValidationContext.of(s, rcg)));
    // With a group context the group value 1 is checked rather than the service's "invalid". 1
    // equals the hard min, so it passes that bound but is below the suggested 4, giving WARNING
    // with the value and softMin as message arguments.
    assertEquals(ValidationState.WARNING, v2.getState());
    assertEquals(c2, v2.getContext().getConfig());
    assertEquals(v2.getMessage(),
        I18n.t("message.configBound.lessThanSuggested", "1", "4"));

    // (role:4, -)
    Validation v3 = Iterables.getOnlyElement(p.validate(SHR, ValidationContext.of(r)));
    // 4 equals softMin, so the suggested lower bound is inclusive; an in-range value yields CHECK
    // and no message.
    assertEquals(ValidationState.CHECK, v3.getState());
    assertEquals(c3, v3.getContext().getConfig());
    assertNull(v3.getMessage());

    // Replaces the group and role values with 8 and 11 while c1 stays on the service, keeping one
    // value per scope.
    s.removeConfig(c2);
    s.removeConfig(c3);
    s.addConfig(c4);
    s.addConfig(c5);

    // (service:8, group:8)
    Validation v4 =
        Iterables.getOnlyElement(p
            .validate(SHR, ValidationContext.of(s, rcg)));
    // 8 is within the hard max 10 but above softMax 6, so it warns with arguments "8" and "6".
    assertEquals(ValidationState.WARNING, v4.getState());
    assertEquals(c4, v4.getContext().getConfig());
    assertEquals(v4.getMessage(), I18n.t("message.configBound.greaterThanSuggested", "8",
        "6"));

    // (role:11, -)
    Validation v5 = Iterables.getOnlyElement(p.validate(SHR, ValidationContext.of(r)));
    // 11 is above the hard max 10, an ERROR whose message carries the value and the max.
    assertEquals(ValidationState.ERROR, v5.getState());
    assertEquals(v5.getMessage(), I18n.t("message.configBound.greaterThan", "11", "10"));


    // Test the edge condition with a feature restriction
    ParamSpec<?> spied = spy(p);
    // The spy keeps p's real behaviour except getDisabledReason; doReturn stubs that method
    // without calling the real one.
    doReturn(DisabledReason.FEATURE).when(spied).getDisabledReason();
    Validation v6 = Iterables.getOnlyElement(spied.validate(SHR, ValidationContext.of(r)));
    // With FEATURE as the disabled reason, the same out-of-range role value 11 is graded CHECK
    // instead of ERROR.
    assertEquals(ValidationState.CHECK, v6.getState());

    // Test the edge condition when disabled for lack of authority
    spied = spy(p);
    // A fresh spy, so the FEATURE stub does not carry over.
    doReturn(DisabledReason.AUTHORITY).when(spied).getDisabledReason();
    Validation v7 = Iterables.getOnlyElement(spied.validate(SHR, ValidationContext.of(r)));
    // AUTHORITY does not relax the check: value 11 still yields ERROR.
    assertEquals(ValidationState.ERROR, v7.getState());
  }

  @Test
  public void testNumericParamSpecCheckCustomMsg() {
    // Four specs share the same bounds, and each overrides the message key for one bound only: p1
    // the hard min, p2 the soft min, p3 the soft max and p4 the hard max.
    ParamSpec<?> p1 =
        getNumericParamSpecBuilder("name", "desc", "KEY", 1, 10, 4, 6)
            .lessThanMinMessage("message.configBound.maxAttemptsAsOne")
            .build();
    ParamSpec<?> p2 =
        getNumericParamSpecBuilder("name", "desc", "KEY", 1, 10, 4, 6)
        .lessThanSoftMinMessage("message.configBound.maxAttemptsAsOne")
        .build();
    ParamSpec<?> p3 =
        getNumericParamSpecBuilder("name", "desc", "KEY", 1, 10, 4, 6)
            .greaterThanSoftMaxMessage("message.configBound.maxAttemptsAsOne")
            .build();

    ParamSpec<?> p4 =
        getNumericParamSpecBuilder("name", "desc", "KEY", 1, 10, 4, 6)
            .greaterThanMaxMessage("message.configBound.maxAttemptsAsOne")
            .build();

    // (service:0, -)
    // (service:1, group:1)
    // (role:4, -)
    // (service:8, group:8)
    // (role:11, -)

    DbService s = new DbService("foo", "fooType");
    s.setId(-101L);
    DbHost h = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    DbRole r = DbTestUtils.createRole("fooRole", h, "RT", s);
    r.setId(-1L); // db fixup
    s.addRole(r);
    DbRoleConfigGroup rcg = s.getSingleRoleConfigGroup("RT");
    // Same layout as the first test except that the service value is 0, below the hard min 1, so
    // service-level validation fails the hard min.
    DbConfig c1 = new DbConfig(s, "KEY", "0");
    DbConfig c2 = new DbConfig(s, rcg, "KEY", "1");
    DbConfig c3 = new DbConfig(r, "KEY", "4");
    DbConfig c4 = new DbConfig(s, rcg, "KEY", "8");
    DbConfig c5 = new DbConfig(r, "KEY", "11");
    s.addConfig(c1);
    s.addConfig(c2);
    s.addConfig(c3);

    // (service:0, -) hard min
    Validation v1 = Iterables.getOnlyElement(p1.validate(SHR, ValidationContext.of(s)));
    // p1's custom key replaces lessThan, and the arguments stay the value "0" and the min "1".
    assertEquals(ValidationState.ERROR, v1.getState());
    assertEquals(c1, v1.getContext().getConfig());
    assertEquals(v1.getMessage(),
        I18n.t("message.configBound.maxAttemptsAsOne", "0", "1"));

    // (service:0, -) hard min
    v1 = Iterables.getOnlyElement(p4.validate(SHR, ValidationContext.of(s)));
    // p4 overrides only the hard-max message, so the hard-min failure keeps the default lessThan
    // key.
    assertEquals(ValidationState.ERROR, v1.getState());
    assertEquals(c1, v1.getContext().getConfig());
    assertEquals(v1.getMessage(), I18n.t("message.configBound.lessThan", "0", "1"));

    // (service:1, group:1) warning on min validation
    Validation v2 =
        Iterables.getOnlyElement(p2
            .validate(SHR, ValidationContext.of(s, rcg)));
    // p2's override applies to the soft-min warning for value 1 against 4.
    assertEquals(ValidationState.WARNING, v2.getState());
    assertEquals(c2, v2.getContext().getConfig());
    assertEquals(v2.getMessage(),
        I18n.t("message.configBound.maxAttemptsAsOne", "1", "4"));

    // (service:1, group:1) less than suggested
    v2 =
        Iterables.getOnlyElement(p4
            .validate(SHR, ValidationContext.of(s, rcg)));
    // The same warning through p4 falls back to the default lessThanSuggested key.
    assertEquals(ValidationState.WARNING, v2.getState());
    assertEquals(c2, v2.getContext().getConfig());
    assertEquals(v2.getMessage(),
        I18n.t("message.configBound.lessThanSuggested", "1", "4"));

    // (role:4, -) role config check
    Validation v3 = Iterables.getOnlyElement(p3.validate(SHR, ValidationContext.of(r)));
    // A value inside the suggested range gives CHECK with no message, so p3's soft-max override is
    // not used.
    assertEquals(ValidationState.CHECK, v3.getState());
    assertEquals(c3, v3.getContext().getConfig());
    assertNull(v3.getMessage());

    s.removeConfig(c2);
    s.removeConfig(c3);
    s.addConfig(c4);
    s.addConfig(c5);

    // (service:8, group:8)
    Validation v4 =
        Iterables.getOnlyElement(p3
            .validate(SHR, ValidationContext.of(s, rcg)));
    // p3's override replaces greaterThanSuggested for 8 above 6.
    assertEquals(ValidationState.WARNING, v4.getState());
    assertEquals(c4, v4.getContext().getConfig());
    assertEquals(v4.getMessage(),
        I18n.t("message.configBound.maxAttemptsAsOne", "8", "6"));

    // (service:8, group:8)
    v4 =
        Iterables.getOnlyElement(p1
            .validate(SHR, ValidationContext.of(s, rcg)));
    // p1 overrides only the hard min, so the soft-max warning keeps its default key.
    assertEquals(ValidationState.WARNING, v4.getState());
    assertEquals(c4, v4.getContext().getConfig());
    assertEquals(v4.getMessage(), I18n.t("message.configBound.greaterThanSuggested", "8",
        "6"));

    // (role:11, -) hard max
    Validation v5 = Iterables.getOnlyElement(p4.validate(SHR, ValidationContext.of(r)));
    // p4's override replaces greaterThan for 11 above 10, keeping the arguments "11" and "10".
    assertEquals(ValidationState.ERROR, v5.getState());
    assertEquals(v5.getMessage(),
        I18n.t("message.configBound.maxAttemptsAsOne", "11", "10"));


    // (role:11, -) hard max
    v5 = Iterables.getOnlyElement(p1.validate(SHR, ValidationContext.of(r)));
    // Through p1 the hard-max failure keeps the default greaterThan key.
    assertEquals(ValidationState.ERROR, v5.getState());
    assertEquals(v5.getMessage(), I18n.t("message.configBound.greaterThan", "11", "10"));
  }

  /**
   * Equivalent of calling NumericParamSpec.builder()... with the given display name, description,
   * template name, bounds and suggested bounds, marked as required.
   */
  private NumericParamSpec.Builder<?> getNumericParamSpecBuilder(String dname,
      String desc,
      String key,
      long min,
      long max,
      long softMin,
      long softMax) {
    // templateName receives the key argument, and the tests pass "KEY", the same key their
    // DbConfig entries use; the display name and description are given as message keys.
    return NumericParamSpec.builder().displayNameKey(dname).descriptionKey(desc)
        .templateName(key).required(true).min(min).max(max)
        .softMin(softMin).softMax(softMax);
  }

}
