/*
 * Tests the v41 CM server resource through the root proxy from ApiBaseTest. The first test stores
 * two CM server rows built from mocked InetAddress objects and checks that the single and list
 * reads report their addresses and names. The second test starts an ad hoc credential generation
 * command and aborts it if it is still running. The third test stores a credential and reads it
 * back as a keytab. Every test uses the same static proxy, and only the server test empties the
 * database when it finishes.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCmServer;
import com.wellerix.api.model.ApiCmServerList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiPrincipalList;
import com.wellerix.api.v1.impl.CommandsResourceTest;
import com.wellerix.api.v41.ClouderaManagerResourceV41;
import com.wellerix.api.v41.RootResourceV41;
import com.wellerix.cmf.model.DbCmServer;
import com.wellerix.cmf.model.DbCredential;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ClouderaManagerResourceV41ImplTest extends ApiBaseTest {

  /**
   * These fields are set once, when the class loads, so every test method calls the same proxy
   * objects.
   */
  private static final RootResourceV41 root = getRootProxy().getRootV41();
  private static final ClouderaManagerResourceV41 cmResource =
      root.getClouderaManagerResource();

  /**
   * A mocked InetAddress gives DbCmServer a fixed IP and host name with no DNS lookup, and the
   * assertions later read those same getters for their expected values.
   */
  private InetAddress getMockInetAddress(String ip, String host) {
    InetAddress inetAddress = Mockito.mock(InetAddress.class);
    Mockito.when(inetAddress.getHostAddress()).thenReturn(ip);
    Mockito.when(inetAddress.getCanonicalHostName()).thenReturn(host);
    return inetAddress;
  }

  @Test
  public void testReadInstance() throws Exception {
    UUID cmServerId1 =
        UUID.fromString("7c774120-6b60-4f1c-b42f-125cc5fdf200");
    UUID cmServerId2 =
        UUID.fromString("ad7cf4d8-3a11-44dd-810b-7bf6ad3db0d8");
    String ipAddress1 = "111.111.111.111";
    String hostname1 = "a.b.c.d";
    String ipAddress2 = "222.222.222.222";
    String hostname2 = "e.f.g.h";
    InetAddress localhost1 = getMockInetAddress(ipAddress1, hostname1);
    InetAddress localhost2 = getMockInetAddress(ipAddress2, hostname2);

    // Create two CM servers.
    runInTransaction((cmfEM) -> {
      DbCmServer cmServer1 = new DbCmServer(localhost1, cmServerId1);
      cmfEM.getEntityManager().persist(cmServer1);
    });
    runInTransaction((cmfEM) -> {
      DbCmServer cmServer2 = new DbCmServer(localhost2, cmServerId2);
      cmfEM.getEntityManager().persist(cmServer2);
    });

    // Check if they returned via the API calls.
    ApiCmServer apiCmServer = cmResource.readInstance(cmServerId1.toString());
    Assert.assertNotNull(apiCmServer);
    // The asserts expect readInstance to take the IP from getHostAddress and the name from
    // getCanonicalHostName.
    Assert.assertEquals(localhost1.getHostAddress(), apiCmServer.getIpAddress());
    Assert.assertEquals(localhost1.getCanonicalHostName(), apiCmServer.getName());

    ApiCmServerList apiCmServers = cmResource.readInstances();
    // Exactly two servers are expected, so the table must hold no other CM server rows when this
    // test starts.
    Assert.assertEquals(2, apiCmServers.size());
    List<ApiCmServer> serversList = apiCmServers.getCmServers();
    // The list order is not fixed, so the test checks membership in collected lists instead of
    // comparing by index.
    List<String> serverAddresses = serversList.stream()
        .map((ApiCmServer server) -> server.getIpAddress())
        .collect(Collectors.toList());
    List<String> serverNames = serversList.stream()
        .map((ApiCmServer server) -> server.getName())
        .collect(Collectors.toList());
    Assert.assertTrue(serverAddresses.contains(localhost1.getHostAddress()));
    Assert.assertTrue(serverNames.contains(localhost1.getCanonicalHostName()));
    Assert.assertTrue(serverAddresses.contains(localhost2.getHostAddress()));
    Assert.assertTrue(serverNames.contains(localhost2.getCanonicalHostName()));

    // Both server rows are removed so that later tests which count CM servers start from an empty
    // table.
    cleanDatabase();
  }

  @Test
  public void testGenerateCredentialsAdhoc() {
    ApiPrincipalList list = new ApiPrincipalList();
    list.add("p1/host@HADOOP.COM");
    ApiCommand cmd = cmResource.generateCredentialsAdhoc(list);
    // The command may finish before it returns, so the active-command count is checked only while
    // it runs, and then it is aborted so that it does not stay active.
    if (cmd.isActive()) {
      ApiCommandList commands = cmResource.listActiveCommands(DataView.FULL);
      Assert.assertEquals(1, commands.getCommands().size());
      cmd = getRootProxy().getRootV1().getCommandsResource().abortCommand(cmd.getId());
    }
    CommandsResourceTest.checkCommand(cmd, false);
  }

  @Test
  public void testRetrieveKeytab() {
    runInTransaction((cmfEM) -> {
      // The credential is stored under the same principal that is requested below, and its bytes
      // are expected back unchanged; getBytes and new String both use the default charset, so the
      // text survives the round trip.
      DbCredential k1 =
        new DbCredential("p1/host@HADOOP.COM", "keytab1".getBytes());
      cmfEM.persistCredential(k1);
    });
    ApiPrincipalList list = new ApiPrincipalList();
    list.add("p1/host@HADOOP.COM");
    byte[] keytab = cmResource.retrieveKeytab(list);
    Assert.assertEquals("keytab1", new String(keytab));
  }
}
