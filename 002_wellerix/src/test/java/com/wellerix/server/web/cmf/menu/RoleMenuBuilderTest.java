/*
 * Exercises RoleMenuBuilder's top-level menu for a Hue server role and an alert publisher role.
 * The first test records the menu size without Knox. It then sets up a Knox service and a Knox
 * auth backend config and checks that the size stays the same. The second test only checks that
 * building the menu completes without throwing.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class RoleMenuBuilderTest extends MockBaseTest {

  @Test
  public void test() {
    RoleMenuBuilder menuBuilder = new RoleMenuBuilder();
    DbRole role = new DbRole("roleHueServer", "HUE_SERVER");
    DbHost host = new DbHost("hostID1", "localhost", "127.0.0.1", "/default");
    final DbCluster cluster = new DbCluster("cluster1", 7L);
    final DbProcess process = new DbProcess("processName");

    role.setHost(host);
    host.setCluster(cluster);
    // The process holds the status link set below.
    role.addProcess(process);

    RoleHandler rh = Mockito.mock(RoleHandler.class);

    DbService hueService = new DbService("hueService", "HUE");
    DbService knoxService = new DbService("knoxService", "KNOX");
    role.setService(hueService);
    hueService.setCluster(cluster);
    process.setStatusLinks(ImmutableMap.of("status", "http://statusLink"));
    // First build, with no Knox lookup stubbed on em; its size becomes the baseline.
    List<MenuItem> menuItems = menuBuilder.getTopLevelMenuItems(role, rh);
    // Empty cluster for dependents
    int menuSizeWithoutKnox = menuItems.size();

    // Knox service added
    knoxService.setCluster(cluster);
    // Associate access with this cluster
    Mockito.when(em.findServicesInClusterByType(knoxService.getCluster(), "KNOX"))
        .thenReturn(Arrays.asList(new DbService[1]));

    // Use Knox for AuthBackend
    DbConfig config = new DbConfig(hueService, HueParams.AUTH_BACKEND.getTemplateName(),
        "desktop.auth.backend.KnoxSpnegoDjangoBackend");
    hueService.addConfig(config);

    menuItems = menuBuilder.getTopLevelMenuItems(role, rh);
    // Enabling Knox must leave the number of top-level items unchanged.
    Assert.assertEquals(menuSizeWithoutKnox, menuItems.size());
  }

  @Test
  public void testAlertPublisherMenu() {
    RoleMenuBuilder menuBuilder = new RoleMenuBuilder();
    DbRole role = new DbRole("roleName", MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name());
    DbHost host = new DbHost("hostID1", "localhost", "127.0.0.1", "/default");
    role.setHost(host);
    DbService service = new DbService("serviceName", "MGMT");
    role.setService(service);

    RoleHandler rh = Mockito.mock(RoleHandler.class);

    // There is no assertion; the test fails only if building the menu throws.
    menuBuilder.getTopLevelMenuItems(role, rh);
  }
}
