/*
 * Tests the Hue LDAP test command against a mock cluster of four hosts that starts with a HUE
 * service and no roles. addHueRoles adds HUE_SERVER roles on host1 and host2 plus a load balancer
 * on host1. The tests check the command's availability rule and its name and event code. They also
 * check that the work it builds targets the HUE_SERVER on the first host by name, and that this
 * work survives a JSON round trip.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.common.Util;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class HueLdapCommandTest extends MockBaseTest {

  private ServiceDataProvider sdp;
  private MockTestCluster cluster;
  private DbService hueService;
  /**
   * The HUE_SERVER role handler, used to start roles again after they have been stopped.
   */
  private DaemonRoleHandler hueRoleHandler;
  private HueLdapTestCommand hueLdapTestCommand = new HueLdapTestCommand(sdp);

  @Before
  public void setupTest() {
    cluster = MockTestCluster.builder(this)
        .hostCount(4)
        .services("HUE")
        .build();
    hueService = cluster.getService("hue1");
    hueRoleHandler =
        (DaemonRoleHandler)shr.get(hueService.getServiceType(), cluster.getCluster())
          .getRoleHandler(MockTestCluster.HUESERVER_RT);
  }

  private void addHueRoles() {
    cluster.addRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    cluster.addRole("hue1", "host2", MockTestCluster.HUESERVER_RT);
    cluster.addRole("hue1", "host1", MockTestCluster.HUELB_RT);
  }

  @Test
  public void testI8nKeys() {
    for (I18nKey key : HueLdapTestCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * With no Hue roles yet, the availability check returns the NOTAVAILABLE message instead of
   * null.
   */
  @Test
  public void testCheckAvailabilityNotInstall() {
    MessageWithArgs msg = hueLdapTestCommand.checkAvailabilityImpl(hueService);
    Assert.assertEquals(msg.messageId, HueLdapTestCommand.I18nKeys.NOTAVAILABLE.getKey());
  }

  /**
   * A null result means available. The test expects null with the servers running, with all of
   * them stopped and after restarting them, so the role state does not matter once roles exist.
   */
  @Test
  public void testCheckAvailability() {
    addHueRoles();
    MessageWithArgs msg1 = hueLdapTestCommand.checkAvailabilityImpl(hueService);
    Assert.assertNull(msg1);

    Collection <DbRole> allRoles = (Collection <DbRole>)
        hueService.getRolesWithType(MockTestCluster.HUESERVER_RT);
    for (DbRole hueRole : allRoles) {
      stopRole(hueRole);
    }

    // still available with all Hue servers stopped
    MessageWithArgs msg2 = hueLdapTestCommand.checkAvailabilityImpl(hueService);
    Assert.assertNull(msg2);

    for (DbRole hueRole : allRoles) {
      startRole(hueRoleHandler, hueRole);
    }

    MessageWithArgs msg3 = hueLdapTestCommand.checkAvailabilityImpl(hueService);
    Assert.assertNull(msg3);
  }

  @Test
  public void testLdapTestCmdWork() {
    addHueRoles();
    // Sorting by host name puts the host1 server first, which is the role the constructed work is
    // expected to target.
    List<DbRole> hueRoles = Util.sortRolesByHostNames
        (hueService.getRolesWithType(MockTestCluster.HUESERVER_RT));

    HueLdapTestCommand cmd = new HueLdapTestCommand(sdp);
    Assert.assertEquals(cmd.getName(), "hue-ldaptest");
    Assert.assertEquals("EV_HUE_LDAP_TEST",
        cmd.getCommandEventCode().toString());
    DbRole r = hueRoles.get(0);
    CmdWork cmdWork = cmd.constructWork(hueService, SvcCmdArgs.of());
    Assert.assertNotNull(cmdWork);
    Assert.assertTrue(cmdWork instanceof HueLdapTestCmdWork);
    HueLdapTestCmdWork hueCmdWork = (HueLdapTestCmdWork)cmdWork;
    Assert.assertEquals(hueCmdWork.getRoleId(), r.getId());

    // A mocked context is enough, because the expected description is a fixed message key with no
    // arguments.
    CmdWorkCtx ctx = Mockito.mock(CmdWorkCtx.class);
    Assert.assertEquals(cmdWork.getDescription(ctx),
        MessageWithArgs.of(HueLdapTestCmdWork.I18nKeys.DESCRIPTION.getKey()));
  }

  /**
   * Serialises the work to JSON and reads it back, requiring the role id and process name to come
   * through unchanged.
   */
  @Test
  public void testLdapTestSerialization() {
    addHueRoles();
    List<DbRole> hueRoles = Util.sortRolesByHostNames
        (hueService.getRolesWithType(MockTestCluster.HUESERVER_RT));
    DbRole r = hueRoles.get(0);
    HueLdapTestCmdWork cmdWork = new HueLdapTestCmdWork(r.getId());
    String json = JsonUtil2.valueAsString(cmdWork);
    HueLdapTestCmdWork destWork = JsonUtil2.valueFromString
        (HueLdapTestCmdWork.class, json);
    Assert.assertEquals(r.getId(), destWork.getRoleId());
    Assert.assertEquals(cmdWork.getProcessName(), destWork.getProcessName());
  }
}
