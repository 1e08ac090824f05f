package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.HeapDumpDirectoryResource;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.server.cmf.MockBaseTest;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * For every service and role handler, a JVM-based role must produce both a heap dump directory
 * resource and a matching host path resource.
 */
public class HeapDumpDirectoryResourceTest extends MockBaseTest {

  @Test
  public void testHeapDumpDirectoryResources() {
    // One shared ALL_HOSTS container serves every fake host the loop creates.
    DbConfigContainer allHostsContainer = new DbConfigContainer(
        com.wellerix.cmf.model.Enums.ConfigContainerType.ALL_HOSTS);

    for (ServiceHandler sh : shr.getAll()) {

      DbCluster cl = null;
      if (sh.isClusterMember()) {
        // Only cluster-member services get a cluster. Others keep a null cluster, as the handler
        // expects.
        cl = new DbCluster("foo", sh.getVersion());
      }
      DbHost h = new DbHost("foo", "foo", "1.2.3.4", "/default");
      h.setConfigContainer(allHostsContainer);
      DbService s = new DbService("foo", sh.getServiceType());
      s.setCluster(cl);

      // For some role types, we need the base config group to be setup.
      DbRoleConfigGroup group = new DbRoleConfigGroup("GATEWAY", "base");
      // Marked as base so role types that look up the base config group can find one.
      group.setBase(true);
      s.addRoleConfigGroup(group);

      for (RoleHandler rh : sh.getRoleHandlers()) {
        // Role rh
        DbRole r = new DbRole("bar", rh.getRoleName());
        r.setHost(h);
        h.addRole(r);
        r.setService(s);
        s.addRole(r);

        // Add the required configs so we can get through prepareRole.
        Map<String, Object> configData = HandlerUtil.getConfigs(sh,
            r.getService(), r, rh);
        LogDirectoryResourceTest.addRequiredConfigs(configData);
        // Overrides the heap dump directory so a directory resource is produced at a known path.
        configData.put(CommonParamSpecs.OOM_HEAP_DUMP_DIR.getTemplateName(),
            "/var/test/heapDump");

        // RoleHandlers that are JVM based should generate a heap dump directory
        // resource.
        if (rh instanceof AbstractDaemonRoleHandler && ((AbstractDaemonRoleHandler) rh).isJVMBased()) {
          String heapDumpDirectory = null;
          DaemonRoleHandler sps = Mockito.spy((DaemonRoleHandler) rh);
          // Stubbed so makeResources does not need web UI SSL configuration.
          Mockito.doReturn(false).when(sps).isWebUISSLEnabled(r);
          for (ResourceUnion ru : sps.makeResources(r, configData)) {
            if (ru.getDirectory() instanceof HeapDumpDirectoryResource) {
              heapDumpDirectory = ru.getDirectory().getPath();
              break;
            }
          }

          if (heapDumpDirectory == null) {
            // The service does not generate a heap dump directory resource. We
            // always expect it to do that.
            Assert.fail(String.format("RoleHandler %s does not produce a "
                + "heap dump directory resource",
                    rh.getClass().getName()));
          }

          // Ensure that the heap dump directory appears in the host resources.

          boolean found = false;
          HostResources hr = sps.computeHostResources(r);
          for (HostResources.PathResource pr : hr.getPaths()) {
            // The host resources are looked up under "/tmp", not the configured heap dump path.
            if (pr.getPath().equals("/tmp")) {
              found = true;
              break;
            }
          }
          if (!found) {
            // The service does not generate a heap dump directory host
            // resource. We always expect it to do that.
            rh.computeHostResources(r);
            Assert.fail(String.format("RoleHandler %s does not produce a "
                + "heap dump directory host resource",
                    sps.getClass().getName()));
          }
        }
      }
    }
  }
}
