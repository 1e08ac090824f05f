/*
 * Checks ServiceMenuBuilder's top-level item counts for several service types, and that the
 * instances tab is left out when there are no role handlers. mockRole attaches mocked roles to a
 * real DbService so the builder sees them through the service. mockServiceHandler supplies the
 * handler the builder is given. Each test builds its own service, cluster and roles, so no state
 * is shared between tests.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ServiceMenuBuilderTest extends MockBaseTest {

  @Test
  public void testMgmtServiceMenu() {
    ServiceMenuBuilder menuBuilder = new ServiceMenuBuilder();
    DbService service = new DbService("serviceName", "MGMT");
    List<MenuItem> menuItems = menuBuilder.getTopLevelMenuItems(service,
        mockServiceHandler(service, true));
    // An MGMT service with no cluster and no roles gives 9 items.
    Assert.assertEquals(9, menuItems.size());
  }

  @Test
  public void testMapReduceServiceMenu() {
    ServiceMenuBuilder menuBuilder = new ServiceMenuBuilder();
    DbCluster cluster = new DbCluster("some cluster", 4L);
    DbService service = new DbService("serviceName", "MAPREDUCE");
    service.setCluster(cluster);

    // A single JobTracker role on a MAPREDUCE service in a cluster gives 10 items.
    mockRole(service, "Some JobTracker", MapReduceServiceHandler.RoleNames.JOBTRACKER.name());

    List<MenuItem> menuItems = menuBuilder.getTopLevelMenuItems(service,
        mockServiceHandler(service, true));
    Assert.assertEquals(10, menuItems.size());
  }

  @Test
  public void testHdfsServiceMenu() {
    ServiceMenuBuilder menuBuilder = new ServiceMenuBuilder();
    DbCluster cluster = new DbCluster("some cluster", 4L);
    DbService service = new DbService("serviceName", "HDFS");
    service.setCluster(cluster);

    mockRole(service, "NN1", HdfsServiceHandler.RoleNames.NAMENODE.name());
    // Two NameNode roles, each on its own mocked host ("NN1host", "NN2host").
    mockRole(service, "NN2", HdfsServiceHandler.RoleNames.NAMENODE.name());

    List<MenuItem> menuItems = menuBuilder.getTopLevelMenuItems(service,
        mockServiceHandler(service, true));
    // Ten items for the HDFS service with two NameNodes.
    Assert.assertEquals(10, menuItems.size());
  }

  @Test
  public void testOozieServiceMenu() {
    ServiceMenuBuilder menuBuilder = new ServiceMenuBuilder();
    DbCluster cluster = new DbCluster("some cluster", 5L);
    DbService oozie = new DbService("oozie1", "OOZIE");
    oozie.setCluster(cluster);
    // Sets Oozie's load balancer config to "foo:5000" alongside two Oozie server roles.
    oozie.addConfig(new DbConfig(oozie, 
        OozieParams.OOZIE_LOAD_BALANCER.getTemplateName(), "foo:5000"));

    mockRole(oozie, "OS1", OozieServiceHandler.RoleNames.OOZIE_SERVER.name());
    mockRole(oozie, "OS2", OozieServiceHandler.RoleNames.OOZIE_SERVER.name());

    List<MenuItem> menuItems = menuBuilder.getTopLevelMenuItems(oozie,
        mockServiceHandler(oozie, true));
    // The Oozie case expects 9 items.
    Assert.assertEquals(9, menuItems.size());
  }

  @Test
  public void testInstancesTabOmittedWhenNoRoleHandlers() {
    DbService service = new DbService("service1", "AWS_S3");
    Map<CmfPath.Type, String> tabs =
        ServiceMenuBuilder.getMainTopLevelTabs(service,
            mockServiceHandler(service, false));
    // With no role handlers stubbed, getMainTopLevelTabs must have no entry under the DETAILS key.
    // The failure message calls this the instances tab.
    Assert.assertNull("instances tab should not be present", tabs.get(CmfPath.Type.DETAILS));
  }

  /**
   * Each call adds a fresh mock role of the given type with its own mock host, named name+"host",
   * and exactly one mock process that has one status link. Because addRole runs on the real
   * service, the builder finds the role through the service and not through a stub.
   */
  private DbRole mockRole(DbService service, String name, String type) {
    DbRole role = Mockito.mock(DbRole.class);
    DbProcess process = Mockito.mock(DbProcess.class);
    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getName()).thenReturn(name + "host");
    Mockito.when(role.getService()).thenReturn(service);
    Mockito.when(role.getHost()).thenReturn(host);
    Mockito.when(role.getRoleType()).thenReturn(type);
    Mockito.when(role.getImmutableProcesses()).thenReturn(ImmutableSet.of(process));
    Mockito.when(process.getStatusLinks()).thenReturn(ImmutableMap.of("status", "SomeFancyStatusLinkUrl"));
    Mockito.when(host.getShortDisplayName()).thenReturn("Some Name that I don't care");

    service.addRole(role);
    return role;
  }

  /**
   * When addMockRoleHandler is true, the handler returns a single mock role handler and one
   * external link. The link is stubbed only for this exact service argument. When false,
   * getRoleHandlers is left unstubbed and returns Mockito's default.
   */
  private ServiceHandler mockServiceHandler(DbService service,
                                            boolean addMockRoleHandler) {
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    if (addMockRoleHandler) {
      RoleHandler rh = Mockito.mock(RoleHandler.class);
      Mockito.when(sh.getRoleHandlers()).thenReturn(ImmutableList.of(rh));
      Map<String, String> linksMap = ImmutableMap.of("Service Web Link", "http://rolehost:1234/");
      Mockito.when(sh.getExternalLinks(service)).thenReturn(linksMap);
    }
    return sh;
  }
}
