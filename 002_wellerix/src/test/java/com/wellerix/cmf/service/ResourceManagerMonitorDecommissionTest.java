/*
 * Builds a small YARN mock cluster and compares the work built by the ResourceManager's
 * "YarnMonitorDecommission" role command against stored JSON fixtures, with and without a
 * service-level graceful decommission timeout. setupCluster has to run before
 * checkConstructedWork, because it sets the cluster and command fields that the check reads. Two
 * further tests round-trip RoleBringDownWorkOutput through JSON and pass every OfflineCommand i18n
 * key to a helper.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.yarn.ResourceManagerMonitorDecommissionCommand;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ResourceManagerMonitorDecommissionTest extends CmdWorkConstructionBaseTest {

  /**
   * An empty expected-error set means construction has to succeed.
   */
  private static final Set<I18nKey> NO_ERRORS = ImmutableSet.of();

  private MockTestCluster cluster;

  private ResourceManagerMonitorDecommissionCommand command;

  /**
   * Four hosts: the ResourceManager and JobHistory server on host1, and NodeManagers on host2 to
   * host4. The command is looked up by name on the ResourceManager handler and cast.
   */
  private void setupCluster(Release release) {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("YARN")
        .hostCount(4)
        .roles("yarn1", "host1", MockTestCluster.RM_RT)
        .roles("yarn1", "host2", MockTestCluster.NM_RT)
        .roles("yarn1", "host3", MockTestCluster.NM_RT)
        .roles("yarn1", "host4", MockTestCluster.NM_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT)
        .build();

    ServiceHandler sh = shr.get(cluster.getService("yarn1"));
    RoleHandler rh = sh.getRoleHandler(MockTestCluster.RM_RT);
    command = (ResourceManagerMonitorDecommissionCommand)rh.getRoleCommand("YarnMonitorDecommission");
  }

  private void checkConstructedWork(SvcCmdArgs args,
                                    Collection<I18nKey> expectedErrors,
                                    String fixtureName) throws IOException {
    // On success the work is compared with the named fixture. On CmdWorkCreationException the
    // exception is rethrown if no errors were expected; otherwise the message ids must equal those
    // of the expected keys.
    try {
      DbRole rm = cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT);
      CmdWork work = command.constructWork(rm, args);
      Assert.assertNotNull(fixtureName);
      testCmdWorkConstruction(work, fixtureName);
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors),
          TestUtils.msgsToMsgIds(e.getMsgs()));
    }
  }

  private String getNmRoleId(MockTestCluster cluster, String hostKey) {
    DbRole nm = cluster.getRole("yarn1", hostKey, MockTestCluster.NM_RT);
    // Command args carry the NodeManager's numeric role id in string form.
    return String.valueOf(nm.getId());
  }

  @Test
  public void testBasic() throws IOException {
    setupCluster(CdhReleases.CDH5_11_0);

    checkConstructedWork(SvcCmdArgs.of(getNmRoleId(cluster, "host4")),
        NO_ERRORS, "yarn-monitor-decommission-command-basic.json");
  }

  @Test
  public void testWithGracefulTimeout() throws IOException {
    setupCluster(CdhReleases.CDH5_11_0);

    DbService service = cluster.getService("yarn1");
    // Sets the service-level graceful timeout to 444 on CDH 5.11.0 before the work is built, so
    // its fixture differs from testBasic's.
    createConfig(service, (ParamSpec) YarnParams.YARN_NM_GRACEFUL_DECOM_TIMEOUT, Long.valueOf(444L));
    checkConstructedWork(SvcCmdArgs.of(getNmRoleId(cluster, "host4")),
        NO_ERRORS, "yarn-monitor-decommission-command-with-graceful-timeout.json");
  }

  @Test
  public void testWithoutGracelTimeout() throws IOException {
    // Same request as testBasic but on the older 5.8.0 release, with its own fixture.
    setupCluster(CdhReleases.CDH5_8_0);

    checkConstructedWork(SvcCmdArgs.of(getNmRoleId(cluster, "host4")),
        NO_ERRORS, "yarn-monitor-decommission-command--without-graceful-timeout.json");
  }

  @Test
  public void testSerializeDeserialize() throws IOException {

    Long roleId = 5678L;
    // The five-argument constructor sets checkStatus false explicitly; the round trip must keep
    // both roleId and false.
    GenericBringDownRoleCommand.RoleBringDownWorkOutput output =
        new GenericBringDownRoleCommand.RoleBringDownWorkOutput("dummyService", roleId,
        "dummyRole", "dummyProcess", false);
    String json = JsonUtil2.valueAsString(output);
    GenericBringDownRoleCommand.RoleBringDownWorkOutput output2 =
        JsonUtil2.valueFromString(GenericBringDownRoleCommand.RoleBringDownWorkOutput.class, json);
    Assert.assertEquals(roleId.longValue(), output2.roleId);
    Assert.assertFalse(output2.checkStatus);

    roleId = 6543L;
    // The four-argument constructor leaves checkStatus at true, and the JSON round trip must keep
    // it.
    output = new GenericBringDownRoleCommand.RoleBringDownWorkOutput("dummyService", roleId,
        "dummyRole", "dummyProcess");
    json = JsonUtil2.valueAsString(output);
    output2 = JsonUtil2.valueFromString(GenericBringDownRoleCommand.RoleBringDownWorkOutput.class, json);
    Assert.assertEquals(roleId.longValue(), output2.roleId);
    Assert.assertTrue(output2.checkStatus);
  }

  @Test
  public void testI18nKeys() {
    // Each OfflineCommand key is passed to I18nKeyTestHelper.t in turn.
    for (OfflineCommand.I18nKeys key : OfflineCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
