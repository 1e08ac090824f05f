/*
 * Tests GenerateCredentialsAdhocCommand in two parts. The first part uses a subclass whose
 * generation callable fills in fake keytabs and then blocks on a semaphore. While a generation is
 * blocked, the test checks the command's map of running futures through a series of execute and
 * update calls. It expects at most one generation in flight, and a finished future to leave the
 * map only when update is called again for its command. The second test asks
 * findMissingCredentials for two extra principals on a secured ZooKeeper cluster.
 */
package com.wellerix.cmf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.junit.After;
import org.junit.Test;

public class GenerateCredentialsCommandAdhocTest extends BaseTest {

  /**
   * Both principals are expected to appear as missing in testFindMissingCredentials.
   */
  private static List<String> extraPrincipals = ImmutableList.of("p1/host@HADOOP.COM", "p2/host@HADOOP.COM");

  @After
  public void cleanup() {
    // Wipes the database after each test, since testFindMissingCredentials creates a cluster, a
    // service and hosts through the CLI.
    cleanDatabase();
  }

  /**
   * Replaces real credential generation with a deterministic one and uses a
   * MockKerberosCredentialsReader. The shared semaphore lets the test decide when each generation
   * may finish.
   */
  private static class MockGenerateCredentialsAdhocCommand extends GenerateCredentialsAdhocCommand {
    private final Semaphore start;
    MockGenerateCredentialsAdhocCommand(ServiceDataProvider sdp, Semaphore start) {
      super(sdp, new MockKerberosCredentialsReader(sdp));
      this.start = start;
    }

    @Override
    public String getName() {
      return "MockGenerateCredentialsAdhoc";
    }

    @Override
    public final Callable<GenerateCredentialsCommand.GenerateCredentialsResult> createCallable(
        final GenerateCredentialsCommand.CredentialsToGenerate ctg) {
      // For each role, builds one merged keytab holding all of that role's principals. Each
      // principal's credential bytes are just its own name's bytes.
      return new Callable<GenerateCredentialsCommand.GenerateCredentialsResult>() {
        public GenerateCredentialsCommand.GenerateCredentialsResult call() throws Exception {
          GenerateCredentialsCommand.GenerateCredentialsResult result =
              new GenerateCredentialsCommand.GenerateCredentialsResult();
          for (Long rId : ctg.role2Princ.keySet()) {
            result.mergedKeytabs.put(rId,
                genKeytabBytes(ctg.role2Princ.get(rId), "mergedKeytab"));
            for (String princ : ctg.role2Princ.get(rId)) {
              result.credentials.put(princ, princ.getBytes());
            }
          }

          // Coordinate with the test via a semaphore to allow other calls to update() while the op
          // is in-flight.
          start.acquire();
          return result;
        }
      };
    }
  }

  /**
   * Writes one keytab entry per principal, all sharing a key of encryption type 0 built from the
   * bytes of key, with version number -1. The keytab is then serialized into a byte array.
   */
  private static byte[] genKeytabBytes(Collection<String> principal, String key) throws Exception {
    EncryptionKey testKey = new EncryptionKey(0, key.getBytes());
    Keytab keytab = new Keytab();
    principal.forEach(p -> keytab.addEntry(new KeytabEntry(new PrincipalName(p),
        new KerberosTime(), -1, testKey)));
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    keytab.store(baos);
    baos.flush();
    return baos.toByteArray();
  }

  @Test
  public void testIsAvailableAndExecutionOnUpdate() throws Exception {
    Semaphore start = new Semaphore(0);
    MockGenerateCredentialsAdhocCommand command = new MockGenerateCredentialsAdhocCommand(sdp, start);
    ConcurrentMap<Long, Future<GenerateCredentialsCommand.GenerateCredentialsResult>> runningCommands =
        command.getRunningCommands();

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      om.beginConfigWork(cmfEM, "Test generate credentials");

      // Check availability without ongoing operations
      assertTrue(command.isAvailable(null));
      // Execute a generate credentials command (this just sets up the command, the work is done on
      // update()).
      CmdArgs c1Args = BasicCmdArgs.of(new String[] { "test1/host@HADOOP.COM" });
      // execute only creates the command row, so the running map must still be empty afterwards.
      DbCommand c1 = command.execute(null, c1Args, null);
      CommandUtils.storeCmdArguments(c1, c1Args);
      assertEquals(0, runningCommands.size());
      // Check availability again, no ongoing operations.
      assertTrue(command.isAvailable(null));
      // Run update for command, should start a generate credential, now is busy
      command.update(cmfEM, c1);
      // The first update for c1 submits its generation, and c1's id becomes the map's only key.
      assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands.keySet()));
      assertTrue(command.isAvailable(null));
      // Run whole exec/update cycle again on a different command.
      CmdArgs c2Args = BasicCmdArgs.of(new String[] { "test2/host@HADOOP.COM" });
      DbCommand c2 = command.execute(null, c2Args, null);
      CommandUtils.storeCmdArguments(c2, c2Args);
      // Calling update again should not change anything
      command.update(cmfEM, c1);
      command.update(cmfEM, c2);
      // While c1 is still blocked, neither repeating update on c1 nor calling update on c2 adds a
      // second entry.
      assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands.keySet()));
      assertTrue(command.isAvailable(null));
      // Release the semaphore to complete the action started by c1
      start.release();
      // Previous command should complete now
      runningCommands.get(c1.getId()).get(10, TimeUnit.SECONDS);
      command.update(cmfEM, c1);
      assertEquals(0, runningCommands.size());
      assertTrue(command.isAvailable(null));
      // Now, next command should start.
      command.update(cmfEM, c2);
      assertEquals(c2.getId(), Iterables.getOnlyElement(runningCommands.keySet()));
      assertTrue(command.isAvailable(null));
      start.release();
      // This last command should finish too, leaving nothing pending.
      runningCommands.get(c2.getId()).get(10, TimeUnit.SECONDS);
      command.update(cmfEM, c2);
      assertEquals(0, runningCommands.size());
      assertTrue(command.isAvailable(null));
    } finally {
      // Rolls back so that nothing from the config work begun earlier is committed.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testFindMissingCredentials() {
    // Creates a ZooKeeper service with enableSecurity set to true and two hosts, all through CLI
    // commands.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster c1 5",
        "createservice zk1 ZOOKEEPER c1",
        "createconfig enableSecurity true zk1",
        "createhost h1 h1 1.1.1.1 /default",
        "createhost h2 h2 2.2.2.2 /default"));
    GenerateCredentialsAdhocCommand command = new GenerateCredentialsAdhocCommand(sdp);
    runInTransaction(cmfEM -> {
      GenerateCredentialsCommand.CredentialsToGenerate ctg = command.findMissingCredentials(cmfEM, extraPrincipals);
      // Expects as many role entries as extra principals, here 2, and each extra principal must
      // appear among the entries' values.
      assertEquals(extraPrincipals.size(), ctg.role2Princ.size());
      Collection<String> missingPrincipals = ctg.role2Princ.values();
      for (String princ : extraPrincipals) {
        assertTrue(missingPrincipals.contains(princ));
      }
    });
  }
}
