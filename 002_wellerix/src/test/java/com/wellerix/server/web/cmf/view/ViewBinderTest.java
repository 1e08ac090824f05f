/*
 * Loads a JSON view fixture, parses it into one unbound View, and binds that same View in turn to
 * mocked host, service, role and cluster objects through ViewBinder. Each bind is checked against
 * the tsquery of a different plot index, so the order of plots in the fixture matters.
 */
package com.wellerix.server.web.cmf.view;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.junit.Test;

public class ViewBinderTest {
  private final String VIEW_JSON;
  public ViewBinderTest() {
    URL url = getClass().getResource("view-binder-fixture.json");
    File fixture = new File(url.getFile());
    // Any read failure is swallowed and this placeholder becomes VIEW_JSON, so an unreadable
    // fixture shows up in testBinding instead of failing the constructor.
    String json = "initialization failed";
    try {
      json  = CharStreams.toString(new InputStreamReader(new FileInputStream(fixture)));
    } catch (Exception ex) {
    }
    VIEW_JSON = json;
  }

  @Test
  public void testBinding() {
    View unbound = View.fromJson(VIEW_JSON);

    DbHost host = mock(DbHost.class);
    DbCluster cluster = mock(DbCluster.class);

    when(host.getHostId()).thenReturn("host-id");
    when(host.getName()).thenReturn("host-name");
    when(host.getCluster()).thenReturn(cluster);
    // The cluster id is a Long, yet the expected host query carries it quoted as clusterId="5".
    when(cluster.getId()).thenReturn(new Long(5));
    when(cluster.getName()).thenReturn("cluster-name");

    // The host query takes its clusterId from the cluster mock returned by host.getCluster(), so
    // both mocks must be stubbed before this bind.
    View hostBound = new ViewBinder().bind(unbound, host);
    // We'll just check the first Plot, since it's not something special.
    assertEquals("ts(SELECT * where hostId=\"host-id\" and clusterId=\"5\")",
        hostBound.getPlots().get(0).getTsquery());

    DbService service = mock(DbService.class);
    when(service.getName()).thenReturn("service-name");

    // With null as the third argument, only the service name is expected in the bound query.
    View serviceBound = new ViewBinder().bind(unbound, service, null);
    assertEquals("ts(SELECT * where serviceName=\"service-name\")",
        serviceBound.getPlots().get(2).getTsquery());

    DbRole role = mock(DbRole.class);
    when(role.getName()).thenReturn("role-name");
    when(role.getService()).thenReturn(service);
    when(role.getHost()).thenReturn(host);

    // For a role, the expected query joins the role name, its service's name and its host's id
    // with AND, all taken from the mocks stubbed above.
    View roleBound = new ViewBinder().bind(unbound, role);
    assertEquals(
        "ts(SELECT * where roleName=\"role-name\" AND serviceName=\"service-name\" AND hostId=\"host-id\")",
        roleBound.getPlots().get(1).getTsquery());

    View clusterBound = new ViewBinder().bind(unbound, cluster);
    assertEquals("ts(SELECT * where clusterId=\"5\")",
        clusterBound.getPlots().get(3).getTsquery());
  }
}
