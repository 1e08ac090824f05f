/*
 * Exercises DeleteCredentialsCommand against a database seeded with two secured ZooKeeper
 * clusters. It uses a subclass whose background callable copies its request and then blocks on a
 * semaphore, so each test decides when queued work completes. The lifecycle tests follow one
 * cycle: execute queues a DbCommand, and update starts it and records its Future in the
 * running-commands map. Releasing a permit lets the callable return, waiting on that Future
 * confirms completion, and a further update removes the entry. Other tests call RESULT_PROCESSOR
 * directly on hand-built CredentialsToDelete objects, and one checks the environment map setupEnv
 * builds from KDC settings.
 */
package com.wellerix.cmf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.DeleteCredentialsMode;
import com.wellerix.cmf.command.DeleteCredentialsCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.DeleteCredentialsCommand.CredentialsToDelete;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Relies on BaseTest for sdp, om, emf, cleanDatabase and the transaction helpers; each test opens
 * its own transaction on cmfEM and ends it in a finally block.
 */
public class DeleteCredentialsCommandTest extends BaseTest {

  /**
   * Main entity manager for a test; JUnit 4 creates a new test instance per test method, so each
   * test gets fresh managers.
   */
  CmfEntityManager cmfEM = new CmfEntityManager(emf);
  /**
   * Second manager, used after cmfEM commits to read back what was really stored rather than
   * entities still held by the first manager.
   */
  CmfEntityManager cmfEMAfter = new CmfEntityManager(emf);

  /**
   * Static so the anonymous callable in the nested mock can reach it; it is rebuilt in setupTest
   * before each test, and the mock's callable removes whatever principals it is handed.
   */
  private static List<String> expectedPrincipalsAll;

  /**
   * The host parts of these principals match hosts created in setupTest: h1 and h2 in cluster c1,
   * h11 and h22 in c2.
   */
  final String princ1 = "zookeeper/h1@HADOOP.COM";
  final String princ2 = "zookeeper/h2@HADOOP.COM";
  final String princ11 = "zookeeper/h11@HADOOP.COM";
  final String princ22 = "zookeeper/h22@HADOOP.COM";
  /**
   * Matches no host, so no role keytab refers to it; the UNUSED test expects only this credential
   * to be deleted.
   */
  final String princ_unused = "princ_unused/xx@yy.com";

  @Before
  public void setupTest() throws Exception {
    // Cluster c1 gets service zk1 with security enabled and hosts h1 to h3; roles created later on
    // zk1 must sit on these hosts.
    TestUtils.interpretCli(sdp, ImmutableList.of("createcluster c1 5",
        "createservice zk1 ZOOKEEPER c1", "createconfig enableSecurity true zk1",
        "createhost h1 h1 1.1.1.1 /default", "createhost h2 h2 2.2.2.2 /default",
        "createhost h3 h3 3.3.3.3 /default"));
    // A second, parallel cluster lets the cluster-scoped test show that deleting for c1 leaves
    // c2's credential in place.
    TestUtils.interpretCli(sdp, ImmutableList.of("createcluster c2 5",
        "createservice zk2 ZOOKEEPER c2", "createconfig enableSecurity true zk2",
        "createhost h11 h11 11.11.11.11 /default",
        "createhost h22 h22 22.22.22.22 /default",
        "createhost h33 h33 33.33.33.33 /default"));

    // A new list for each run, because a previous test's callable may have emptied it.
    expectedPrincipalsAll = Lists.newArrayList();
    expectedPrincipalsAll.add(princ1);
    expectedPrincipalsAll.add(princ2);
    expectedPrincipalsAll.add(princ11);
    expectedPrincipalsAll.add(princ22);
    expectedPrincipalsAll.add(princ_unused);
  }

  /**
   * Persists a credential whose keytab bytes are just the principal's bytes, so tests can point a
   * role's merged keytab at the same array; cmfEM must already be inside a transaction.
   */
  private DbCredential genCred(String princ) {
    DbCredential cred = new DbCredential(princ, princ.getBytes());
    cmfEM.persistCredential(cred);
    return cred;
  }

  @After
  public void cleanup() {
    // Clears rows left by tests that commit, such as the cluster and result-processor tests.
    cleanDatabase();
  }

