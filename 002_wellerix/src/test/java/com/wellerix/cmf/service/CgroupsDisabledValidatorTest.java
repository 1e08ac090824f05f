/*
 * Tests expect the cgroups-disabled validator to return nothing unless the context is at host
 * level, the host does not enable resource management, and a role on that host sets cgroups-like
 * values; in that case it returns exactly one warning for that context. Unstubbed Mockito calls
 * supply the defaults: a null level, and an empty config map or role collection.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for CgroupsDisabledValidator, a specific Validator implementation for
 * warning when cgroups are disabled and the user has managed roles with
 * cgroups-like configurations.
 */
@RunWith(MockitoJUnitRunner.class)
public class CgroupsDisabledValidatorTest {

  @Mock private ServiceHandlerRegistry shr;
  @Mock private ValidationContext context;
  @Mock private DbHost host;
  @Mock private DbRole role;

  private Validator validator = new CgroupsDisabledValidator();

  @Before
  public void commonMocking() {
    // The host name is stubbed for every test so that the expected warning message can be built
    // from it.
    when(host.getName()).thenReturn("foo");
  }

  @Test
  public void testWrongLevel() {
    // getLevel is not stubbed, so Mockito returns null and the level is not HOST.
    assertEquals(Collections.<Validation>emptyList(),
        validator.validate(shr, context));
  }

  @Test
  public void testCgEnabled() {
    when(context.getLevel()).thenReturn(ConfigScope.HOST);
    when(context.getHost()).thenReturn(host);
    // The enabled flag is set to "true" under the parameter's template name, which is the key the
    // validator reads from the host config map.
    when(host.getConfigsMap())
        .thenReturn(ImmutableMap.of(ResourceManagementParams.ENABLED.getTemplateName(), "true"));

    assertEquals(Collections.<Validation>emptyList(),
        validator.validate(shr, context));
  }

  @Test
  public void testCgDisabledNoRoles() {
    when(context.getLevel()).thenReturn(ConfigScope.HOST);
    when(context.getHost()).thenReturn(host);
    // Host configs and roles are unstubbed, so they come back empty and there is nothing to warn
    // about.
    assertEquals(Collections.<Validation>emptyList(),
        validator.validate(shr, context));
  }

  @Test
  public void testCgDisabledWithRolesNoConfigs() {
    when(context.getLevel()).thenReturn(ConfigScope.HOST);
    when(context.getHost()).thenReturn(host);
    when(host.getRoles()).thenReturn(ImmutableSet.of(role));
    // The role's config map is unstubbed and empty, so a role without cgroups-like values still
    // gives no warning.
    assertEquals(Collections.<Validation>emptyList(),
        validator.validate(shr, context));
  }

  @Test
  public void testCgDisabledWithRolesAndConfigs() {
    when(context.getLevel()).thenReturn(ConfigScope.HOST);
    when(context.getHost()).thenReturn(host);
    when(host.getRoles()).thenReturn(ImmutableSet.of(role));
    when(role.getConfigsMap()).thenReturn(
        ImmutableMap.of(ResourceManagementParams.CPU_SHARES.getTemplateName(), "1234",
            ResourceManagementParams.IO_WEIGHT.getTemplateName(), "100"));

    // getOnlyElement fails unless exactly one validation comes back, here from one role with both
    // CPU shares and IO weight set.
    Validation v = Iterables.getOnlyElement(validator.validate(shr, context));
    assertEquals(context, v.getContext());
    assertEquals(ValidationState.WARNING, v.getState());
    assertEquals(MessageWithArgs.of("message.cgroupsDisabledValidator.warn",
        host.getName()), v.getMessageWithArgs());
  }
}
