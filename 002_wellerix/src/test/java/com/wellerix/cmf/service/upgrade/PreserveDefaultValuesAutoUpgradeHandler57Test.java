package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;

import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Covers the 5.7 handler on one HDFS service with a NameNode, SecondaryNameNode and JournalNode,
 * each in its own role config group, checking that heap sizes left at their defaults are pinned on
 * the group.
 */
public class PreserveDefaultValuesAutoUpgradeHandler57Test extends BaseAutoUpgradeHandlerTest {
  private RolesResourceV6Impl rolesResourceV6;
  private RoleConfigGroupsResourceV6Impl rcgResource;
  private ApiRole nn1;
  private ApiRoleConfigGroupRef nnRcg1;
  private ApiRole snn1;
  private ApiRoleConfigGroupRef snnRcg1;
  private ApiRole jn1;
  private ApiRoleConfigGroupRef jnRcg1;

  /**
   * Builds fresh mocks for each test, so every test must call this first. The version string feeds
   * cluster.getFullVersion(); all tests pass a pre-5.7 release so the handler takes its upgrade
   * path.
   */
  public void setupAutoUpgradeHandlerTest(String version) {
    ApiService srv = mockService("HDFS", "hdfs1");
    rolesResourceV6 = mockRolesResource(srv);
    rcgResource = mockRcgResource(srv);

    nnRcg1 = mockRcg("hdfs-rcg-namenode", rcgResource, "NAMENODE");
    nn1 = mockRole("NAMENODE", "namenode1", nnRcg1, rolesResourceV6);

    snnRcg1 = mockRcg("hdfs-rcg-secondarynamenode", rcgResource, "SECONDARYNAMENODE");
    snn1 = mockRole("SECONDARYNAMENODE", "secondarynamenode1", snnRcg1, rolesResourceV6);

    jnRcg1 = mockRcg("hdfs-rcg-journalnode", rcgResource, "JOURNALNODE");
    jn1 = mockRole("JOURNALNODE", "journalnode1", jnRcg1, rolesResourceV6);

    // Stubbed last, once the service, roles and groups exist, because the handler reads the
    // cluster version to decide whether to act.
    Mockito.when(cluster.getFullVersion()).thenReturn(version);
  }

