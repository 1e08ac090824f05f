/*
 * Checks that every log-search-capable daemon role handler reports, among its host resources, the
 * same log directory it produces as a resource. For each registered service handler, the test
 * builds an in-memory host, a service (with a cluster only for cluster members) and a base GATEWAY
 * group, then attaches one role per role handler. It merges handler configs with the directory
 * values from addRequiredConfigs. It then compares the first LogDirectoryResource path from
 * makeResources against the paths from computeHostResources.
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
import com.wellerix.cmf.protocol.LogDirectoryResource;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.HostResources.PathResource;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec.PrefixAndPath;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Test;

/**
 * Unit test for all service/roletype handlers that support search that ensures
 * that they also generate host resources for log directories that are needed
 * to collect and index log files, regardless of where they are stored.
 */
public class LogDirectoryResourceTest extends MockBaseTest {
  @Test
  public void testLogDirectoryResources() {
    // One ALL_HOSTS container is shared by every host built below.
    DbConfigContainer allHostsContainer = new DbConfigContainer(
        ConfigContainerType.ALL_HOSTS);
    for (ServiceHandler sh : shr.getAll()) {
      DbCluster cl = null;
      if (sh.isClusterMember()) {
        // Non-member services keep a null cluster.
        cl = new DbCluster("foo", sh.getVersion());
      }
      DbHost h = new DbHost("foo", "foo", "1.2.3.4", "/default");
      h.setConfigContainer(allHostsContainer);

      DbService s = new DbService("foo", sh.getServiceType());
      s.setCluster(cl);
      DbRoleConfigGroup group = new DbRoleConfigGroup("GATEWAY", "base");
      group.setBase(true);
      s.addRoleConfigGroup(group);

      for (RoleHandler rh : sh.getRoleHandlers()) {
        DbRole r = new DbRole("bar", rh.getRoleName());
        r.setHost(h);
        h.addRole(r);
        r.setService(s);
        // Links run both ways, host to role and service to role, so handler code can navigate from
        // any side.
        s.addRole(r);
        Map<String, Object> configData = HandlerUtil.getConfigs(sh,
            r.getService(), r, rh);
        // Overwrites the merged configs with single /foo/bar directories, so handlers needing
        // these lists have values.
        addRequiredConfigs(configData);

        // Roles are attached before this skip, so non-daemon and non-search roles still stay on
        // the shared host and service for later handlers.
        if (rh instanceof DaemonRoleHandler) {
          if (!rh.supportsLogSearch()) {
            continue;
          }
        } else {
          continue;
        }

        // Find the log dir resource
        String logDirectory = null;
        DaemonRoleHandler sps = spy((DaemonRoleHandler) rh);
        // The spy forces the non-SSL web UI path, so resource generation does not depend on SSL
        // settings.
        doReturn(false).when(sps).isWebUISSLEnabled(r);


        for (ResourceUnion ru : sps.makeResources(r, configData)) {
          // Only the first LogDirectoryResource is used; later ones are ignored.
          if (ru.getDirectory() instanceof LogDirectoryResource) {
            logDirectory = ru.getDirectory().getPath();
            break;
          }
        }
        if (logDirectory == null) {
          fail(String.format("RoleHandler %s does not produce a log directory " +
              "resource",
              rh.getClass().getName()));
        }

        // Make sure the same directory appears in the host resources
        boolean found = false;
        HostResources hr = sps.computeHostResources(r);
        for (PathResource pr : hr.getPaths()) {
          // An exact string match is required, so a trailing slash or different spelling of the
          // same path fails.
          if (pr.getPath().equals(logDirectory)) {
            found = true;
            break;
          }
        }
        if (!found) {
          fail(String.format("RoleHandler %s does not produce a stacks " +
              "directory host resource",
              sps.getClass().getName()));
        }
      }
    }
  }

  public static void addRequiredConfigs(Map<String, Object> configData) {
    // Data dirs take storage-prefixed PrefixAndPath entries, the journalnode edits dir is a plain
    // string, and the others are plain string lists.
    configData.put("dfs_data_dir_list", ImmutableList.of(
            new PrefixAndPath("[DISK]", "/foo/bar")));
    configData.put("dfs_name_dir_list", ImmutableList.of(
        "/foo/bar"));
    configData.put("fs_checkpoint_dir_list", ImmutableList.of(
        "/foo/bar"));
    configData.put("tasktracker_mapred_local_dir_list", ImmutableList.of(
        "/foo/bar"));
    configData.put("jobtracker_mapred_local_dir_list", ImmutableList.of(
        "/foo/bar"));
    configData.put("dfs_journalnode_edits_dir", "/foo/bar");

    configData.put("yarn_nodemanager_local_dirs", ImmutableList.of(
        "/foo/bar"));
    configData.put("yarn_nodemanager_log_dirs", ImmutableList.of(
        "/foo/bar"));
  }
}
