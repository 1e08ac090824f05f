/*
 * Runs the v2 host decommission, recommission and start-roles commands through the root proxy,
 * with authorization stubbed so that every call is allowed. Each test sends the host names "h1"
 * and "h2" and passes the returned command to a shared helper. If the command is still active, the
 * helper checks that it is the only active command and aborts it. It then checks the command's
 * outcome.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.v1.impl.CommandsResourceTest;
import com.wellerix.api.v2.ClouderaManagerResourceV2;
import com.wellerix.server.cmf.components.Authorizer;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.security.core.Authentication;

public class ClouderaManagerResourceV2Test extends ApiBaseTest {

  @BeforeClass
  public static void setupAuthorizer() {
    // Registers a Mockito mock under the bean name "authorizer", so the resource's permission
    // checks hit the mock instead of real rules.
    Authorizer authorizer = appCtxUtil.addMockedBean("authorizer", Authorizer.class);
    // The doReturn().when() form stubs the method without calling it on the mock; any
    // authentication, string and host list makes hostCmd answer true.
    Mockito.doReturn(true).when(authorizer).hostCmd(Mockito.any(Authentication.class),
        Mockito.anyString(), Mockito.any(ApiHostNameList.class));
    // hasAuthorityOnHosts is stubbed the same way, so both host checks pass for "h1" and "h2".
    Mockito.doReturn(true).when(authorizer).hasAuthorityOnHosts(
        Mockito.any(Authentication.class), Mockito.anyString(),
        Mockito.any(ApiHostNameList.class));
  }

  private ClouderaManagerResourceV2 getProxy() {
    return getRootProxy().getRootV2().getClouderaManagerResource();
  }

  @Test
  public void testHostsDecommissionCommand() {
    ApiHost h1 = new ApiHost();
    h1.setHostname("h1");
    ApiHost h2 = new ApiHost();
    h2.setHostname("h2");

    ApiHostNameList hostList = new ApiHostNameList(Arrays.asList("h1", "h2"));
    checkGlobalCommandsHelper(getProxy().hostsDecommissionCommand(hostList), true);

  }

  @Test
  public void testHostsRecommissionCommand() {
    ApiHost h1 = new ApiHost();
    h1.setHostname("h1");
    ApiHost h2 = new ApiHost();
    h2.setHostname("h2");

    ApiHostNameList hostList = new ApiHostNameList(Arrays.asList("h1", "h2"));
    checkGlobalCommandsHelper(getProxy().hostsRecommissionCommand(hostList), true);
  }

  @Test
  public void testHostsStartRolesCommand() {
    ApiHost h1 = new ApiHost();
    h1.setHostname("h1");
    ApiHost h2 = new ApiHost();
    h2.setHostname("h2");

    ApiHostNameList hostList = new ApiHostNameList(Arrays.asList("h1", "h2"));
    checkGlobalCommandsHelper(getProxy().hostsStartRolesCommand(hostList), true);
  }


  /**
   * Helper function for checking a global command.
   *
   * @param cmd The command to check
   * @param isSuccess true if the command is expected to be successful.
   */
  private void checkGlobalCommandsHelper(ApiCommand cmd, boolean isSuccess) {
    if (cmd.isActive()) {
      ApiCommandList commands = getProxy().listActiveCommands(DataView.FULL);
      // Exactly one active command is expected: the one this test just issued.
      Assert.assertEquals(1, commands.getCommands().size());
      // abort the still running command
      cmd = getRootProxy().getRootV2().getCommandsResource().abortCommand(cmd.getId());
    }
    // When the command was aborted, cmd holds the abort result, so the check sees the command's
    // state after the abort.
    CommandsResourceTest.checkCommand(cmd, isSuccess);
  }
}