  /**
   * this mock does the following:
   *   returns a copy of the given CredentialsToDelete object for each command.
   *   optionally can be controlled to delay returning objects via a semaphore.
   */
  private static class MockDeleteCredentialsCommand extends
            DeleteCredentialsCommand {
    /**
     * Starts with zero permits in every test that runs commands, so each callable blocks until the
     * test calls release once; null is passed only where no callable runs.
     */
    private final Semaphore start;

    public MockDeleteCredentialsCommand(ServiceDataProvider sdp, Semaphore start) {
      // Uses a MockKerberosCredentialsReader, so the command is built without reading real
      // Kerberos data.
      super(sdp, new MockKerberosCredentialsReader(sdp));
      this.start = start;
    }
    
    @Override
    public String getName() {
      return "MockDeleteCredentials";
    }

    /**
     * Replaces the real background work: the returned callable deletes nothing itself, so any
     * database change must come from how update handles the returned result.
     */
    @Override
    public final Callable<CredentialsToDelete>
      createCallable(final CredentialsToDelete ctg) {
      return new Callable<CredentialsToDelete>() {
        @Override
        public CredentialsToDelete call() throws Exception {
          // remove the given principals from the expected list
          DeleteCredentialsCommandTest.expectedPrincipalsAll.removeAll(ctg.existingPrincipals);
          // The copy carries the principals, cluster name and global flag unchanged, so the
          // command later processes exactly what it asked for.
          CredentialsToDelete result = new CredentialsToDelete();
          result.existingPrincipals.addAll(ctg.existingPrincipals);
          result.clusterName = ctg.clusterName;
          result.deleteAllGlobal = ctg.deleteAllGlobal;
          // Blocks after building the result, so the Future stays pending and the command stays in
          // the running map until the test releases a permit.
          start.acquire(); // wait on signal
          return result;
        }
      };
    }
  }
  
  @Test
  public void testIsAvailableAndExecutionOnUpdateGlobalAll() throws Exception {
    final Semaphore start = new Semaphore(0);
    final MockDeleteCredentialsCommand command = new MockDeleteCredentialsCommand(sdp, start);
    // Live map from command id to Future, read after each update to see which command is running.
    final ConcurrentMap<Long, Future<CredentialsToDelete>> runningCommands = 
        command.getRunningCommands();

    try {
      cmfEM.begin();
      om.beginConfigWork(cmfEM, "Test delete credentials");
      // check there are no running commands
      assertTrue(command.isAvailable(null));
      // Role zk1 on h1 with a merged keytab pointing at cred1, so the credential is in use; ALL
      // mode is expected to delete it anyway.
      final DbRole role1 = om.createRole(cmfEM, "zk1", "h1", "SERVER", false);
      DbCredential cred1 = genCred(princ1);
      role1.setMergedKeytab(cred1.getKeytab());

      // execute a command; nothing is running before the first update
      DeleteCredentialsCmdArgs args = new DeleteCredentialsCmdArgs();
      args.setMode(DeleteCredentialsMode.ALL);
      // Execute only queues the command; the asserts below show nothing is running yet and
      // isAvailable is false while it waits.
      DbCommand c1 = command.execute(null, args, null);
      assertFalse(command.isAvailable(null));
      assertEquals(0, runningCommands.size());

    // update and make sure the running commands contains the 1 command
    command.update(cmfEM, c1);
    // Once update has started c1, isAvailable is true again and the map holds exactly c1's id.
    assertTrue(command.isAvailable(null));
    assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands.keySet()));
    
    // A second role in the other cluster, so ALL mode has credentials from both clusters to
    // remove.
    final DbRole role2 = om.createRole(cmfEM, "zk2", "h22", "SERVER", false);
    DbCredential cred2 = genCred(princ22);
    role2.setMergedKeytab(cred2.getKeytab());

