/*
 * Checks that the listener regenerates credentials and clears merged keytabs only when a load
 * balancer is added to or removed from a Hue service that uses SPNEGO. Setup creates two Hue
 * services on separate hosts, each with a server and a keytab renewer role. The listener is a spy,
 * so its real logic runs while verify counts regenerateCredentials calls. Each step resets all
 * four keytabs to a non-null marker and then checks which ones came back null. Creates and deletes
 * must trigger regeneration and clear only the SPNEGO service's roles; updates and non-SPNEGO
 * services must trigger nothing.
 */
package com.wellerix.cmf.service.hue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.hue.HueServiceHandler.RoleNames;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class HueLoadBalancerSpnegoRoleUpdateListenerTest extends MockBaseTest {
  /**
   * Any non-null value works here; the assertions only compare against null.
   */
  private static byte[] INITIAL = "initial".getBytes();

  private HueLoadBalancerSpnegoRoleUpdateListener listener;

  /**
   * Increments for every created entity, so clusters, hosts, services and roles all get distinct
   * ids.
   */
  private long id = 0;
  private DbCluster cluster;
  private DbHost h1, h2;
  private DbService hue1;
  private DbRole server1, renewer1;
  private DbService hue2;
  private DbRole server2, renewer2;

  @Before
  public void setupTest() {
    // Uses the earliest release in the handler's SINCE range, so the load balancer role type is
    // supported in this cluster.
    cluster = createCluster(id++, "cluster", HueLoadBalancerRoleHandler.SINCE.lowerEndpoint());
    h1 = createHost(id++, "h1", "h1", cluster);
    h2 = createHost(id++, "h2", "h2", cluster);

    hue1 = createService(id++, "hue1", "HUE", cluster);
    server1 = createRole(id++, RoleNames.HUE_SERVER.name(), h1, hue1);
    renewer1 = createRole(id++, RoleNames.KT_RENEWER.name(), h1, hue1);

    hue2 = createService(id++, "hue2", "HUE", cluster);
    server2 = createRole(id++, RoleNames.HUE_SERVER.name(), h2, hue2);
    renewer2 = createRole(id++, RoleNames.KT_RENEWER.name(), h2, hue2);

    // Let the keytab-related methods of the DbRole mocks use their real implementation
    doCallRealMethod().when(server1).setMergedKeytab(any(byte[].class));
    doCallRealMethod().when(renewer1).setMergedKeytab(any(byte[].class));
    doCallRealMethod().when(server2).setMergedKeytab(any(byte[].class));
    doCallRealMethod().when(renewer2).setMergedKeytab(any(byte[].class));

    // Without the real getter, the mocked role would return null no matter what was set, and the
    // null checks in the tests would prove nothing.
    when(server1.getMergedKeytab()).thenCallRealMethod();
    when(renewer1.getMergedKeytab()).thenCallRealMethod();
    when(server2.getMergedKeytab()).thenCallRealMethod();
    when(renewer2.getMergedKeytab()).thenCallRealMethod();

    // A spy rather than a plain mock, so onRoleTypeUpdate really runs and regenerateCredentials
    // can still be verified.
    listener = spy(new HueLoadBalancerSpnegoRoleUpdateListener(sdp));
  }

  /**
   * Tests that adding, updating or removing a load balancer for non-SPNEGO Hue instances
   * does not trigger credentials regeneration.
   */
  @Test
  public void testCUDLoadBalancerWithoutSpnego() {
    // hue1 has no AUTH_BACKEND config here, so SPNEGO is not in use.
    DbRole lb = createRole(id++, RoleNames.HUE_LOAD_BALANCER.name(), h1, hue1);

    // RoleChange takes the old role and then the new one: null then lb is a create, lb then lb an
    // update, and lb then null a delete.
    RoleChange rc = new RoleChange(null, lb);
    listener.onRoleTypeUpdate(em, rc);
    // never() counts every call made so far, so each check covers all the earlier steps too.
    verify(listener, never()).regenerateCredentials(em);

    rc = new RoleChange(lb, lb);
    listener.onRoleTypeUpdate(em, rc);
    verify(listener, never()).regenerateCredentials(em);

    rc = new RoleChange(lb, null);
    listener.onRoleTypeUpdate(em, rc);
    verify(listener, never()).regenerateCredentials(em);
  }

  /**
   * Resetting before each step means a null keytab afterwards can only come from that step.
   */
  private void setupKeytabs() {
    server1.setMergedKeytab(INITIAL);
    renewer1.setMergedKeytab(INITIAL);
    server2.setMergedKeytab(INITIAL);
    renewer2.setMergedKeytab(INITIAL);
  }

  @Test
  public void testCUDLoadBalancerWithSpnego() {
    // times() counts every call made since the spy was created, so the expected count builds up: 1
    // after create, still 1 after update, 2 after delete.
    int invokeCount = 0;
    // Only hue1 uses the SPNEGO backend, so hue2 serves as the control.
    createConfig(hue1, HueParams.AUTH_BACKEND, "desktop.auth.backend.SpnegoDjangoBackend");
    // The balancer sits on h2 but belongs to hue1; hue1's roles on h1 are cleared while hue2's
    // server on h2 keeps its keytab, so clearing follows the service, not the host.
    DbRole lb = createRole(id++, RoleNames.HUE_LOAD_BALANCER.name(), h2, hue1);

    // Create
    setupKeytabs();
    listener.onRoleTypeUpdate(em, new RoleChange(null, lb));
    verify(listener, Mockito.times(++invokeCount)).regenerateCredentials(em);
    assertNull(server1.getMergedKeytab());
    assertNull(renewer1.getMergedKeytab());
    assertNotNull(server2.getMergedKeytab());
    assertNotNull(renewer2.getMergedKeytab());

    // Update
    setupKeytabs();
    listener.onRoleTypeUpdate(em, new RoleChange(lb, lb));
    // An update leaves the count unchanged and keeps all four keytabs.
    verify(listener, Mockito.times(invokeCount)).regenerateCredentials(em);
    assertNotNull(server1.getMergedKeytab());
    assertNotNull(renewer1.getMergedKeytab());
    assertNotNull(server2.getMergedKeytab());
    assertNotNull(renewer2.getMergedKeytab());

    // Delete
    setupKeytabs();
    listener.onRoleTypeUpdate(em, new RoleChange(lb, null));
    verify(listener, Mockito.times(++invokeCount)).regenerateCredentials(em);
    assertNull(server1.getMergedKeytab());
    assertNull(renewer1.getMergedKeytab());
    assertNotNull(server2.getMergedKeytab());
    assertNotNull(renewer2.getMergedKeytab());
  }
}
