/*
 * Exercises AbstractRoleHandler in a Mockito-run JUnit class built on BaseTest, whose shared
 * fixtures (sdp, shr, runInTransaction, cleanDatabase) the tests use. One test builds a cluster
 * through CLI-style commands and reads the Oozie server's computed host ports inside a
 * transaction. Another checks the static mapping from role, process and commission states to
 * health. A third walks every registered service and role handler to check log file names, and the
 * last drives addMemoryResource on a partial mock to pin down when memory is recorded on
 * HostResources.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.oozie.OozieServerRoleHandler;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for AbstractRoleHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class AbstractRoleHandlerTest extends BaseTest {

  @After
  public void teardown() {
    // Runs after every test so that entities created through the CLI commands do not carry over
    // into the next test's database.
    cleanDatabase();
  }

  @Test
  public void testPortResources() {

    // The configs tie oozie1 to mapreduce1 and mapreduce1 to hdfs1, and give the Oozie server an
    // HTTP port of 11000 and a value of 25 under oozie_email_smtp_prt; the assertions below depend
    // on these two values.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 myhost 5.5.5.5 /default",
        "createcluster test 5",
        "createservice hdfs1 HDFS test",
        "createrole hdfs1_nn hdfs1 h1 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs1 hdfs1_nn",
        "createrole hdfs1_dn hdfs1 h1 DATANODE",
        "createrole hdfs1_httpfs hdfs1 h1 HTTPFS",
        "createservice mapreduce1 MAPREDUCE test",
        "createrole mapreduce_jobtracker mapreduce1 h1 JOBTRACKER",
        "createrole mapreduce_tt1 mapreduce1 h1 TASKTRACKER",
        "createservice oozie1 OOZIE test",
        "createconfig mapreduce_yarn_service mapreduce1 oozie1",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createrole oozie1_oozieserver oozie1 h1 OOZIE_SERVER",
        "createconfig oozie_http_port 11000 oozie1 oozie1_oozieserver",
        "createconfig oozie_email_smtp_prt 25 oozie1 oozie1_oozieserver"
                                        ));

    // The lookups run inside runInTransaction so that findRoleByName can read the roles created by
    // the commands above.
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole oozieServer = cmfEM.findRoleByName("oozie1_oozieserver");

        // The cast holds because the role was created with type OOZIE_SERVER, and the test expects
        // the registry to return the Oozie handler for it.
        OozieServerRoleHandler rh =
            (OozieServerRoleHandler) shr.getRoleHandler(oozieServer);
        HostResources resources = rh.computeHostResources(oozieServer);
        // Only the port numbers are collected, so the checks below ignore any other fields of each
        // PortResource.
        List<Integer> ports = Lists.newArrayList();
        for (HostResources.PortResource pr : resources.getPorts()) {
          ports.add(pr.getPort());
        }
        // 11000 must appear among the reserved ports and 25 must not, so a config value that is
        // not treated as a port stays out of the host's port resources.
        Assert.assertTrue(ports.contains(11000));
        Assert.assertFalse(ports.contains(25));
      }
    });

  }

  @Test
  public void testGoodHealthOnExitDuringDecomissioning() {
    // Every pairing of a starting or running role with a decommissioning or decommissioned state
    // must map an EXITED process to GOOD health with the decommissioning reason.
    for (RoleState roleState :
        ImmutableSet.of(RoleState.STARTING, RoleState.RUNNING)) {
      for (CommissionState commissionState :
          ImmutableSet.of(CommissionState.DECOMMISSIONING,
                          CommissionState.DECOMMISSIONED)) {
        ScmHealthAndReason healthAndReason
            = AbstractRoleHandler.matchRoleAndProcessStates(roleState, ProcessState.EXITED, commissionState);
        Assert.assertEquals(Enums.ScmHealth.GOOD, healthAndReason.health);
        Assert.assertEquals(ScmHealthReason.PROCESS_STATE_EXITED_DECOMMISSIONING,
                            healthAndReason.reason);
      }
    }

    // Control case: the same exited process on a commissioned role gives BAD health with the plain
    // exited reason, so the commission state alone changes the outcome.
    ScmHealthAndReason healthAndReason
        = AbstractRoleHandler.matchRoleAndProcessStates(RoleState.RUNNING, ProcessState.EXITED,
                                                        CommissionState.COMMISSIONED);
    Assert.assertEquals(Enums.ScmHealth.BAD, healthAndReason.health);
    Assert.assertEquals(ScmHealthReason.PROCESS_STATE_EXITED, healthAndReason.reason);
  }

  /**
   * Test the log file patterns for all roles in the system.
   */
  @Test
  public void testRoleLogFilePatterns() {
    // One detached host is reused for every role, and each role is attached and then detached
    // within its iteration.
    DbHost host = new DbHost("hostid", "hostname", "1.2.3.4", "/123");

    for (ServiceHandler sh : shr.getAll()) {
      DbService service = new DbService("service", sh.getServiceType());
      // Impala is skipped.
      if (StringUtils.equals(sh.getServiceType(), "IMPALA")) {
        continue;
      }
      for (RoleHandler rh : sh.getRoleHandlers()) {
        // A fresh role with a fixed name is built for each role type the handler declares.
        DbRole role = new DbRole("rolename", rh.getRoleName());
        // Add circular references to test the log file name.
        service.addRole(role);
        role.setService(service);
        host.addRole(role);
        role.setHost(host);

        // An empty name means the role type has no log file, so that role gets no further checks.
        String logFileName = rh.getLogFileName(role);
        if (StringUtils.isEmpty(logFileName)) {
          continue;
        }

        // The search pattern for a role must equal its literal file name, and the name may contain
        // only letters, digits, dots, hyphens and underscores.
        Assert.assertEquals(rh.getLogFileNameSearchPattern(role), logFileName);
        Assert.assertTrue(
            logFileName, logFileName.matches("[a-zA-Z0-9\\.\\-_]+"));

        // Remove circular references
        service.removeRole(role);
        host.removeRole(role);
        role.setHost(null);
        role.setService(null);
      }
    }
  }

  /**
   * Tests the addMemoryResource() method.
   */
  @Test
  public void testAddMemoryResource() throws ParamParseException {
    // Create mocks and stub out behavior.
    String CG_MEM_LIMIT
        = ResourceManagementParams.MEMORY_HARD_LIMIT.getTemplateName();
    String RM_ENABLED
        = ResourceManagementParams.ENABLED.getTemplateName();
    // CG_MEM_LIMIT is the key in the map passed to addMemoryResource, and RM_ENABLED is the key
    // read from the host's config map.
    MemoryParamSpec mps1 = Mockito.mock(MemoryParamSpec.class);
    MemoryParamSpec mps2 = Mockito.mock(MemoryParamSpec.class);
    ResourceManagementHandler rmh
        = Mockito.mock(ResourceManagementHandler.class);
    // arh is a mock whose only real method is addMemoryResource, and getResourceManagementHandler
    // and getConfigSpec are stubbed, so the test controls the inputs that method reads through
    // them.
    AbstractRoleHandler arh = Mockito.mock(AbstractRoleHandler.class);
    HostResources hr = Mockito.mock(HostResources.class);
    DbHost h = Mockito.mock(DbHost.class);
    DbRole r = Mockito.mock(DbRole.class);
    Mockito.when(mps1.getDisplayName()).thenReturn("abcd");
    Mockito.when(mps2.getDisplayName()).thenReturn("abcd");
    // Consumption is stubbed only for the exact role r, and both specs share the display name
    // abcd, so their two recorded entries look identical and are counted with times(2).
    Mockito.when(mps1.getConsumption(r)).thenReturn(10000L);
    Mockito.when(mps2.getConsumption(r)).thenReturn(10000L);
    Mockito.when(arh.getResourceManagementHandler()).thenReturn(rmh);
    Mockito.doCallRealMethod().when(arh).addMemoryResource(
        Mockito.any(HostResources.class), Mockito.any(DbRole.class),
        Mockito.anyMapOf(String.class, Object.class));
    // The real method reaches the host through the role, so h's config map decides whether
    // resource management is enabled.
    Mockito.when(r.getHost()).thenReturn(h);

    // Stub the config spec of the arh.
    ConfigSpec cs = Mockito.mock(ConfigSpec.class);
    Mockito.when(arh.getConfigSpec()).thenReturn(cs);
    Mockito.when(
        cs.getParam(Mockito.eq(ResourceManagementParams.MEMORY_HARD_LIMIT)))
           .thenReturn(
          ResourceManagementParams.memoryHardLimit().build());

    // No mps's.
    Mockito.when(rmh.getMemoryParams()).thenReturn(ImmutableSet.of());

    Mockito.when(h.getConfigsMap()).thenReturn(ImmutableMap.of());
    // With no memory params and no RM_ENABLED entry, neither a limit of -1 nor an absent limit
    // records any memory.
    arh.addMemoryResource(hr, r, ImmutableMap.of(CG_MEM_LIMIT, -1L));
    Mockito.verify(hr, Mockito.never()).addMemory(
        Mockito.any(DbRole.class), Mockito.anyString(), Mockito.anyLong());
    arh.addMemoryResource(hr, r, ImmutableMap.of());
    Mockito.verify(hr, Mockito.never()).addMemory(
        Mockito.any(DbRole.class), Mockito.anyString(), Mockito.anyLong());

    // RM enabled = false.
    Mockito.when(h.getConfigsMap())
        .thenReturn(ImmutableMap.of(RM_ENABLED, "false"));
    arh.addMemoryResource(hr, r, ImmutableMap.of(CG_MEM_LIMIT, -1L));
    Mockito.verify(hr, Mockito.never()).addMemory(
        Mockito.any(DbRole.class), Mockito.anyString(), Mockito.anyLong());

    // RM enabled = true.
    Mockito.when(h.getConfigsMap())
        .thenReturn(ImmutableMap.of(RM_ENABLED, "true"));
    // Even with resource management on, a limit of -1 records nothing.
    arh.addMemoryResource(hr, r, ImmutableMap.of(CG_MEM_LIMIT, -1L));
    Mockito.verify(hr, Mockito.never()).addMemory(
        Mockito.any(DbRole.class), Mockito.anyString(), Mockito.anyLong());

    // mem limit 12345.
    arh.addMemoryResource(hr, r, ImmutableMap.of(CG_MEM_LIMIT, 12345L));
    // A limit of 12345 is recorded as 12944670720, which is 12345 × 1048576. The reset clears that
    // recorded call so the later never-checks start from nothing.
    Mockito.verify(hr).addMemory(
        Mockito.eq(r), Mockito.anyString(), Mockito.eq(12944670720L));
    Mockito.reset(hr);

    // RM enabled = false.
    Mockito.when(h.getConfigsMap())
        .thenReturn(ImmutableMap.of(RM_ENABLED, "false"));
    // With the host flag false the same limit is not recorded, so the hard limit is only recorded
    // while resource management is enabled.
    arh.addMemoryResource(hr, r, ImmutableMap.of(CG_MEM_LIMIT, 12345L));
    Mockito.verify(hr, Mockito.never()).addMemory(
        Mockito.any(DbRole.class), Mockito.anyString(), Mockito.anyLong());

    // 2 mps's.
    Mockito.when(rmh.getMemoryParams()).thenReturn(ImmutableSet.of(mps1, mps2));

    // RM enabled = true.
    Mockito.when(h.getConfigsMap())
        .thenReturn(ImmutableMap.of(RM_ENABLED, "true"));
    // With two memory params and resource management on, the scaled hard limit is still recorded.
    arh.addMemoryResource(hr, r, ImmutableMap.of(CG_MEM_LIMIT, 12345L));
    Mockito.verify(hr).addMemory(
        Mockito.eq(r), Mockito.anyString(), Mockito.eq(12944670720L));
    Mockito.reset(hr);

    // RM enabled = false.
    Mockito.when(h.getConfigsMap())
        .thenReturn(ImmutableMap.of(RM_ENABLED, "false"));
    // With resource management off, each param's consumption is recorded instead: two calls of
    // 10000 under abcd.
    arh.addMemoryResource(hr, r, ImmutableMap.of(CG_MEM_LIMIT, 12345L));
    Mockito.verify(hr, Mockito.times(2)).addMemory(r, "abcd", 10000L);
    Mockito.reset(hr);

    // 1 null.
    Mockito.when(mps2.getConsumption(r)).thenReturn(null);
    // mps2 now returns null, and the host flag is still false from the step above. So only mps1's
    // 10000 is recorded, and a null consumption adds nothing.
    arh.addMemoryResource(hr, r, ImmutableMap.of(CG_MEM_LIMIT, -1L));
    Mockito.verify(hr).addMemory(r, "abcd", 10000L);
  }
}
