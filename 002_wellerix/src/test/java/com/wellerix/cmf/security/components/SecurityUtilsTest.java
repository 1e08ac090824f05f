/*
 * Tests SecurityUtils, which derives Kerberos principals and realms, fetches a ticket-granting
 * ticket for a role through an external script, and lists the server's own principals from
 * settings. A class-level fixture builds two hosts, a Kerberos-enabled HDFS service and three
 * roles, and gives both NameNodes merged keytab bytes. The credential test spies on SecurityUtils
 * and replaces runCommand, so the file handling around the script is checked without running it. A
 * separate test runs a real process through runCommand.
 */
package com.wellerix.cmf.security.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.api.internal.KerberosCredentials;
import com.wellerix.cmf.CommandRunner.CommandResult;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class SecurityUtilsTest extends BaseTest {

  @BeforeClass
  public static void init() {
    // nn1 and dn1 share host foo, so the principal expected for nn1 uses foo; sbn1 sits on bar.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 203.0.113.1 /default",
        "createhost bar bar 203.0.113.2 /default",
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createconfig hadoop_security_authentication kerberos hdfs1"
    ));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbRole role = em.findRoleByName("nn1");
        // Only the NameNode roles get keytab bytes; the credential test requires a keytab file to
        // exist when the command runs.
        role.setMergedKeytab(new byte[] { 10, 20, 30 });
        role = em.findRoleByName("sbn1");
        role.setMergedKeytab(new byte[] { 10, 20, 30 });
      }
    });
  }

  @AfterClass
  public static void cleanUp() {
    // The heartbeat store is a singleton, so it is cleared along with the database to keep this
    // class's state out of later test classes.
    HeartbeatStore.getInstance().clear();
    cleanDatabase();
  }

  @Test
  public void testGetRolePrincipal() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("nn1");
        // The expected principal is the service name, the role's host id and the realm HADOOP.COM.
        assertEquals("hdfs/" + role.getHost().getHostId() + "@HADOOP.COM",
            new SecurityUtils().getRolePrincipal(sdp, cmfEM, role));
      }
    });
  }

  @Test
  public void testGetRealmFromPrincipal() {
    // The realm is whatever follows '@', whether the host part is the _HOST placeholder or a full
    // host name.
    assertEquals("A.CORP.EXAMPLE", new SecurityUtils().getRealmFromPrincipal("hdfs/_HOST@A.CORP.EXAMPLE"));
    assertEquals("A.CORP.EXAMPLE", new SecurityUtils().getRealmFromPrincipal("hdfs/foo.ent.corp.example@A.CORP.EXAMPLE"));
  }

  /**
   * runCommand is mocked so the test doesn't run external tools;
   * testCreateProcess covers runCommand itself.
   */
  @Test
  public void testGetCredentialsForRole() throws IOException {
    // The spy runs the real SecurityUtils code except for the two methods stubbed below.
    final SecurityUtils utils = spy(new SecurityUtils());
    final List<List<String>> commands = Lists.newArrayList();
    final byte[] testTgt = new byte[] { 25, 50 };

    // Stands in for running gen_tgt.sh: it checks the four arguments and writes the ticket file
    // the script would produce.
    Answer<CommandResult> answer = new Answer<CommandResult>() {
      @Override
      public CommandResult answer(InvocationOnMock invocation) throws Throwable {
        @SuppressWarnings("unchecked")
        List<String> command = (List<String>) invocation.getArguments()[0];
        commands.add(command);

        assertEquals(4, command.size());

        // Test that the command's arguments are all proper paths, and that
        // everything is good.
        assertTrue(command.get(0).endsWith("gen_tgt.sh"));
        assertTrue(new File(command.get(0)).exists());
        assertTrue(command.get(1).endsWith(".tgt"));
        // The ticket file must not exist yet, so whatever is read back later can only be what this
        // answer writes.
        assertFalse(new File(command.get(1)).exists());

        // Re-create the expected tgt file.
        File tgt = new File(command.get(1));
        FileUtils.writeByteArrayToFile(tgt, testTgt);

        assertEquals("hdfs/foo@HADOOP.COM", command.get(2));
        assertTrue(command.get(3).endsWith(".keytab"));
        assertTrue(new File(command.get(3)).exists());

        return mock(CommandResult.class);
      }
    };

    // isA(List.class) matches any list, so every runCommand call in this test goes to the answer.
    doAnswer(answer).when(utils).runCommand(isA(List.class));

    // Keep keytabs under /tmp.
    doReturn("/tmp").when(utils).getRunKeytabDir();

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("nn1");
        KerberosCredentials cred = utils.getCredentialsForRole(sdp, cmfEM, role);
        assertEquals("hdfs/foo@HADOOP.COM", cred.getPrincipal());
        // The returned ticket equals the bytes written at the .tgt path, so getCredentialsForRole
        // reads that file after the command returns.
        assertArrayEquals(testTgt, cred.getTgt());
      }
    });
  }

  @Test
  public void testCreateProcess() throws IOException, InterruptedException {
    SecurityUtils utils = new SecurityUtils();
    // Runs a real process; echo joins its arguments with a space and ends with a newline, giving
    // exit code 0.
    CommandResult result = utils.runCommand(Arrays.asList("echo", "some", "values"));
    assertEquals(0, result.retcode);
    assertEquals("some values\n", result.stdout);
  }

  @Test
  public void testGetScmHttpPrincipal() throws UnknownHostException {
    // The principal uses the local machine's canonical host name, so the expected value is
    // computed the same way instead of hard-coded.
    String expected = String.format("HTTP/%s@HADOOP.COM",
        InetAddress.getLocalHost().getCanonicalHostName());
    assertEquals(expected, SecurityUtils.getScmHttpPrincipal(sdp));
  }

  @Test
  public void testGetScmPrincipals() throws UnknownHostException {
    String httpPrincipal = String.format("HTTP/%s@HADOOP.COM",
        InetAddress.getLocalHost().getCanonicalHostName());
    // Before krb_auth_enable is set, no principal is returned.
    assertEquals(ImmutableSet.<String>of(), SecurityUtils.getScmPrincipals(sdp));
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "setsettings krb_auth_enable true"
    ));
    // Enabling it adds the generated HTTP principal for this host.
    assertEquals(ImmutableSet.of(httpPrincipal), SecurityUtils.getScmPrincipals(sdp));
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "setsettings krb_auth_principal HTTP/foo@REALM",
        "setsettings krb_auth_keytab http.keytab"
    ));
    // With an explicit principal and keytab configured, the generated principal is no longer
    // listed and the set is empty again.
    assertEquals(ImmutableSet.of(), SecurityUtils.getScmPrincipals(sdp));
  }
}
