/*
 * Checks that RoletypeConfigValidator reports a role-type parameter whose value differs between
 * instances of one role type in a service. Mocks chain the service handler to one role handler
 * with one StringParamSpec, and the service to two roles, each with its own config map. Stubbing
 * extractFromStringMap per map controls the value each instance appears to have.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Map;

import org.junit.Test;

/**
 * This tests the roletype config validator that all config params are the same for all instances of a role
 *
 */
public class RoletypeConfigValidatorTest {
  private static final String RT = "fooRoleType";
  private static final String DISP = "paramDisplayName";

  @Test
  public void testValidate() throws ParamParseException {
    ServiceHandler sh = mock(ServiceHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    // This name links the role handler to the roles that getRolesWithType returns.
    when(rh.getRoleName()).thenReturn(RT);
    StringParamSpec ps = mock(StringParamSpec.class);
    when(ps.getDisplayName()).thenReturn(DISP);
    when(rh.getRoletypeParams()).thenReturn(ImmutableSet.of(ps));
    when(sh.getRoleHandlers()).thenReturn(ImmutableSet.<RoleHandler>of(rh));
    DbService s = mock(DbService.class);
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    DbRole r1 = mock(DbRole.class);
    DbRole r2 = mock(DbRole.class);
    when(s.getRolesWithType(RT)).thenReturn(ImmutableSet.of(r1, r2));
    Map<String,String> conf1 = mock(Map.class);
    Map<String,String> conf2 = mock(Map.class);
    when(r1.getConfigsMap()).thenReturn(conf1);
    when(r2.getConfigsMap()).thenReturn(conf2);
    // "foo" versus "bar" makes the two instances disagree, so the first validation must fail.
    when(ps.extractFromStringMap(conf1, CdhReleases.CDH5_0_0)).thenReturn("foo");
    when(ps.extractFromStringMap(conf2, CdhReleases.CDH5_0_0)).thenReturn("bar");

    RoletypeConfigValidator val = new RoletypeConfigValidator(sh);

    /*
     * Fails with 2 instances of a Role where one param is not equal among the two
     */
    ValidationContext vc = mock(ValidationContext.class);
    when(vc.getService()).thenReturn(s);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    // The expected message carries the parameter's display name and the role type humanized with a
    // count of 2, one for each instance.
    assertEquals(
      I18n.t(MessageWithArgs.of("message.roletypeConfigValidator.differentValues", DISP,
          Humanize.humanizeRoleTypeWithCount(RT, 2))),
      Iterables.getOnlyElement(val.validate(shr, vc)).getMessage());

    /*
     * Succeeds in case both instances are equal
     */
    when(ps.extractFromStringMap(conf2, CdhReleases.CDH5_0_0)).thenReturn("foo");
    // conf2 has just been restubbed to "foo", so both instances now agree and the same context
    // must produce no messages.
    assertTrue(val.validate(shr, vc).isEmpty());
  }

}
