/*
 * Tests a validator that compares the memory committed by a host's roles against that host's
 * physical memory. Each role's memory comes from its role handler's computed host resources.
 * testWrongScopes checks that every scope other than HOST yields no results. testValidate grows
 * one mocked host's role set step by step and asserts CHECK or WARNING after each step.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.service.mgmt.HostParams.MEMORY_OVERCOMMITTED_VALIDATOR_THRESHOLD;
import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.service.HostResources.MemoryResource;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class MemoryOvercommittedValidatorTest {
  private final Validator v = new MemoryOvercommittedValidator();

  @Test
  public void testWrongScopes() {
    // Each scope except HOST and UNKNOWN is validated with a null handler registry and must
    // produce an empty result.
    for (ConfigScope scope : ConfigScope.values()) {
      ValidationContext vc;
      switch (scope) {
        case SERVICE:
          vc = ValidationContext.of(mock(DbService.class));
          break;
        case ROLE_CONFIG_GROUP:
          vc = ValidationContext.of(
              mock(DbService.class),
              mock(DbRoleConfigGroup.class));
          break;
        // The mocked role is stubbed to return a service so the context built from it has one.
        case ROLE:
          DbRole role = mock(DbRole.class);
          DbService svc = mock(DbService.class);
          when(role.getService()).thenReturn(svc);
          vc = ValidationContext.of(role);
          break;
        case HOST:
          continue;
        case CONFIG_CONTAINER:
          vc = ValidationContext.of(mock(DbConfigContainer.class));
          break;
        case CLUSTER:
          vc = ValidationContext.of(mock(DbCluster.class));
          break;
        case UNKNOWN:
          continue;
        case EXTERNAL_ACCOUNT:
          vc = ValidationContext.of(mock(DbExternalAccount.class));
          break;
        // Any scope added to the enum later fails this test until it gets its own case here.
        default:
          throw new IllegalStateException("Unknown config scope " + scope);
      }

      assertTrue(v.validate(null, vc).isEmpty());
    }
  }

  /**
   * Each byte count becomes one mocked memory resource of a new role. That role's host resources
   * are stubbed on the shared role handler. The role is added to the set the host already returns,
   * so roles accumulate across calls. This needs getRoles to be stubbed with a mutable set first.
   */
  private void addRole(RoleHandler rh, DbHost host, Long ... memoryResources) {
    HostResources hr = mock(HostResources.class);
    List<HostResources.MemoryResource> resources = Lists.newArrayList();
    for (Long bytes : memoryResources) {
      MemoryResource resource = mock(MemoryResource.class);
      when(resource.getBytes()).thenReturn(bytes);
      resources.add(resource);
    }
    when(hr.getMemory()).thenReturn(resources);
    DbRole r = mock(DbRole.class);
    when(rh.computeHostResources(r)).thenReturn(hr);
    Set<DbRole> existing = host.getRoles();
    existing.add(r);
    when(host.getRoles()).thenReturn(existing);
  }

  @Test
  public void testValidate() {
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    RoleHandler rh = mock(RoleHandler.class);
    when(shr.getRoleHandler(any(DbRole.class))).thenReturn(rh);
    DbHost h = mock(DbHost.class);
    // A mutable HashSet, so that addRole can add to it later.
    when(h.getRoles()).thenReturn(Sets.newHashSet());
    ValidationContext vc = ValidationContext.of(h);

    // No memory and no roles.
    assertEquals(ValidationState.CHECK,
        getOnlyElement(v.validate(shr, vc)).getState());

    // With memory and roles well below the total memory
    when(h.getTotalPhysMemBytes()).thenReturn(1000l);
    // After both roles, 300 plus 400 bytes, 700 of the 1000 are committed.
    addRole(rh, h, 100l, 200l);
    addRole(rh, h, 100l, 200l, 100l);
    assertEquals(ValidationState.CHECK,
        getOnlyElement(v.validate(shr, vc)).getState());

    // More roles, still not overcommitted
    addRole(rh, h, 100l);
    // 800 of 1000 bytes committed still yields CHECK.
    assertEquals(ValidationState.CHECK,
        getOnlyElement(v.validate(shr, vc)).getState());

    // One more byte committed. Warning.
    addRole(rh, h, 1l);
    // 801 of 1000 bytes committed is the first total here that yields WARNING.
    assertEquals(ValidationState.WARNING,
        getOnlyElement(v.validate(shr, vc)).getState());

    // Now with a threshold set.
    when(h.getConfigsMap()).thenReturn(ImmutableMap.of(
        MEMORY_OVERCOMMITTED_VALIDATOR_THRESHOLD.getTemplateName(),
        String.valueOf(1)));
    // With the host's threshold config set to "1", the same 801 committed bytes yield CHECK again.
    assertEquals(ValidationState.CHECK,
        getOnlyElement(v.validate(shr, vc)).getState());
  }
}
