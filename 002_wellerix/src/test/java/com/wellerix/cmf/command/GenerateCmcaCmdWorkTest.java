/*
 * Tests GenerateCmcaCmdWork by calling configureCm and doWork inside rollback transactions. Most
 * tests use an anonymous subclass whose createCertmanager returns a MockCertmanagerRunner. The
 * mock's override output is the text doWork hands to configureCm. The mock also records each
 * command line it was invoked with, which getCmcaProgramArgs returns for exact comparison. Tests
 * check the SCM settings that were applied, whether the root certificate was stored, and FAILURE
 * outputs. They also check the cmca command lines built for default, trusted-CA, custom-CA,
 * extra-host, inline-content and keystore-type inputs.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiHostCertInfo;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.TempFileUtils;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Tests for GenerateCmcaCmdWork
 */
public class GenerateCmcaCmdWorkTest extends BaseTest {
  /**
   * Keystore override expected at the end of the first command line whenever a test makes no
   * KEYSTORE_TYPE setting; testCmcaProgramArgsKeystoreType shows the value follows that setting.
   */
  private static final String KEYSTORE_TYPE_ARG = "--override keystore_type=jks";

  @After
  public void cleanupTest() {
    // Runs after every test so settings written outside a rollback transaction cannot change the
    // expected command lines of later tests.
    cleanDatabase();
  }

  /**
   * Default args carry only SSH settings. With them, doWork produces the plain "setup --rotate"
   * line, not the custom-CA form.
   */
  private GenerateCmcaCmdArgs getTestArgs() {
    SshCmdArgs sshCmdArgs = new SshCmdArgs();
    sshCmdArgs.setSshPort(22);
    sshCmdArgs.setUserName("username");
    sshCmdArgs.setPassword("password");
    sshCmdArgs.setPassphrase("passphrase");
    sshCmdArgs.setPrivateKey("privatekey");

    // Every certificate, password and trusted-CA input starts null and custom CA is off; tests
    // switch those on with setters rather than through this constructor.
    return new GenerateCmcaCmdArgs(sshCmdArgs, false, true, null, null, null, null,
        null, null, null, null, false);
  }

  /**
   * Full custom-CA inputs plus two extra hosts. testImportAdditionalCerts expects one
   * setup_custom_certdir line, then one add_custom_cert line per host in list order.
   */
  private GenerateCmcaCmdArgs getFullCustomCATestArgs() {
    GenerateCmcaCmdArgs args = getTestArgs();
    args.setCustomCA(true);
    args.setCmHostCert("host-cert.pem");
    args.setCmHostKey("host-key.pem");
    args.setCaCert("ca-cert.pem");
    args.setKeystorePasswd("keystore.pw");
    args.setTruststorePasswd("truststore.pw");

    ApiHostCertInfo host2Info = new ApiHostCertInfo();
    host2Info.setHostname("hostname2");
    host2Info.setCertificate("host2-cert.pem");
    host2Info.setKey("host2-key.pem");

    ApiHostCertInfo host3Info = new ApiHostCertInfo();
    host3Info.setHostname("hostname3");
    host3Info.setCertificate("host3-cert.pem");
    host3Info.setKey("host3-key.pem");
    // The list is immutable but its ApiHostCertInfo elements are not, which
    // testImportAdditionalCertsTempFiles relies on when it overwrites each host's key and
    // certificate through getHostCerts().get(i).
    args.setHostCerts(ImmutableList.of(host2Info, host3Info));
    return args;
  }