  @Test
  public void testUpgradeRoleConfig1() {
    setupAutoUpgradeHandlerTest("5.3.0");

    // Add configs to both the roles and the role groups
    mockConfig(nn1, "namenode_java_heapsize", "12", rolesResourceV6);
    // Setting the value on both the role and its group means no heap key is using a default, so
    // nothing should be written.
    mockConfig(nnRcg1, "namenode_java_heapsize", "12", rcgResource);
    mockConfig(snn1, "secondary_namenode_java_heapsize", "12", rolesResourceV6);
    mockConfig(snnRcg1, "secondary_namenode_java_heapsize", "12", rcgResource);
    mockConfig(jn1, "journalNode_java_heapsize", "12", rolesResourceV6);
    mockConfig(jnRcg1, "journalNode_java_heapsize", "12", rcgResource);

    PreserveDefaultValuesAutoUpgradeHandler57 upgrader = new PreserveDefaultValuesAutoUpgradeHandler57();
    upgrader.upgrade(api);

    // updateRoleConfig should never have been called
    Mockito.verify(rolesResourceV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
    Mockito.verify(rcgResource, Mockito.never()).updateConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
  }

  @Test
  public void testUpgradeRoleConfig2() {
    setupAutoUpgradeHandlerTest("5.3.0");

    // No old configs at all (neither role nor role group)

    PreserveDefaultValuesAutoUpgradeHandler57 upgrader = new PreserveDefaultValuesAutoUpgradeHandler57();
    upgrader.upgrade(api);

    // Properly set the right values in the role groups (and base values)
    ApiConfigList goodConfigsNm = new ApiConfigList();
    // 1L << 30 is 1073741824 bytes (1 GiB). The expected value is the plain decimal string of that
    // number, and ApiConfigList equality requires this exact text.
    goodConfigsNm.add(new ApiConfig("namenode_java_heapsize", String.valueOf(1L << 30)));
    ApiConfigList goodConfigsSnm = new ApiConfigList();
    goodConfigsSnm.add(new ApiConfig("secondary_namenode_java_heapsize", String.valueOf(1L << 30)));
    ApiConfigList goodConfigsJn = new ApiConfigList();
    // The JournalNode value is 1L << 28, which is 268435456 bytes (256 MiB), four times smaller
    // than the NameNode and SecondaryNameNode values.
    goodConfigsJn.add(new ApiConfig("journalNode_java_heapsize", String.valueOf(1L << 28)));

    // updateRoleConfig should never have been called
    Mockito.verify(rolesResourceV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());

    // updateConfig should have been called once for each role config group
    Mockito.verify(rcgResource, Mockito.times(1)).updateConfigRaw("hdfs-rcg-namenode", "Keep heap parameters at pre-5.7 upgrade values.", goodConfigsNm);
    // Each group gets its own call carrying a single key, so a batched list would not match these
    // expectations. The message text must also match exactly.
    Mockito.verify(rcgResource, Mockito.times(1)).updateConfigRaw("hdfs-rcg-secondarynamenode", "Keep heap parameters at pre-5.7 upgrade values.", goodConfigsSnm);
    Mockito.verify(rcgResource, Mockito.times(1)).updateConfigRaw("hdfs-rcg-journalnode", "Keep heap parameters at pre-5.7 upgrade values.", goodConfigsJn);
  }

  @Test
  public void testUpgradeRoleConfig3() {
    setupAutoUpgradeHandlerTest("5.3.0");

    // We update configs on the roles but no configs on the rcg. This checks that the
    // upgrader continues to work as expected even if the admin has pushed some overrides
    // to the role level.
    mockConfig(nn1, "namenode_java_heapsize", "12", rolesResourceV6);
    mockConfig(snn1, "secondary_namenode_java_heapsize", "12", rolesResourceV6);
    mockConfig(jn1, "journalNode_java_heapsize", "12", rolesResourceV6);

    PreserveDefaultValuesAutoUpgradeHandler57 upgrader = new PreserveDefaultValuesAutoUpgradeHandler57();
    upgrader.upgrade(api);

    // Properly set the right values in the role groups (and base values)
    ApiConfigList goodConfigsNm = new ApiConfigList();
    goodConfigsNm.add(new ApiConfig("namenode_java_heapsize", String.valueOf(1L << 30)));
    ApiConfigList goodConfigsSnm = new ApiConfigList();
    goodConfigsSnm.add(new ApiConfig("secondary_namenode_java_heapsize", String.valueOf(1L << 30)));
    ApiConfigList goodConfigsJn = new ApiConfigList();
    goodConfigsJn.add(new ApiConfig("journalNode_java_heapsize", String.valueOf(1L << 28)));

    // updateRoleConfig should never have been called
    Mockito.verify(rolesResourceV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());

    // updateConfig should have been called once for each role config group
    Mockito.verify(rcgResource, Mockito.times(1)).updateConfigRaw("hdfs-rcg-namenode", "Keep heap parameters at pre-5.7 upgrade values.", goodConfigsNm);
    Mockito.verify(rcgResource, Mockito.times(1)).updateConfigRaw("hdfs-rcg-secondarynamenode", "Keep heap parameters at pre-5.7 upgrade values.", goodConfigsSnm);
    Mockito.verify(rcgResource, Mockito.times(1)).updateConfigRaw("hdfs-rcg-journalnode", "Keep heap parameters at pre-5.7 upgrade values.", goodConfigsJn);
  }

  @Test
  public void testUpgradeRoleConfig4() {
    setupAutoUpgradeHandlerTest("5.3.0");

    // We check that we don't change things that are not using defaults: no configs on the
    // role, and custom ones on the rcg.
    mockConfig(nnRcg1, "namenode_java_heapsize", "12", rcgResource);
    mockConfig(snnRcg1, "secondary_namenode_java_heapsize", "12", rcgResource);
    mockConfig(jnRcg1, "journalNode_java_heapsize", "12", rcgResource);

    PreserveDefaultValuesAutoUpgradeHandler57 upgrader = new PreserveDefaultValuesAutoUpgradeHandler57();
    upgrader.upgrade(api);

    // No changes should have been made
    Mockito.verify(rolesResourceV6, Mockito.never()).updateRoleConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
    Mockito.verify(rcgResource, Mockito.never()).updateConfigRaw(Matchers.<String>any(), Matchers.<String>any(), Matchers.<ApiConfigList>any());
  }
}
