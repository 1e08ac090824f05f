/*
 * Tests the command that generates Kerberos credentials and keytabs for roles. Each test starts
 * from a database seeded by CLI commands: a secured ZooKeeper service and two hosts. A nested
 * subclass swaps the real work for a callable that checks each request against the shared
 * expectedPrincipals list and then blocks on a semaphore, so a test can step commands through
 * execute() and update() one at a time. Other tests override keytab generation and merging, drive
 * the result processor with Mockito mocks, and check the environment, script-argument,
 * encryption-type, UAC and password helpers against config committed in earlier transactions.
 */
package com.wellerix.cmf.security;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class GenerateCredentialsCommandTest extends BaseTest {

  /**
   * Principals the mock callable expects, in order; each callable removes the head, so the first
   * request must be for h1 and the next for h2. It is static because the static nested mock class
   * reads it, and setupTest rebuilds it before every test.
   */
  private static List<String> expectedPrincipals;
  /**
   * Snapshot of the full expected list, for tests that need every principal even after mock
   * callables have consumed the mutable list.
   */
  private static List<String> expectedPrincipalsImmutable;

  @Before
  public void setupTest() throws Exception {
    // Seeds a cluster with a security-enabled ZooKeeper service and two hosts but no roles, so
    // nothing needs credentials until a test creates roles.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster c1 5",
        "createservice zk1 ZOOKEEPER c1",
        "createconfig enableSecurity true zk1",
        "createhost h1 h1 1.1.1.1 /default",
        "createhost h2 h2 2.2.2.2 /default"
        ));

    expectedPrincipals = Lists.newArrayList();
    expectedPrincipals.add("zookeeper/h1@HADOOP.COM");
    expectedPrincipals.add("zookeeper/h2@HADOOP.COM");
    expectedPrincipalsImmutable = ImmutableList.copyOf(expectedPrincipals);
  }

  @After
  public void cleanup() {
    // Wipes the database after each test, including config that runInTransaction committed, so
    // settings made in one test do not reach the next.
    cleanDatabase();
  }

  /**
   * Command whose work is replaced so tests can observe ordering and decide when each running
   * command finishes.
   */
  private static class MockGenerateCredentialsCommand extends GenerateCredentialsCommand {

    private final Semaphore start;

    MockGenerateCredentialsCommand(ServiceDataProvider sdp, Semaphore start) {
      // Gives the parent a MockKerberosCredentialsReader in place of the reader the one-argument
      // constructor sets up.
      super(sdp, new MockKerberosCredentialsReader(sdp));
      this.start = start;
    }

    @Override
    public String getName() {
      return "MockGenerateCredentials";
    }

    @Override
    public final Callable<GenerateCredentialsCommand.GenerateCredentialsResult> createCallable(CredentialsToGenerate ctg) {
      return new Callable<GenerateCredentialsCommand.GenerateCredentialsResult>() {
        @Override
        public GenerateCredentialsCommand.GenerateCredentialsResult call() throws Exception {
          // Iterables.getOnlyElement requires exactly one principal per request, and remove(0)
          // checks request order. An assertion failure here surfaces as an ExecutionException from
          // the Future, not on the test thread.
          Assert.assertEquals(expectedPrincipals.remove(0), Iterables.getOnlyElement(ctg.role2Princ.values()));
          GenerateCredentialsCommand.GenerateCredentialsResult result = new GenerateCredentialsCommand.GenerateCredentialsResult();
          for (Long rId : ctg.role2Princ.keySet()) {
            // Each role receives a keytab containing its principals, built with the fixed key text
            // mergedKeytab; each principal's credential is just its own name's bytes.
            result.mergedKeytabs.put(rId, genKeytabBytes(ctg.role2Princ.get(rId), "mergedKeytab"));
            for(String princ: ctg.role2Princ.get(rId)) {
              result.credentials.put(princ, princ.getBytes());
            }
          }
          // Blocks until the test calls start.release(), so the command stays in the running map
          // for as long as the test needs.
          start.acquire();
          return result;
        }
      };
    }
  }

  /**
   * Builds a real serialized keytab with one entry per principal. Every entry shares a key made
   * from the given string's bytes, the current time and a version number of -1, and Keytab.store
   * writes the result into memory.
   */
  private static byte[] genKeytabBytes(Collection<String> principal, String key) throws Exception {
    EncryptionKey testKey = new EncryptionKey(0, key.getBytes());
    Keytab keytab = new Keytab();
    principal.forEach(p -> keytab.addEntry(
        new KeytabEntry( new PrincipalName(p), new KerberosTime(),  -1, testKey)));

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    keytab.store(baos);
    baos.flush();
    return baos.toByteArray();
  }

  @Test
  public void testIsAvailableAndExecutionOnUpdate() throws Exception {
    // No permits at first, so every mock callable blocks until the test releases one.
    Semaphore start = new Semaphore(0);
    MockGenerateCredentialsCommand command = new MockGenerateCredentialsCommand(sdp, start);
    ConcurrentMap<Long, Future<GenerateCredentialsCommand.GenerateCredentialsResult>> runningCommands = command.getRunningCommands();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      BasicCmdArgs cmdArgs = BasicCmdArgs.of();
      om.beginConfigWork(cmfEM, "Test generate credentials");

      // initially command is available by running it while nothing "is dirty"
      Assert.assertTrue(command.isAvailable(null));

      // create role that allows the execution of the command
      om.createRole(cmfEM, "zk1", "h1", "SERVER", false);
      // Executing only records c1; the work starts later, in update().
      DbCommand c1 = command.execute(null, cmdArgs, null);
      // While c1 has been executed but not yet started, the command reports itself unavailable.
      Assert.assertFalse(command.isAvailable(null));
      Assert.assertEquals(0, runningCommands.size());
      // The first update() for c1 submits its work, which then appears in runningCommands under
      // c1's id.
      command.update(cmfEM, c1);
      Assert.assertTrue(command.isAvailable(null));
      Assert.assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands.keySet()));

      // create new command and dirty the data
      // update() makes sure that the previous command finishes and then starts the new one
      om.createRole(cmfEM, "zk1", "h2", "SERVER", false);
      DbCommand c2 = command.execute(null, cmdArgs, null);
      // c1 is still blocked on the semaphore, so the update() for c2 that follows must not start
      // c2; the map still holds only c1.
      command.update(cmfEM, c1);
      command.update(cmfEM, c2);
      Assert.assertEquals(c1.getId(), Iterables.getOnlyElement(runningCommands.keySet()));

      start.release();
      // Waits for c1's callable after releasing one permit. The 10-second timeout makes a hang
      // fail the test instead of blocking it.
      Iterables.getOnlyElement(runningCommands.values()).get(10, TimeUnit.SECONDS); // will wait until c1 finishes

      // make sure c1 is finished and new command is started
      command.update(cmfEM, c1);
      Assert.assertEquals(0, runningCommands.size());
      command.update(cmfEM, c2);
      Assert.assertEquals(c2.getId(), Iterables.getOnlyElement(runningCommands.keySet()));

      start.release();
      Iterables.getOnlyElement(runningCommands.values()).get(10, TimeUnit.SECONDS); // will wait until c2 finishes
    } finally {
      // Rolls back so the roles and config work from this test are never committed.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testOneOffHackForHttpPricipal() throws Exception {
    CmfEntityManager em = mock(CmfEntityManager.class);

    DbRole r = mock(DbRole.class);
    when(r.getId()).thenReturn(1L);
    when(em.findRoles(ImmutableList.of(1L))).thenReturn(ImmutableList.of(r));

    // Five principals are filed under role 1, with HTTP and oozie entries interleaved, to check
    // the order in which keytabs are merged.
    GenerateCredentialsCommand.CredentialsToGenerate ctg = new GenerateCredentialsCommand.CredentialsToGenerate();
    ctg.role2Princ.put(1L, "oozie/host-1.corp.example@CORP.EXAMPLE");
    ctg.role2Princ.put(1L, "HTTP/host-1.corp.example@CORP.EXAMPLE");
    ctg.role2Princ.put(1L, "oozie/host-2.corp.example@CORP.EXAMPLE");
    ctg.role2Princ.put(1L, "oozie/host-3.corp.example@CORP.EXAMPLE");
    ctg.role2Princ.put(1L, "HTTP/host-2.corp.example@CORP.EXAMPLE");

    // Spied anonymous subclass. Keytab generation returns fixed bytes chosen by principal prefix
    // and fails on any other prefix, so no KDC or script is touched.
    GenerateCredentialsCommand command = spy(new GenerateCredentialsCommand(sdp) {
      @Override
      protected Map<String, String> setupEnv() throws IOException {
        return null; // mocked
      }
      @Override
      byte[] generateKeytab(String principal, Map<String, String> adminCredentials, long maxRenewLife)
          throws IOException, InterruptedException {
        if (principal.startsWith("HTTP/")) {
          return "http-key-tab".getBytes();
        } else if (principal.startsWith("oozie/")) {
          return "oozie-key-tab".getBytes();
        }
        Assert.fail();
        return null;
      }

      /**
       * Mock impl that joins the keytabs in the order they are merged
       */
      @Override
      byte[] mergeKeytabsInternal(LinkedHashSet<byte[]> keytabs) throws IOException, InterruptedException {
        // LinkedHashSet of byte[] compares arrays by identity, and each generateKeytab call
        // returns a new array. Five keytabs therefore arrive even though only two distinct
        // contents exist.
        StringBuilder sb = new StringBuilder();
        for (byte[] bytes: keytabs) {
          sb.append(new String(bytes)).append(",");
        }
        // we validate that the merging order is correct
        return sb.toString().getBytes();
      }
    });
    // when() on a spy calls the real override, which returns null, and then stubs it to return an
    // empty map for the code under test.
    when(command.setupEnv()).thenReturn(Maps.<String, String>newHashMap());

    GenerateCredentialsCommand.GenerateCredentialsResult result = command.createCallable(ctg).call();
    byte[] bytes = result.mergedKeytabs.get(1L);
    Assert.assertNotNull(bytes);
    // Pins the merge order: both HTTP keytabs come first, then the three oozie ones, even though
    // the principals were added with HTTP entries interleaved.
    Assert.assertEquals("http-key-tab,http-key-tab,oozie-key-tab,oozie-key-tab,oozie-key-tab,", new String(bytes));
  }

  @Test
  public void testResultProcessor() {
    CmfEntityManager em = mock(CmfEntityManager.class);

    GenerateCredentialsCommand.GenerateCredentialsResult result = new GenerateCredentialsCommand.GenerateCredentialsResult();
    result.credentials.put("cred1", "cred1bytes".getBytes());
    result.mergedKeytabs.put(1L, "role1bytes".getBytes());

    DbRole r = mock(DbRole.class);
    when(r.getId()).thenReturn(1L);
    when(em.findRoles(ImmutableList.of(1L))).thenReturn(ImmutableList.of(r));


    // The mocked findRoles answers only for the id list [1], which matches the single key in
    // mergedKeytabs. The verifications below show the credential being persisted and the merged
    // keytab being set on the role.
    GenerateCredentialsCommand.RESULT_PROCESSOR.processResult(em, result);

    verify(em).persistCredential(new DbCredential("cred1", "cred1bytes".getBytes()));
    verify(r).setMergedKeytab("role1bytes".getBytes());
  }

  @Test
  public void testSetupEnv() throws IOException {
    // A null semaphore is enough here: only setupGenCredEnv runs, never the mock callable.
    final MockGenerateCredentialsCommand command = new MockGenerateCredentialsCommand(sdp, null);
    // check the default config does not include any AD params
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test setup scripts");
        DbConfigContainer cc = cmfEM.getScmConfigProvider().getConfigContainer();
        om.setConfig(cmfEM, ScmParams.AD_KDC_DOMAIN, "fooDomain", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.KDC_HOST, "fooHost", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.AD_ACCOUNT_PREFIX, "foo_123-x ", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.AD_DELETE_ON_REGENERATE, true, null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.AD_SET_ENCRYPTION_TYPES, true, null, null, null, cc, null);
      }
    });
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // verify the AD params are not present when KDC_TYPE is MIT KDC
        // except for KDC_TYPE which is always present
        Map<String, String> env = null;
        try {
          env = command.setupGenCredEnv();
        } catch (Exception e) {
          fail();
        }
        // With the default KDC type, none of the AD settings committed above reach the env; it
        // holds only KDC_TYPE.
        assertEquals(ImmutableMap.of("KDC_TYPE", "MIT KDC"), env);
      }
    });

    // set the KDC_TYPE to AD
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test setup scripts");
        DbConfigContainer cc = cmfEM.getScmConfigProvider().getConfigContainer();
        om.setConfig(cmfEM, ScmParams.KDC_TYPE, "Active Directory", null, null, null, cc, null);
        }
    });
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // verify the AD params are present when KDC_TYPE is Active Directory
        Map<String, String> env = null;
        try {
          env = command.setupGenCredEnv();
        } catch (Exception e) {
          fail();
        }

        Map<String, String> ret = Maps.newHashMap();
        ret.put("KDC_TYPE", "Active Directory");
        ret.put("DOMAIN", "fooDomain");
        ret.put("AD_SERVER", "fooHost");
        // Neither port is set by this test, so both values come from config defaults.
        ret.put("LDAPS_PORT", "636");
        ret.put("LDAP_PORT", "389");
        // The encryption types were never set, so the expected string is the default list rendered
        // by the same parameter's own formatter.
        ret.put("ENC_TYPES", ScmParams.KRB_ENC_TYPES.toConfigFileString(ScmParams.KRB_ENC_TYPES.getDefaultValueNoVersion()));
        // The trailing space in the account prefix is passed through unchanged.
        ret.put("ACC_PREFIX", "foo_123-x ");
        ret.put("AD_DELETE_ON_REGENERATE", "true");
        ret.put("AD_SET_ENCRYPTION_TYPES", "true");

        assertEquals(ret, env);
      }
    });

  }

  /**
   * Verify only the config relevant to AD is added to the env when KDC_TYPE is set to Active Directory.
   */
  @Test
  public void testSetupAdParams() throws IOException {
    final MockGenerateCredentialsCommand command = new MockGenerateCredentialsCommand(sdp, null);

    // Set the KDC_TYPE to AD and set the AD params for KDC_DOMAIN, KDC_HOST
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test setup scripts");
        DbConfigContainer cc = cmfEM.getScmConfigProvider().getConfigContainer();
        om.setConfig(cmfEM, ScmParams.KDC_TYPE, "Active Directory", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.AD_KDC_DOMAIN, "fooDomain", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.KDC_HOST, "fooHost", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.AD_ACCOUNT_PREFIX, "foo_123-x ", null, null, null, cc, null);
      }
    });


    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // verify AD params are set when KDC_TYPE is selected to AD
        Map<String, String> env = null;
        try {
          env = command.setupGenCredEnv();
        } catch (Exception e) {
          fail();
        }

        Map<String, String> ret = Maps.newHashMap();
        ret.put("KDC_TYPE", "Active Directory");
        ret.put("DOMAIN", "fooDomain");
        ret.put("AD_SERVER", "fooHost");
        ret.put("LDAPS_PORT", "636");
        ret.put("LDAP_PORT", "389");
        ret.put("ENC_TYPES", ScmParams.KRB_ENC_TYPES.toConfigFileString(ScmParams.KRB_ENC_TYPES.getDefaultValueNoVersion()));
        ret.put("ACC_PREFIX", "foo_123-x ");
        // Unlike testSetupEnv, the two AD boolean settings are left unset here, so their defaults
        // appear as false.
        ret.put("AD_DELETE_ON_REGENERATE", "false");
        ret.put("AD_SET_ENCRYPTION_TYPES", "false");

        assertEquals(ret, env);
      }
    });

  }

  private List<String> populateGenScriptArgs() {
    // Returns the arguments the command builds for the first expected principal. The mocked Files
    // return fixed absolute paths, and the admin credentials map is empty.
    GenerateCredentialsCommand command = new GenerateCredentialsCommand(sdp);
    File badkeytabfile = mock(File.class);
    File badkeygenfile = mock(File.class);
    Map<String, String> fakeAdminCreds = Maps.newHashMap();
    when(badkeytabfile.getAbsolutePath()).thenReturn("badkeytabfile");
    when(badkeygenfile.getAbsolutePath()).thenReturn("badkeygenfile");
    return command.generateScriptArgs(expectedPrincipals.get(0), fakeAdminCreds, 432000L, badkeytabfile, badkeygenfile);
  }

  @/** Test cases for Kerb Principal Flags */
  Test
  public void testGenerateEncTypes() {
    // Each encryption type adds its bit, using the values given in the comment below:
    // rc4+aes128+aes256 is 4+8+16=28 and rc4+aes128 is 4+8=12. The two DES names together are
    // expected to give 3.
    GenerateCredentialsCommand command = new GenerateCredentialsCommand(sdp);
    String encTypesParam = "rc4-hmac aes128-cts aes256-cts";
    long expectedKerbPrincipalFlag = 28L; // (public bit values are RC4:4, AES128:8, AES256:16)
    assertEquals(expectedKerbPrincipalFlag, command.generateEncTypes(encTypesParam));
    encTypesParam = "rc4-hmac aes128-cts";
    assertEquals(12L, command.generateEncTypes(encTypesParam));
    encTypesParam = "des-cbc-crc des-cbc-md5";
    assertEquals(3L, command.generateEncTypes(encTypesParam));
  }

  /** Test cases for User Account Control Flags */
  @Test
  public void testGenerateUac() {
    GenerateCredentialsCommand command = new GenerateCredentialsCommand(sdp);
    // In the asserted cases, masks 1, 2, 3, 5 and 7, which each have bit 1 or bit 2 set, give
    // 2163200. Masks 4, 8, 12, 16 and 28, which have neither, give 66048.
    assertEquals(2163200L, command.generateUac(1));
    assertEquals(66048L, command.generateUac(16));

    assertEquals(2163200L, command.generateUac(2));
    assertEquals(2163200L, command.generateUac(3));
    assertEquals(66048L, command.generateUac(4));

    assertEquals(66048L, command.generateUac(12)); // AES128 + RC4

    assertEquals(66048L, command.generateUac(8));
    assertEquals(66048L, command.generateUac(16));
    assertEquals(66048L, command.generateUac(28)); // AES128 + AES256 + RC4

    assertEquals(2163200L, command.generateUac(5));
    assertEquals(2163200L, command.generateUac(7));
  }

  @/** Test cases for GenerateScriptArgs Method */
  Test
  public void testGenerateScriptArgs() throws IOException {
    // check args are generated correctly before and after user supplied args
    List<String> args = populateGenScriptArgs();
    // With the default keytab script the builder returns four arguments.
    assertEquals(4, args.size());
  }

  /**
   * If user supplied custom gen_cred script
   */
  @Test
  public void testGenerateCustomScriptArgs() throws IOException {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test setup scripts");
        DbConfigContainer cc = cmfEM.getScmConfigProvider().getConfigContainer();
        om.setConfig(cmfEM, ScmParams.GEN_KEYTAB_SCRIPT, "custom", null, null, null, cc, null);
      }
    });
    List<String> args = populateGenScriptArgs();
    // With GEN_KEYTAB_SCRIPT set to custom, the same call returns three arguments.
    assertEquals(3, args.size());
  }

  /**
   * Counts non-overlapping regex matches in pwd; for example, pattern \d on a1b22 gives 3.
   */
  private int charCounter(String pwd, String pattern) {
    Pattern charPattern = Pattern.compile(pattern);
    Matcher charMatcher = charPattern.matcher(pwd);

    int charCount = 0;
    while (charMatcher.find()) {
      charCount++;
    }
    return charCount;
  }
  @Test
  public void testGeneratePassword() {
    GenerateCredentialsCommand command = new GenerateCredentialsCommand(sdp);
    // Fixed password rules for this test, including a set of nine allowed special characters; the
    // assertions below check the generated password against them.
    command.passwordProperties = new PasswordProperties(15, 2, 2, 3, 1, 1, "?.!$-_+=~".toCharArray());
    String goodPwd = command.generateRandomPassword();

    assertEquals(15, goodPwd.length());

    assertTrue(goodPwd.matches(".*[a-z].*"));
    assertTrue(goodPwd.matches(".*[A-Z].*"));
    assertTrue(goodPwd.matches(".*\\d.*"));
    // countSpecialChars counts distinct allowed characters present, not occurrences, so this
    // asserts exactly one kind of special character appears. A repeated single special character
    // would still count as 1.
    assertEquals(1, countSpecialChars(goodPwd, command.passwordProperties.specialChars));
    // The password must also contain at least one whitespace character.
    assertTrue(goodPwd.matches(".*[\\s].*"));

    assertTrue(charCounter(goodPwd, "\\d") >= 3);
    assertTrue(charCounter(goodPwd, "[a-z]") >= 2);
    assertTrue(charCounter(goodPwd, "[A-Z]") >= 2);
  }

  /**
   * Verify invalid enc types should cause failure
   */
  @Test
  public void testBadAdEncTypes() throws IOException {
    // The semaphore is null, and the test only checks the command's final state.
    final MockGenerateCredentialsCommand command = new MockGenerateCredentialsCommand(sdp, null);

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test setup scripts");
        DbConfigContainer cc = cmfEM.getScmConfigProvider().getConfigContainer();
        om.setConfig(cmfEM, ScmParams.KDC_TYPE, "Active Directory", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.AD_KDC_DOMAIN, "fooDomain", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.KDC_HOST, "fooHost", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.AD_ACCOUNT_PREFIX, "foo_123-x ", null, null, null, cc, null);
        om.setConfig(cmfEM, ScmParams.AD_SET_ENCRYPTION_TYPES, true, null, null, null, cc, null);

        // Set invalid enc type and expect the command to fail
        om.setConfig(cmfEM, ScmParams.KRB_ENC_TYPES, ImmutableList.of("INVALID"), null, null, null, cc, null);
      }
    });

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // ensure the command finishes but fails
        DbCommand dbCmd = command.execute(null, BasicCmdArgs.of(), null);
        // The command must still reach FINISHED, with isSuccess false, so a bad encryption type
        // ends the command as a failure rather than leaving it running.
        assertEquals("GenerateCredentialsCommand did not finish:", dbCmd.getState(), Enums.CommandState.FINISHED.toString());
        assertFalse("GenerateCredentialsCommand did not fail:", dbCmd.isSuccess());
      }
    });
  }

  @Test
  public void testArePrincipalsMissingInMergedKeytab() throws Exception {
    // Any text works as key material: both keytabs share it, so only the set of principals differs
    // between them.
    String testKey = "Lorem ipsum dolor sit amet, consectetur adipiscing " +
        "elit, sed do eiusmod tempor incididunt ut labore et dolore magna " +
        "aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco " +
        "laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure " +
        "dolor in reprehenderit in voluptate velit esse cillum dolore eu " +
        "fugiat nulla pariatur. Excepteur sint occaecat cupidatat non " +
        "proident, sunt in culpa qui officia deserunt mollit anim id est " +
        "laborum.";
    List<String> testPrincipals = Lists.newArrayList(
        "hive/host1.corp.example@CORP.EXAMPLE",
        "yarn/host1.corp.example@CORP.EXAMPLE",
        "HTTP/host1.corp.example@CORP.EXAMPLE");

    byte[] keytabDataWithAllPrincipals = genKeytabBytes(testPrincipals, testKey);
    // Same keytab without the hive principal.
    byte[] keytabDataWithMissingPrincipals = genKeytabBytes(
        testPrincipals.stream().filter(p -> !p.startsWith("hive"))
            .collect(Collectors.toList()), testKey);

    // All three principals are present, so nothing is missing; after dropping hive, the same check
    // must report a gap.
    assertFalse(GenerateCredentialsCommand.arePrincipalsMissingInMergedKeytab(
        keytabDataWithAllPrincipals, testPrincipals));

    assertTrue(GenerateCredentialsCommand.arePrincipalsMissingInMergedKeytab(
        keytabDataWithMissingPrincipals, testPrincipals));
  }

  @Test
  public void testFindMissingCredentials() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
            "createrole zk1s1 zk1 h1 SERVER",
            "createrole zk1s2 zk1 h2 SERVER",

            "createcluster proxycluster 5",
            "createservice zk2 ZOOKEEPER proxycluster",
            "createconfig enableSecurity true zk2",

            "createhost h3 h3 3.3.3.3 /default",
            "createhost h4 h4 4.4.4.4 /default",

            "createrole zk2s1 zk2 h3 SERVER",
            "createrole zk2s2 zk2 h4 SERVER"
            )
    );

    GenerateCredentialsCommand command = new GenerateCredentialsCommand(sdp);

    // The second cluster is switched to the proxy cluster type inside the same transaction that
    // runs the search, so its zk2 roles on h3 and h4 are seen as proxy-cluster roles.
    runInTransaction(cmfEM -> {
      DbCluster proxycluster = cmfEM.findClusterByName("proxycluster");
      proxycluster.setClusterType(ClusterType.PROXY_CLUSTER);

      GenerateCredentialsCommand.CredentialsToGenerate ctg = command.findMissingCredentials(cmfEM, null);
      // Only the two zk1 principals are expected. Neither zk2 role adds an entry, and both h1 and
      // h2 principals must appear.
      assertEquals(2, ctg.role2Princ.size());
      Collection<String> missingPrincipals = ctg.role2Princ.values();
      for (String princ : expectedPrincipalsImmutable) {
        assertTrue(missingPrincipals.contains(princ));
      }
    });
  }

  /**
   * Counts how many of the allowed characters occur at least once in the password; each allowed
   * character adds at most 1.
   */
  private int countSpecialChars(String goodPwd, char[] allowedChars) {
    int count = 0;
    for(char c : allowedChars) {
      if (goodPwd.indexOf(c) != -1) {
        count ++;
      }
    }
    return count;
  }
}
