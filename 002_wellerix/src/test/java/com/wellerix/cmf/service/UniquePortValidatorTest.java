/*
 * Tests UniquePortValidator using Mockito mocks only. testWrongScopes builds a context for each
 * scope except HOST and UNKNOWN and requires an empty result. testValidate builds one host whose
 * roles claim ports through mocked HostResources and counts the results. addRole grows the host's
 * mutable role set, so each later validate call sees every role added so far.
 */
package com.wellerix.cmf.service;

import static com.google.common.collect.Lists.newArrayList;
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
import com.wellerix.cmf.service.HostResources.PortResource;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * A unit test for {@link UniquePortValidator}.
 */
public class UniquePortValidatorTest {
  private final Validator v = new UniquePortValidator();

  @Test
  public void testWrongScopes() {
    for (ConfigScope scope : ConfigScope.values()) {
      ValidationContext vc;
      switch (scope) {
      case SERVICE:
        vc = ValidationContext.of(mock(DbService.class));
        break;
      case ROLE_CONFIG_GROUP:
        vc = ValidationContext.of(mock(DbService.class), mock(DbRoleConfigGroup.class));
        break;
      case ROLE:
        DbRole role = mock(DbRole.class);
        DbService svc = mock(DbService.class);
        // Unstubbed mock methods return null, so the role mock is given a service mock to return
        // from getService().
        when(role.getService()).thenReturn(svc);
        vc = ValidationContext.of(role);
        break;
      case CONFIG_CONTAINER:
        vc = ValidationContext.of(mock(DbConfigContainer.class));
        break;
      case CLUSTER:
        vc = ValidationContext.of(mock(DbCluster.class));
        break;
      case EXTERNAL_ACCOUNT:
        vc = ValidationContext.of(mock(DbExternalAccount.class));
        break;
      case HOST:
      case UNKNOWN:
        continue;
      // A ConfigScope constant with no case in this switch makes the test fail.
      default:
        throw new IllegalStateException("Unknown config scope " + scope);
      }
      // Each of these contexts must give an empty result, with a null registry passed in.
      assertTrue(v.validate(null, vc).isEmpty());
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private void addRole(RoleHandler rh, DbHost host, Integer... ports) {
    // Each port becomes a PortResource owned by the new role and returned through
    // rh.computeHostResources(r); the role is added to the set host.getRoles() already returns, so
    // roles build up across calls.
    DbRole r = mock(DbRole.class);
    HostResources hr = mock(HostResources.class);
    List<PortResource> resources = newArrayList();
    for (Integer port : ports) {
      PortResource resource = mock(PortResource.class);
      when(resource.getPort()).thenReturn(port);
      when(resource.getRole()).thenReturn(r);
      resources.add(resource);
    }
    when(hr.getPorts()).thenReturn(resources);
    when(rh.computeHostResources(r)).thenReturn(hr);
    Set<DbRole> existing = host.getRoles();
    existing.add(r);
    when(host.getRoles()).thenReturn(existing);
  }

  /**
   * Requires exactly numErrors results, every one in state ERROR.
   */
  private void assertNumErrors(Collection<Validation> results, int numErrors) {
    assertEquals(numErrors, results.size());
    for (Validation res : results) {
      assertEquals(ValidationState.ERROR, res.getState());
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Test
  public void testValidate() {
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    RoleHandler rh = mock(RoleHandler.class);
    // Every role resolves to this one RoleHandler mock, whose computeHostResources is stubbed per
    // role in addRole.
    when(shr.getRoleHandler(any(DbRole.class))).thenReturn(rh);
    DbHost h = mock(DbHost.class);
    when(h.getRoles()).thenReturn(Sets.<DbRole> newHashSet());
    ValidationContext vc = ValidationContext.of(h);

    // First let's make sure that we return CHECK with no roles, since a host with no
    // roles is valid.
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(v.validate(shr, vc)).getState());

    addRole(rh, h, 1, 2, 3);
    addRole(rh, h, 4, 5, 6);

    // Now let's make sure that we return CHECK again, now that we have a host with 2
    // roles and disjoint ports
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(v.validate(shr, vc)).getState());

    // Now let's test the case where n roles (n >= 2) claim a port.
    addRole(rh, h, 3);
    // Port 3 is now claimed by the first and third roles, giving one ERROR per claiming role: 2.
    assertNumErrors(v.validate(shr, vc), 2);
    addRole(rh, h, 3, 1);
    // The fourth role claims 3 and 1: port 3 has three claimants and port 1 has two, so 3 + 2 = 5
    // errors, one per role per shared port.
    assertNumErrors(v.validate(shr, vc), 5);
  }
}
