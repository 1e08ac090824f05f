/*
 * Walks every registered ServiceHandler and, for each JVM-based daemon role, builds a minimal
 * in-memory model of one host, one service and one role. It then checks three things in turn: the
 * role's resources include a stacks directory, that same path appears among the role's host
 * resources, and the role lists the stack monitor properties file as refreshable. The first check
 * to fail stops the test with the handler's class name.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.StacksDirectoryResource;
import com.wellerix.cmf.service.HostResources.PathResource;
import com.wellerix.server.cmf.MockBaseTest;

import java.util.Map;

import org.junit.Test;

public class StacksDirectoryResourceTest extends MockBaseTest {

  /**
   * Make sure that each role which defines a stacks directory resource declares the relative
   * directory as a host resource <i>and</i> defines a refreshable config file for the stacks
   * config.
   */
  @Test
  public void testStacksDirectoryResources() {
    // One ALL_HOSTS container is shared by the hosts of every iteration; each iteration makes its
    // own host.
    DbConfigContainer allHostsContainer =
        new DbConfigContainer(ConfigContainerType.ALL_HOSTS);

    for (ServiceHandler sh: shr.getAll()) {

      DbCluster cl = null;
      // A cluster is only attached when the service is a cluster member, and it is created at the
      // handler's own version.
      if (sh.isClusterMember()) {
        cl = new DbCluster("foo", sh.getVersion());
      }

      // Create a host/rack.
      DbHost h = new DbHost("foo", "foo", "1.2.3.4", "/default");
      h.setConfigContainer(allHostsContainer);

      // Setup a service.
      DbService s = new DbService("foo", sh.getServiceType());
      s.setCluster(cl);

      // Setup a base role config group.
      DbRoleConfigGroup group = new DbRoleConfigGroup("GATEWAY", "base");
      group.setBase(true);
      s.addRoleConfigGroup(group);

      // Setup a role for each RoleHandler and fetch its configs.
      for (RoleHandler rh: sh.getRoleHandlers()) {
        DbRole r = new DbRole("bar", rh.getRoleName());
        r.setHost(h);
        h.addRole(r);
        r.setService(s);
        s.addRole(r);

        Map<String, Object> configData =
            HandlerUtil.getConfigs(sh, r.getService(), r, rh);
        // Adds the configs that LogDirectoryResourceTest marks as required, so that makeResources
        // can run on this model.
        LogDirectoryResourceTest.addRequiredConfigs(configData);

        // Only JVM based daemon roles are checked.
        if (rh instanceof AbstractDaemonRoleHandler &&
            ((AbstractDaemonRoleHandler) rh).isJVMBased()) {

          // Holds the path of the first StacksDirectoryResource found, and stays null if the role
          // produces none.
          String stacksDirectory = null;
          DaemonRoleHandler sps = spy((DaemonRoleHandler) rh);
          // The spy stubs isWebUISSLEnabled to false for this role. doReturn avoids calling the
          // real method while stubbing.
          doReturn(false).when(sps).isWebUISSLEnabled(r);
          for (ResourceUnion ru: sps.makeResources(r, configData)) {
            if (ru.getDirectory() instanceof StacksDirectoryResource) {
              stacksDirectory = ru.getDirectory().getPath();
              break;
            }
          }

          if (stacksDirectory == null) {
            fail(String.format("RoleHandler %s does not produce a stacks " +
                "directory resource", rh.getClass().getName()));
          }

          boolean found = false;
          // Host resources are computed separately from makeResources, so the same stacks path has
          // to show up in both.
          HostResources hr = sps.computeHostResources(r);
          for (PathResource pr: hr.getPaths()) {
            if (pr.getPath().equals(stacksDirectory)) {
              found = true;
              break;
            }
          }

          if (!found) {
            fail(String.format("RoleHandler %s does not produce a stacks " +
                "directory host resource", sps.getClass().getName()));
          }

          // Roles that pass the directory checks must also list the stack monitor properties file
          // among their refreshable configs.
          if (!sps.getRefreshableConfigFiles().
              contains("cloudera-stack-monitor.properties")) {
            fail(String.format("RoleHandler %s does not have a stacks monitor " +
                "file in its refreshable config files", rh.getClass().getName()));
          }
        }
      }
    }
  }
}