    // c2 is queued while c1 is still blocked; updating both leaves c1 as the only entry, so c2
    // does not start while c1 runs.
    DbCommand c2 = command.execute(null, args, null);
    command.update(cmfEM, c1);
    command.update(cmfEM, c2);
    assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands
        .keySet()));

    // finish command 1
    start.release();
    // Waits for the only Future to finish; the ten-second limit makes a stuck callable fail the
    // test with a TimeoutException instead of hanging.
    Iterables.getOnlyElement(runningCommands.values()).get(10, TimeUnit.SECONDS);
    // Updating a command whose Future has completed removes it from the map, leaving it empty.
    command.update(cmfEM, c1);
    assertEquals(0, runningCommands.size());

    // Only now does update start c2, giving one running entry again.
    command.update(cmfEM, c2);
    assertEquals(1, runningCommands.size());

    // finish c2
    start.release();
    // The second release unblocks c2's callable, the only one still waiting.
    Iterables.getOnlyElement(runningCommands.values()).get(10, TimeUnit.SECONDS);

    command.update(cmfEM, c2);
    assertEquals(0, runningCommands.size());

    // verify no credentials left in database
    assertEquals(0, cmfEM.findAllCredentials().size());
    } finally {
      // Rolled back, so the credential check above only sees state inside this transaction.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testIsAvailableAndExecutionOnUpdateGlobalUnused() throws Exception {
    final Semaphore start = new Semaphore(0);
    final MockDeleteCredentialsCommand command = new MockDeleteCredentialsCommand(sdp, start);
    final ConcurrentMap<Long, Future<CredentialsToDelete>> runningCommands = 
        command.getRunningCommands();

    try {
      cmfEM.begin();
      om.beginConfigWork(cmfEM, "Test delete credentials");
      // check there is no command running
      assertTrue(command.isAvailable(null));
      final DbRole role1 = om.createRole(cmfEM, "zk1", "h1", "SERVER", false);
      DbCredential cred1 = genCred(princ1);
      // Stored, but no role keytab points at it, which makes it the one credential UNUSED mode
      // should delete.
      genCred(princ_unused); // create an unused princ
      role1.setMergedKeytab(cred1.getKeytab());
      
      // A second role on zk1 with its own credential in use.
      final DbRole role2 = om.createRole(cmfEM, "zk1", "h2", "SERVER", false);
      DbCredential cred2 = genCred(princ2);
      role2.setMergedKeytab(cred2.getKeytab());
  
      // execute a command; nothing is running before the first update
      final DeleteCredentialsCmdArgs args = new DeleteCredentialsCmdArgs();
      args.setMode(DeleteCredentialsMode.UNUSED);
      DbCommand c1 = command.execute(null, args, null);
      assertFalse(command.isAvailable(null));
      assertEquals(0, runningCommands.size());
  
      // update and make sure the running commands contains the 1 command
      command.update(cmfEM, c1);
      assertTrue(command.isAvailable(null));
      assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands
          .keySet()));
  
      // update again and make sure the running commands contains the 1 command
      command.update(cmfEM, c1);
      // A second update while the callable is still blocked keeps the same single entry rather
      // than starting another run.
      assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands
          .keySet()));
  
      // finish command
      start.release();
      Iterables.getOnlyElement(runningCommands.values()).get(20, TimeUnit.SECONDS);
  
      // update again
      command.update(cmfEM, c1);
      assertEquals(0, runningCommands.size());
  
      // verify that only the unused principal was removed
      assertEquals(cmfEM.findAllCredentials(), Lists.newArrayList(cred1, cred2));
      // Both keytabs still being set shows that in-use credentials and the keytabs referring to
      // them were left alone.
      assertNotNull(role1.getMergedKeytab());
      assertNotNull(role2.getMergedKeytab());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testIsAvailableAndExecutionOnUpdateCluster() throws Exception {
    final Semaphore start = new Semaphore(0);
    final MockDeleteCredentialsCommand command = new MockDeleteCredentialsCommand(sdp, start);
    final ConcurrentMap<Long, Future<CredentialsToDelete>> runningCommands = 
        command.getRunningCommands();
    // Role names are kept so the roles can be looked up again through a fresh manager after
    // commit.
    String r1, r2;

    try {
      cmfEM.begin();
      om.beginConfigWork(cmfEM, "Test delete credentials");
      // check there is no running command
      assertTrue(command.isAvailable(null));

      // one role in each cluster
      DbRole role1 = om.createRole(cmfEM, "zk1", "h1", "SERVER", false);
      DbRole role2 = om.createRole(cmfEM, "zk2", "h22", "SERVER", false);
      DbCredential cred1 = genCred(princ1);
      DbCredential cred2 = genCred(princ22);
      role2.setMergedKeytab(cred2.getKeytab());
      role1.setMergedKeytab(cred1.getKeytab());
      r1 = role1.getName();
      r2 = role2.getName();

      final DeleteCredentialsCmdArgs args = new DeleteCredentialsCmdArgs();
      // No mode is set, only a cluster name, so the command is scoped to c1's roles.
      args.setClusterName("c1");
      DbCommand c1 = command.execute(null, args, null);
      assertFalse(command.isAvailable(null));
      assertEquals(0, runningCommands.size());

      // update and make sure the running commands contains the 1 command
      command.update(cmfEM, c1);
      assertTrue(command.isAvailable(null));
      assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands
          .keySet()));

      // The same c1 arguments again, queued behind the running c1 to show the one-at-a-time
      // handling with cluster scope.
      DbCommand c2 = command.execute(null, args, null);
      command.update(cmfEM, c1);
      command.update(cmfEM, c2);
      assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands
          .keySet()));

      // finish command 1
      start.release();
      Iterables.getOnlyElement(runningCommands.values()).get(10, TimeUnit.SECONDS);
      command.update(cmfEM, c1);
      assertEquals(0, runningCommands.size());

      command.update(cmfEM, c2);
      assertEquals(1, runningCommands.size());

      // finish c2
      start.release();
      Iterables.getOnlyElement(runningCommands.values()).get(10, TimeUnit.SECONDS);

      command.update(cmfEM, c2);
      assertEquals(0, runningCommands.size());

      // verify that there's only one cred left in database
      assertEquals(1, cmfEM.findAllCredentials().size());
    } finally {
      // Commits instead of rolling back, so the deletions can be checked from a new manager below;
      // cleanup removes the committed rows.
      cmfEM.commit();
      cmfEM.close();
    }

    // A local variable that shadows the field of the same name, opening its own transaction on the
    // committed data.
    CmfEntityManager cmfEMAfter = new CmfEntityManager(emf);
    try {
      cmfEMAfter.begin();
      // check that principal missing and the keyTab is also absent
      assertNull(cmfEMAfter.findCredentialByPrincipal(princ1));
      assertNotNull(cmfEMAfter.findCredentialByPrincipal(princ22));
      // c1's role loses its merged keytab along with princ1, while c2's role and princ22 are
      // untouched.
      assertNull(cmfEMAfter.findRoleByName(r1).getMergedKeytab());
      assertNotNull(cmfEMAfter.findRoleByName(r2).getMergedKeytab());
    } finally {
      cmfEMAfter.rollback();
      cmfEMAfter.close();
    }
  }

  @Test
  public void testInvalidRole() {
    final Semaphore start = new Semaphore(0);
    final MockDeleteCredentialsCommand command = new MockDeleteCredentialsCommand(sdp, start);

    try {
      cmfEM.begin();
      om.beginConfigWork(cmfEM, "Test delete credentials");
      // check there is no running command
      assertTrue(command.isAvailable(null));

      final DbRole role1 = om.createRole(cmfEM, "zk1", "h1", "SERVER", false);
      DbCredential cred1 = genCred(princ1);
      role1.setMergedKeytab(cred1.getKeytab());
      // Marking the role RUNNING makes the command fail when update handles it, as the asserts
      // below expect.
      role1.setConfiguredStatusEnum(RoleState.RUNNING);

    // check executing a real command will fail
    final DeleteCredentialsCmdArgs args = new DeleteCredentialsCmdArgs();
    args.setMode(DeleteCredentialsMode.ALL);
    final DbCommand c1 = command.execute(null, args, null);
    assertFalse(command.isAvailable(null));

    // update and make sure it failed.
    command.update(cmfEM, c1);
    // One update is enough for the command to end FINISHED, unsuccessful and inactive; no permit
    // is released in this test.
    assertEquals(c1.getState(), "FINISHED");
    assertEquals(c1.isSuccess(), false);
    assertEquals(c1.isActive(), false);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testResultProcessorDeleteAll() {
    String roleName = null;
    try {
      cmfEM.begin();
      String princ = "zookeeper/h1@HADOOP.COM";

      // Built by hand, with only deleteAllGlobal set and no principals or cluster name.
      CredentialsToDelete t = new CredentialsToDelete();
      final DbRole role1 = om.createRole(cmfEM, "zk1", "h1", "SERVER", false);
      role1.setMergedKeytab(princ.getBytes());
      cmfEM.persistRole(role1);
      cmfEM.persistCredential(new DbCredential(princ, "foo".getBytes()));

      t.deleteAllGlobal = true;
      // now check it removed the global keys and kt
      DeleteCredentialsCommand.RESULT_PROCESSOR.processResult(cmfEM, t);
      assertNull(cmfEM.findCredentialByPrincipal(princ));
      roleName = role1.getName();
    } finally {
      // Committed so the keytab change can be read back through cmfEMAfter.
      cmfEM.commit();
      cmfEM.close();
    }
    final String r = roleName;
    try {
      cmfEMAfter.begin();
      assertNull(cmfEMAfter.findRoleByName(r).getMergedKeytab());
    } finally {
      cmfEMAfter.rollback();
      cmfEMAfter.close();
    }
  }

  @Test
  public void testResultProcessorDeleteListOfPrincs() {
    Long roleId = 0L;
    String roleName = null;
    String princ = "zookeeper/h1@HADOOP.COM";
    // Shadows the field princ1 with a different principal; this is the credential that must
    // survive.
    String princ1 = "dontdeletethis/h2@HADOOP.COM";
    try {
      cmfEM.begin();
      final DbRole role1 = om.createRole(cmfEM, "zk1", "h1", "SERVER", false);
      role1.setMergedKeytab(princ.getBytes());
      cmfEM.persistRole(role1);
      cmfEM.persistCredential(new DbCredential(princ, "foo".getBytes()));
      cmfEM.persistCredential(new DbCredential(princ1, "bar".getBytes()));
      roleId = role1.getId();
      roleName = role1.getName();

      CredentialsToDelete t = new CredentialsToDelete();
      t.deleteAllGlobal = false;
      // Only princ is listed, so only its credential and the keytab of the c1 role using it should
      // be removed.
      t.existingPrincipals = Lists.newArrayList(princ);
      t.clusterName = "c1";
      DeleteCredentialsCommand.RESULT_PROCESSOR.processResult(cmfEM, t);
    } finally {
      cmfEM.commit();
      cmfEM.close();
    }

    final String r = roleName;
    try {
      cmfEMAfter.begin();
      // now check that only princ was removed and the role's keytab removed
      assertNull(cmfEMAfter.findCredentialByPrincipal(princ));
      assertNotNull(cmfEMAfter.findCredentialByPrincipal(princ1));
      assertNull(cmfEMAfter.findRoleByName(r).getMergedKeytab());
    } finally {
      cmfEMAfter.rollback();
      cmfEMAfter.close();
    }
  }

  @Test
  public void testSetupEnv() throws IOException {
    // A null semaphore is enough because setupEnv runs no callable.
    final MockDeleteCredentialsCommand command = new MockDeleteCredentialsCommand(sdp, null);

    // Commits the AD domain and KDC host settings so later transactions see them.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test setup scripts");
        DbConfigContainer cc = cmfEM.getScmConfigProvider().getConfigContainer();
        om.setConfig(cmfEM, ScmParams.AD_KDC_DOMAIN, "fooDomain", null, null,
                     null, cc, null);
        om.setConfig(cmfEM, ScmParams.KDC_HOST, "fooHost", null, null,
                     null, cc, null);
      }
    });

    // A read-only check that is rolled back afterwards; with no KDC type set, only KDC_TYPE "MIT
    // KDC" is expected, and the domain and host are left out.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Map<String, String> env = null;
        try {
          env = command.setupEnv();
        } catch (Exception e) {
          fail();
        }
        assertEquals(ImmutableMap.of("KDC_TYPE", "MIT KDC"), env);
      }
    });

    // Switches the KDC type to Active Directory and commits it for the next check.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test setup scripts");
        DbConfigContainer cc = cmfEM.getScmConfigProvider().getConfigContainer();
        om.setConfig(cmfEM, ScmParams.KDC_TYPE, "Active Directory", null, null,
                     null, cc, null);
      }
    });

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Map<String, String> env = null;
        try {
          env = command.setupEnv();
        } catch (Exception e) {
          fail();
        }
        Map<String, String> ret = Maps.newHashMap();
        ret.put("KDC_TYPE", "Active Directory");
        ret.put("DOMAIN", "fooDomain");
        ret.put("AD_SERVER", "ldaps://fooHost:636");
        assertEquals(ret, env);
      }
    });

    // Switches to Red Hat IPA; the next check expects only KDC_TYPE, so domain and host are again
    // left out.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test setup scripts");
        DbConfigContainer cc = cmfEM.getScmConfigProvider().getConfigContainer();
        om.setConfig(cmfEM, ScmParams.KDC_TYPE, "Red Hat IPA", null, null, null,
                     cc, null);
      }
    });

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Map<String, String> env = null;
        try {
          env = command.setupEnv();
        } catch (Exception e) {
          fail();
        }
        Map<String, String> ret = Maps.newHashMap();
        ret.put("KDC_TYPE", "Red Hat IPA");
        assertEquals(ret, env);
      }
    });
  }
}