  @Test
  public void testConfigureCm() {
    // No runner override is needed because configureCm is given the setsettings text directly.
    final GenerateCmcaCmdWork cmdWork = new GenerateCmcaCmdWork(getTestArgs());
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(null, sdp, em);
        // Two newline-separated setsettings lines. The asserts below show AUTO_TLS_TYPE in the
        // text sets the AUTO_TLS_SERVICES parameter, and "true" becomes a boolean WEB_TLS.
        cmdWork.configureCm("setsettings WEB_TLS true\nsetsettings AUTO_TLS_TYPE " +
            "ALL", cmdWorkCtx);
        assertTrue((boolean)ScmHandler.getScmConfigValue(ScmParams.WEB_TLS,
            em.getScmConfigProvider()));
        assertEquals(ScmParams.AutoTLSServicesType.ALL,
            ScmHandler.getScmConfigValue(ScmParams.AUTO_TLS_SERVICES,
                em.getScmConfigProvider()));
      }
    });
  }

  @Test(expected = IllegalArgumentException.class)
  public void testConfigureCmFailure() {
    final GenerateCmcaCmdWork cmdWork = new GenerateCmcaCmdWork(getTestArgs());
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        DbCommand cmd = CommandUtils.createCommand("GenerateCMCACommand");
        CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
        // The unknown verb "notsetsettings" on the second line makes a direct configureCm call
        // throw IllegalArgumentException. Through doWork, the same text yields a FAILURE output
        // instead (see testDoWorkFailure).
        cmdWork.configureCm("setsettings WEB_TLS true\nnotsetsettings " +
            "AUTO_TLS_TYPE ALL", cmdWorkCtx);
      }
    });
  }

  @Test
  public void testDoWork() {
    final MockCertmanagerRunner certmanager = new MockCertmanagerRunner();
    // doWork passes this override output on to configureCm, so it must hold valid setsettings
    // lines for the work to report SUCCESS.
    certmanager.setOverrideOutput("setsettings WEB_TLS true\nsetsettings " +
        "AUTO_TLS_TYPE ALL");
    final GenerateCmcaCmdWork cmdWork = new GenerateCmcaCmdWork(getTestArgs()) {
      // Overriding createCertmanager is how doWork is made to use the mock runner.
      public CertmanagerRunner createCertmanager() { return certmanager; }
    };
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(null, sdp, em);
        WorkOutput output = cmdWork.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.SUCCESS, output.getType());
        assertTrue((boolean)ScmHandler.getScmConfigValue(ScmParams.WEB_TLS,
            em.getScmConfigProvider()));
        assertEquals(ScmHandler.getScmConfigValue(
            ScmParams.AUTO_TLS_SERVICES, em.getScmConfigProvider()),
            ScmParams.AutoTLSServicesType.ALL);

        // Verify that the root CA has been installed
        DbCertificate cert = em.findCertificate("__root__");
        // Contrast with testDoWorkWithLocation, where the same lookup must return null.
        assertNotNull(cert);
      }
    });
  }

  @Test
  public void testDoWorkWithLocation() throws IOException {
    final MockCertmanagerRunner certmanager = new MockCertmanagerRunner();
    certmanager.setOverrideOutput("setsettings WEB_TLS true\nsetsettings " +
        "AUTO_TLS_TYPE ALL");
    GenerateCmcaCmdArgs args = getTestArgs();
    // Created outside the try so the finally block always has a directory to delete, even when an
    // assertion fails.
    Path tempDir = TempFileUtils.createTempDir("GenerateCmcaCmdWorkTest");

    try {
      // Giving a location still applies the settings, but doWork then stores no "__root__"
      // certificate, as asserted below.
      args.setLocation(tempDir.toAbsolutePath().toString());

      final GenerateCmcaCmdWork cmdWork = new GenerateCmcaCmdWork(args) {
        public CertmanagerRunner createCertmanager() {
          return certmanager;
        }
      };

      runInRollbackTransaction(new RunnableWithCmfEM() {
        public void run(CmfEntityManager em) {
          CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(null, sdp, em);
          WorkOutput output = cmdWork.doWork(cmdWorkCtx);
          assertEquals(WorkOutputType.SUCCESS, output.getType());
          assertTrue((boolean) ScmHandler.getScmConfigValue(ScmParams.WEB_TLS,
              em.getScmConfigProvider()));
          assertEquals(ScmHandler.getScmConfigValue(
              ScmParams.AUTO_TLS_SERVICES, em.getScmConfigProvider()),
              ScmParams.AutoTLSServicesType.ALL);

          // The root CA should _not_ have been installed, since --location was
          // specified
          DbCertificate cert = em.findCertificate("__root__");
          assertNull(cert);
        }
      });
    } finally {
      // Deletion errors are swallowed so a cleanup problem cannot hide the test's own result.
      TempFileUtils.deleteDirAndSwallowException(tempDir);
    }
  }

  @Test
  public void testDoWorkFailure() {
    final MockCertmanagerRunner certmanager = new MockCertmanagerRunner();
    // Same output as the success tests except for the bad verb, so any FAILURE comes only from
    // that line.
    certmanager.setOverrideOutput("setsettings WEB_TLS true\nnotsetsettings " +
        "AUTO_TLS_TYPE ALL");
    final GenerateCmcaCmdWork cmdWork = new GenerateCmcaCmdWork(getTestArgs()) {
      public CertmanagerRunner createCertmanager() { return certmanager; }
    };
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        DbCommand cmd = CommandUtils.createCommand("GenerateCMCACommand");
        CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
        WorkOutput output = cmdWork.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.FAILURE, output.getType());
        // The failure message names the offending verb, so a maintainer can find the bad line in
        // cmca's output.
        assertTrue(output.getMessage().toString().contains("notsetsettings"));
      }
    });
  }

  /**
   * Run the command work and return the command arguments that would have
   * been used to run cmca.
   * @param args The cmca command work arguments.
   * @return The arguments with which cmca would have been run.
   */
  private List<String> getCmcaProgramArgs(GenerateCmcaCmdArgs args) {
    final MockCertmanagerRunner mockCertmanager = new MockCertmanagerRunner();
    // This output is needed for configureCm during doWork.
    mockCertmanager.setOverrideOutput("setsettings WEB_TLS true\n" +
        "setsettings AUTO_TLS_TYPE ALL");

    final GenerateCmcaCmdWork cmdWork = new GenerateCmcaCmdWork(args) {
      public CertmanagerRunner createCertmanager() {
        return mockCertmanager;
      }
    };
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(null, sdp, em);
        // The work's result is not checked here; only the invocations recorded by the mock matter
        // to callers.
        cmdWork.doWork(cmdWorkCtx);
      }
    });
    // One list entry per cmca invocation, each a whole command line held as a single string.
    return mockCertmanager.getActualArgs();
  }

  @Test
  public void testCmcaProgramArgs() {
    GenerateCmcaCmdArgs args = getTestArgs();
    // With no optional inputs there is exactly one invocation: setup with rotation, followed by
    // the keystore override.
    assertEquals(ImmutableList.of(
        "setup --rotate --configure-services --skip-cm-init " + KEYSTORE_TYPE_ARG),
                 getCmcaProgramArgs(args));
  }

  @Test
  public void testCmcaProgramArgsTrustedCaCerts() {
    GenerateCmcaCmdArgs args = getTestArgs();
    args.setTrustedCaCerts("ca-certs.pem");
    // --trusted-ca-certs is appended after the keystore override, not before it.
    assertEquals(ImmutableList.of(
        String.format("setup --rotate --configure-services --skip-cm-init %s --trusted-ca-certs ca-certs.pem",
        KEYSTORE_TYPE_ARG)),
        getCmcaProgramArgs(args));
  }

  @Test
  public void testCmcaProgramArgsCustomCA() {
    GenerateCmcaCmdArgs args = getTestArgs();
    args.setCustomCA(true);
    args.setCmHostCert("host-cert.pem");
    args.setCmHostKey("host-key.pem");
    args.setCaCert("ca-cert.pem");
    args.setKeystorePasswd("keystore.pw");
    args.setTruststorePasswd("truststore.pw");
    // In custom-CA mode, setup_custom_certdir replaces "setup --rotate" and the given values
    // appear verbatim as file arguments. The order is host cert, host key, CA cert, keystore
    // password file, truststore password file.
    assertEquals(ImmutableList.of(
        "setup_custom_certdir --host-cert host-cert.pem --host-key host-key.pem " +
            "--ca-cert ca-cert.pem --keystore-pw-file keystore.pw --truststore-pw-file " +
            "truststore.pw --configure-services --skip-cm-init " + KEYSTORE_TYPE_ARG),
                 getCmcaProgramArgs(args));
  }

  @Test
  public void testCmcaProgramArgsCustomCATrustedCaCerts() {
    GenerateCmcaCmdArgs args = getTestArgs();
    args.setCustomCA(true);
    args.setCmHostCert("host-cert.pem");
    args.setCmHostKey("host-key.pem");
    args.setCaCert("ca-cert.pem");
    args.setKeystorePasswd("keystore.pw");
    args.setTruststorePasswd("truststore.pw");
    args.setTrustedCaCerts("ca-certs.pem");

    // Trusted CA certs again come last, after --skip-cm-init and the keystore override.
    assertEquals(ImmutableList.of(
        String.format("setup_custom_certdir --host-cert host-cert.pem --host-key host-key.pem " +
            "--ca-cert ca-cert.pem --keystore-pw-file keystore.pw --truststore-pw-file " +
            "truststore.pw --configure-services --skip-cm-init %s --trusted-ca-certs ca-certs.pem",
            KEYSTORE_TYPE_ARG)),
                 getCmcaProgramArgs(args));
  }

  @Test
  public void testCmcaProgramArgsCustomCATrustedCaCertsTempFiles() {
    GenerateCmcaCmdArgs args = getTestArgs();
    args.setCustomCA(true);
    // With interpretAsFilenames false, the values are content rather than paths. Every flag must
    // still appear, but the assertFalse below proves no raw value reached the command line.
    args.setInterpretAsFilenames(false);
    args.setCmHostCert("*FAIL*");
    args.setCmHostKey("*FAIL*");
    args.setCaCert("*FAIL*");
    args.setKeystorePasswd("*FAIL*");
    args.setTruststorePasswd("*FAIL*");
    args.setTrustedCaCerts("*FAIL*");

    List<String> actualArgs = getCmcaProgramArgs(args);
    assertEquals(1, actualArgs.size());
    String actualArg = actualArgs.get(0);
    assertTrue(actualArg.contains("setup_custom_certdir"));
    assertTrue(actualArg.contains("--host-cert"));
    assertTrue(actualArg.contains("--host-key"));
    assertTrue(actualArg.contains("--ca-cert"));
    assertTrue(actualArg.contains("--keystore-pw-file"));
    assertTrue(actualArg.contains("--truststore-pw-file"));
    assertTrue(actualArg.contains("--trusted-ca-certs"));

    assertFalse(actualArg.contains("*FAIL*"));
  }

  @Test
  public void testCmcaProgramArgsCustomCAMissingArgs() {
    GenerateCmcaCmdArgs args = getTestArgs();
    args.setCustomCA(true);

    // No runner override here, since the run must fail on the missing custom-CA inputs.
    final GenerateCmcaCmdWork cmdWork = new GenerateCmcaCmdWork(args);

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = CommandUtils.createCommand("GenerateCMCACommand");
        CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
        WorkOutput output = cmdWork.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.FAILURE, output.getType());
        // Both sides go through I18n.t, so the test compares translated text rather than message
        // objects.
        assertEquals(I18n.t(GenerateCmcaCommand.I18nKeys.NO_CUSTOM_CERTS),
            I18n.t(output.getMessage()));
      }
    });
  }

  @Test
  public void testImportAdditionalCerts() {
    GenerateCmcaCmdArgs args = getFullCustomCATestArgs();
    // Each extra host gets its own add_custom_cert line ending with the hostname and "--output=-".
    // Only the first line carries the keystore override.
    assertEquals(ImmutableList.of(
        "setup_custom_certdir --host-cert host-cert.pem --host-key host-key.pem --ca-cert " +
            "ca-cert.pem --keystore-pw-file keystore.pw --truststore-pw-file truststore.pw " +
            "--configure-services --skip-cm-init " + KEYSTORE_TYPE_ARG,
        "add_custom_cert --host-cert host2-cert.pem --host-key host2-key.pem hostname2 --output=-",
        "add_custom_cert --host-cert host3-cert.pem --host-key host3-key.pem hostname3 --output=-"),
        getCmcaProgramArgs(args));

  }

  @Test
  public void testImportAdditionalCertsTempFiles() {
    GenerateCmcaCmdArgs args = getFullCustomCATestArgs();
    args.setInterpretAsFilenames(false);
    args.setCmHostCert("*FAIL*");
    args.setCmHostKey("*FAIL*");
    args.setCaCert("*FAIL*");
    args.setKeystorePasswd("*FAIL*");
    args.setTruststorePasswd("*FAIL*");
    args.setTrustedCaCerts("*FAIL*");

    args.getHostCerts().get(0).setKey("*FAIL*");
    args.getHostCerts().get(0).setCertificate("*FAIL*");
    args.getHostCerts().get(1).setKey("*FAIL*");
    args.getHostCerts().get(1).setCertificate("*FAIL*");

    List<String> actualArgs = getCmcaProgramArgs(args);
    // Three lines: one setup_custom_certdir line plus one add_custom_cert line for each of the two
    // hosts.
    assertEquals(3, actualArgs.size());

    String firstCmdLine = actualArgs.get(0);
    assertTrue(firstCmdLine.contains("setup_custom_certdir"));
    assertTrue(firstCmdLine.contains("--host-cert"));
    assertTrue(firstCmdLine.contains("--host-key"));
    assertTrue(firstCmdLine.contains("--ca-cert"));
    assertTrue(firstCmdLine.contains("--keystore-pw-file"));
    assertTrue(firstCmdLine.contains("--truststore-pw-file"));
    assertTrue(firstCmdLine.contains("--trusted-ca-certs"));

    // List index i holds host i+1, so i=1 must mention hostname2 and i=2 hostname3.
    for (int i = 1; i <= 2; ++i) {
      String cmdLine = actualArgs.get(i);
      assertTrue(cmdLine.contains("add_custom_cert"));
      assertTrue(cmdLine.contains("--host-cert"));
      assertTrue(cmdLine.contains("--host-key"));
      assertTrue(cmdLine.contains("hostname" + (i + 1)));
    }

    // None of the command arguments should contain the string "*FAIL*" -- that's
    // the marker that we're passing the content as command-line arguments, and
    // when passing files for cmca to read, we shouldn't have any textual content
    // passed as arguments
    for (String cmdLine : actualArgs) {
      assertFalse(cmdLine.contains("*FAIL*"));
    }
  }

  @Test
  public void testCmcaProgramArgsKeystoreType() {
    // Set the configuration telling CMCA what keystore type to use
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "setsettings KEYSTORE_TYPE bcfks"
    ));

    GenerateCmcaCmdArgs args = getTestArgs();
    assertEquals(ImmutableList.of(
        "setup --rotate --configure-services --skip-cm-init --override keystore_type=bcfks"),
        getCmcaProgramArgs(args));
  }
}
