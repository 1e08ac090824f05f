/*
 * Tests the memory rules in the POST_CONFIGURATION agenda. The cases cover lowering NameNode heap
 * sizes across config groups, lowering the Secondary NameNode heap to match the NameNode, setting
 * an Impala daemon memory limit from YARN container memory on the same host, and setting the Hive
 * Metastore max message size from its heap according to release. Each test builds services, role
 * config groups, roles, hosts and configs by hand. It then hands them as facts, with a service
 * handler registry, to the inherited assertResults along with the set of configs it expects the
 * rules to yield. Some tests then scan the inherited session to check that a config kept its value
 * or was never created.
 */
package com.wellerix.cmf.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.rules.RulesEngine.AgendaGroup;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class MemoryPostConfigurationTest extends RulesBaseTest {
  /**
   * Role type names as plain strings, the form DbRoleConfigGroup and DbRole take in their
   * constructors.
   */
  private static final String NN_TYPE =
      HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static final String SNN_TYPE =
      HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
  private static final String NM_TYPE =
      YarnServiceHandler.RoleNames.NODEMANAGER.name();
  private static final String ID_TYPE =
      ImpalaServiceHandler.RoleNames.IMPALAD.name();
  private static final String HMS_TYPE =
      HiveServiceHandler.RoleNames.HIVEMETASTORE.name();

  @Test
  public void testEqualizeHeapSizesSameRoleType() {
    // Both the mocked memory spec and configs c1 and c2 use the template name "heap_size", which
    // ties the configs to that spec.
    String HEAP_SIZE = "heap_size";
    DbHost h = TestClusterSetupUtils.createHost("h", "h", "1.2.3.4", "/default");
    DbService s = new DbService("hdfs", "HDFS");
    DbRoleConfigGroup nng1 = new DbRoleConfigGroup(NN_TYPE, "nng1");
    DbRoleConfigGroup nng2 = new DbRoleConfigGroup(NN_TYPE, "nng2");
    s.addRoleConfigGroup(nng1);
    s.addRoleConfigGroup(nng2);
    DbRole nn1 = new DbRole("nn1", NN_TYPE);
    DbRole nn2 = new DbRole("nn2", NN_TYPE);
    // Both NameNodes sit on one host but in separate config groups, so each group carries its own
    // heap_size: 1 in nng1 and 2 in nng2.
    h.addRole(nn1);
    h.addRole(nn2);
    nng1.addRole(nn1);
    nng2.addRole(nn2);
    DbConfig c1 = new DbConfig(s, nng1, "heap_size", "1");
    DbConfig c2 = new DbConfig(s, nng2, "heap_size", "2");

    MemoryParamSpec ps = mock(MemoryParamSpec.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);

    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    // Stubs a chain so that the registry's role handler for HDFS NAMENODE reports "heap_size" as
    // its only memory parameter: registry to role handler, to resource management handler, to a
    // one-element set holding the spec.
    when(ps.getTemplateName()).thenReturn(HEAP_SIZE);
    when(rmh.getMemoryParams()).thenReturn(ImmutableSet.of(ps));
    when(rh.getResourceManagementHandler()).thenReturn(rmh);
    when(shr.getRoleHandler(eq(s), eq(NN_TYPE))).thenReturn(rh);

    // c2 is expected to drop from 2 to 1, the lower of the two values; c1 is left out of the
    // expected set because it should not change.
    DbConfig expected_c1 = new DbConfig(c1); // unchanged
    DbConfig expected_c2 = new DbConfig(c2);
    expected_c2.setValue("1");

    // The facts passed are the two roles and two configs; the service and host reach the rules
    // only through those objects.
    assertResults(ImmutableList.of(AgendaGroup.POST_CONFIGURATION), shr,
        ImmutableSet.of(expected_c2),
        nn1, nn2, c1, c2);

    // Confirms that c1 is still in the session with its value of 1 and update context NONE;
    // assertTrue then fails if no matching config was found at all.
    boolean found = false;
    for (DbConfig c : session.findAllConfigs()) {
      if (c.equals(expected_c1)) {
        found = true;
        assertEquals(expected_c1.getValue(), c.getValue());
        assertEquals(Enums.ConfigUpdateContext.NONE, c.getUpdateContext());
      }
    }
    assertTrue(found);
  }

  @Test
  public void testEqualizeNNSNNHeapSizes() {
    DbHost h = TestClusterSetupUtils.createHost("h", "h", "1.2.3.4", "/default");
    DbService s = new DbService("hdfs", "HDFS");
    DbRoleConfigGroup nng = new DbRoleConfigGroup(NN_TYPE, "nn");
    DbRoleConfigGroup snng = new DbRoleConfigGroup(SNN_TYPE, "snn");
    s.addRoleConfigGroup(nng);
    s.addRoleConfigGroup(snng);
    DbRole nn = new DbRole("nn", NN_TYPE);
    DbRole snn = new DbRole("snn", SNN_TYPE);
    h.addRole(nn);
    h.addRole(snn);
    nng.addRole(nn);
    snng.addRole(snn);
    // The NameNode heap is 1 and the Secondary NameNode heap is 2, so the Secondary value is
    // expected to come down to 1.
    DbConfig c1 = new DbConfig(s, nng,
      HdfsParams.NAMENODE_HEAPSIZE.getTemplateName(), "1");
    DbConfig c2 = new DbConfig(s, snng,
      HdfsParams.SECONDARY_NAMENODE_HEAPSIZE.getTemplateName(), "2");
    DbConfig expected_c1 = new DbConfig(c1); // unchanged
    DbConfig expected_c2 = new DbConfig(c2);
    expected_c2.setValue("1");


    // Here the registry mock is left unstubbed, and the service itself is passed as a fact along
    // with roles and configs.
    assertResults(ImmutableList.of(AgendaGroup.POST_CONFIGURATION),
        mock(ServiceHandlerRegistry.class),

        ImmutableSet.of(expected_c2),
        s, nn, snn, c1, c2);

    // Same check as in the first test: the NameNode config must survive untouched, with update
    // context NONE.
    boolean found = false;
    for (DbConfig c : session.findAllConfigs()) {
      if (c.equals(expected_c1)) {
        found = true;
        assertEquals(expected_c1.getValue(), c.getValue());
        assertEquals(Enums.ConfigUpdateContext.NONE, c.getUpdateContext());
      }
    }
    assertTrue(found);
  }

  @Test
  public void testConfigureImpalaMemoryLimitColocatedYarnContainers() {
    // Host h1 runs both a NodeManager and an Impala daemon, h2 runs only a NodeManager, and h3
    // runs only an Impala daemon.
    DbHost h1 = TestClusterSetupUtils.createHost("h1", "h1", "1.2.3.4", "/default");
    DbHost h2 = TestClusterSetupUtils.createHost("h2", "h2", "1.2.3.5", "/default");
    DbHost h3 = TestClusterSetupUtils.createHost("h3", "h3", "1.2.3.6", "/default");

    DbService yarn = new DbService("yarn", "YARN");
    DbService impala = new DbService("impala", "IMPALA");

    DbRoleConfigGroup nmg1 = new DbRoleConfigGroup(NM_TYPE, "nmg1");
    DbRoleConfigGroup nmg2 = new DbRoleConfigGroup(NM_TYPE, "nmg2");
    DbRoleConfigGroup idg1 = new DbRoleConfigGroup(ID_TYPE, "idg1");
    DbRoleConfigGroup idg2 = new DbRoleConfigGroup(ID_TYPE, "idg2");

    yarn.addRoleConfigGroup(nmg1);
    yarn.addRoleConfigGroup(nmg2);
    impala.addRoleConfigGroup(idg1);
    impala.addRoleConfigGroup(idg2);

    DbRole nm_colocated = new DbRole("nm_colocated", NM_TYPE);
    DbRole nm_separate = new DbRole("nm_separate", NM_TYPE);
    DbRole id_colocated = new DbRole("id_colocated", ID_TYPE);
    DbRole id_separate = new DbRole("id_separate", ID_TYPE);

    h1.addRole(nm_colocated);
    h1.addRole(id_colocated);
    h2.addRole(nm_separate);
    h3.addRole(id_separate);

    nmg1.addRole(nm_colocated);
    nmg2.addRole(nm_separate);
    idg1.addRole(id_colocated);
    idg2.addRole(id_separate);

    // Set the Impala dependency on Yarn
    DbConfig dependency = new DbConfig(impala,
        ImpalaParams.YARN_FOR_RM.getTemplateName(),
        yarn.getName());

    // Container memory is 1 for nmg1 (on h1) and 2 for nmg2 (on h2).
    DbConfig c1 = new DbConfig(yarn, nmg1,
        YarnParams.NM_CONTAINER_MEMORY.getTemplateName(), "1");
    DbConfig c2 = new DbConfig(yarn, nmg2,
        YarnParams.NM_CONTAINER_MEMORY.getTemplateName(), "2");

    // 1 has the lowest, use that: 1 (MB) converts into 1048576L
    DbConfig expected = new DbConfig(impala, idg1,
        ImpalaParams.IMPALAD_MEMORY_LIMIT.getTemplateName(),
        String.valueOf((long)1048576));

    // Only idg1, whose daemon shares h1 with a NodeManager, gets a memory limit; idg2 gets none.
    // The value is 1 times 1024 times 1024, which gives 1048576.
    assertResults(ImmutableList.of(AgendaGroup.POST_CONFIGURATION),
        mock(ServiceHandlerRegistry.class),
        ImmutableSet.of(expected),
        yarn, impala, dependency,
        nm_colocated, nm_separate,
        id_colocated, id_separate,
        c1, c2);
  }

  /**
   * Builds a Hive service spied so that both getConfigRelease and getServiceVersion return the
   * given release, with one HMS config group holding one HMS role. Callers read these back with
   * iterator().next(), which relies on there being exactly one of each. The role is not added to
   * any host.
   */
  private DbService setupHiveService(Release release) {
    DbService hive = spy(new DbService("hive", "HIVE"));
    // The spy keeps the real DbService behaviour apart from these two stubbed getters.
    when(hive.getConfigRelease()).thenReturn(release);
    when(hive.getServiceVersion()).thenReturn(release);
    DbRoleConfigGroup hmsRcg = new DbRoleConfigGroup(HMS_TYPE, "hmsRcg");
    hive.addRoleConfigGroup(hmsRcg);
    DbRole hms = new DbRole("hms", HMS_TYPE);
    hmsRcg.addRole(hms);

    return hive;
  }

  @Test
  public void testConfigureMaxMessageSizeCdh58BigHMSHeap() {
    DbService hive = setupHiveService(CdhReleases.CDH5_8_0);
    DbRoleConfigGroup hmsRcg =
        hive.getRoleConfigGroups(HMS_TYPE).iterator().next();
    DbRole hms = hmsRcg.getRoles().iterator().next();

    // Non-default HMS heap of 10GiB.
    DbConfig hmsJavaHeap = new DbConfig(hive, hmsRcg,
        HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE.getTemplateName(),
        String.valueOf(10737418240L));

    // A tenth of the heap: 1GiB.
    DbConfig expected = new DbConfig(hive, hmsRcg,
        HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE.getTemplateName(),
            String.valueOf(1073741824L));

    // The expected value comes from 10737418240 divided by 10, which is 1073741824.
    assertResults(ImmutableList.of(AgendaGroup.POST_CONFIGURATION),
        mock(ServiceHandlerRegistry.class),
            ImmutableSet.of(expected), hive, hmsJavaHeap, hms);
  }

  @Test
  public void testConfigureMaxMessageSizeCdh58GreaterThanIntegerMax() {
    DbService hive = setupHiveService(CdhReleases.CDH5_8_0);
    DbRoleConfigGroup hmsRcg =
        hive.getRoleConfigGroups(HMS_TYPE).iterator().next();
    DbRole hms = hmsRcg.getRoles().iterator().next();
    // The value is held as a Long so that the sums below are computed in 64 bits rather than
    // wrapping as int.
    Long integerInLong = new Long(Integer.MAX_VALUE);

    // Non-default HMS heap.
    DbConfig hmsJavaHeap = new DbConfig(hive, hmsRcg,
            HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE.getTemplateName(),
            String.valueOf(10L * (integerInLong + 1L)));

    // A tenth of the heap exceeds Integer.MAX_VALUE, so it is capped there.
    DbConfig expected = new DbConfig(hive, hmsRcg,
        HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE.getTemplateName(),
        String.valueOf(Integer.MAX_VALUE));

    // The heap is 10 times 2147483648, or 21474836480; a tenth is 2147483648, one above
    // Integer.MAX_VALUE (2147483647), so the expected value is the cap.
    assertResults(ImmutableList.of(AgendaGroup.POST_CONFIGURATION),
            mock(ServiceHandlerRegistry.class),
            ImmutableSet.of(expected), hive, hmsJavaHeap, hms);
  }

  @Test
  public void testConfigureMaxMessageSizeCdh58AtIntegerMax() {
    DbService hive = setupHiveService(CdhReleases.CDH5_8_0);
    DbRoleConfigGroup hmsRcg =
        hive.getRoleConfigGroups(HMS_TYPE).iterator().next();
    DbRole hms = hmsRcg.getRoles().iterator().next();
    Long integerInLong = new Long(Integer.MAX_VALUE);

    // Non-default HMS Heap.
    DbConfig hmsJavaHeap = new DbConfig(hive, hmsRcg,
            HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE.getTemplateName(),
            String.valueOf(10L * integerInLong));

    // A tenth of the heap equals Integer.MAX_VALUE.
    DbConfig expected = new DbConfig(hive, hmsRcg,
        HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE.getTemplateName(),
        String.valueOf(Integer.MAX_VALUE));

    // The heap is 21474836470; a tenth is exactly 2147483647, which meets the cap without
    // exceeding it.
    assertResults(ImmutableList.of(AgendaGroup.POST_CONFIGURATION),
            mock(ServiceHandlerRegistry.class),
            ImmutableSet.of(expected), hive, hmsJavaHeap, hms);
  }

  @Test
  public void testConfigureMaxMessageSizeCdh58LessThanIntegerMax() {
    DbService hive = setupHiveService(CdhReleases.CDH5_8_0);
    DbRoleConfigGroup hmsRcg =
        hive.getRoleConfigGroups(HMS_TYPE).iterator().next();
    DbRole hms = hmsRcg.getRoles().iterator().next();
    Long integerInLong = new Long(Integer.MAX_VALUE);

    // Non-default HMS Heap.
    DbConfig hmsJavaHeap = new DbConfig(hive, hmsRcg,
            HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE.getTemplateName(),
            String.valueOf(10L * (integerInLong- 1L)));

    // A tenth of the heap is below Integer.MAX_VALUE, so it is used as is.
    DbConfig expected = new DbConfig(hive, hmsRcg,
        HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE.getTemplateName(),
        String.valueOf(Integer.MAX_VALUE - 1));

    // The heap is 21474836460; a tenth is 2147483646, which is Integer.MAX_VALUE minus 1.
    assertResults(ImmutableList.of(AgendaGroup.POST_CONFIGURATION),
            mock(ServiceHandlerRegistry.class),
            ImmutableSet.of(expected), hive, hmsJavaHeap, hms);
  }

  @Test
  public void testConfigureMaxMessageSizeCdh58SmallHMSHeap() {
    DbService hive = setupHiveService(CdhReleases.CDH5_8_0);
    DbRoleConfigGroup hmsRcg =
        hive.getRoleConfigGroups(HMS_TYPE).iterator().next();
    DbRole hms = hmsRcg.getRoles().iterator().next();


    // Small HMS heap.
    DbConfig hmsJavaHeap = new DbConfig(hive, hmsRcg,
        HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE.getTemplateName(),
        // 2^29, i.e. 512MiB
        String.valueOf(536870912L));

    // 104857600 = 100MiB
    DbConfig expected = new DbConfig(hive, hmsRcg,
        HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE.getTemplateName(),
        String.valueOf(104857600L));

    // A tenth of 536870912 is about 53687091, yet the test expects 104857600, so a heap this small
    // does not yield the plain tenth.
    assertResults(ImmutableList.of(AgendaGroup.POST_CONFIGURATION),
        mock(ServiceHandlerRegistry.class), ImmutableSet.of(expected),
        hive, hmsJavaHeap, hms);
  }

  @Test
  public void testConfigureMaxMessageSizeCdh52() {
    DbService hive = setupHiveService(CdhReleases.CDH5_2_0);
    DbRoleConfigGroup hmsRcg =
        hive.getRoleConfigGroups(HMS_TYPE).iterator().next();
    DbRole hms = hmsRcg.getRoles().iterator().next();

    DbConfig hmsJavaHeap = new DbConfig(hive, hmsRcg,
        HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE.getTemplateName(),
        String.valueOf(536870912L));

    // This uses the same 512MiB heap as the small-heap case but on the older release, and expects
    // the rules to yield no configs.
    assertResults(ImmutableList.of(AgendaGroup.POST_CONFIGURATION),
        mock(ServiceHandlerRegistry.class), ImmutableSet.<DbConfig>of(),
        hive, hmsJavaHeap, hms);


    // Scans every session config by attribute name, which checks that no max message size config
    // was created for any group, not just that none was changed.
    boolean found = false;
    for (DbConfig c : session.findAllConfigs()) {
      if (c.getAttr().equals(HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE.getTemplateName())) {
        found = true;
      }
    }
    assertFalse(found);
  }
}
