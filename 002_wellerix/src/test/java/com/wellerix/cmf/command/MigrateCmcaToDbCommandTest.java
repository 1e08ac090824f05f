/*
 * Tests the MigrateCmcaToDb command, both as a constructed command and by calling its work's
 * doWork directly. testDoWork first feeds formatted setsettings lines into sdp through
 * TestUtils.interpretCli. It then runs the work inside a rollback transaction and checks the
 * stored path values and the __root__ certificate, and a second run in the same transaction must
 * fail. testDisableInitFile covers the separate helper that comments out path lines in an init
 * file.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class MigrateCmcaToDbCommandTest extends BaseTest {
  /**
   * Init file contents with %1$s placeholders for a base directory. testDoWork fills them with a
   * temp directory, while testDisableInitFile writes them unformatted.
   */
  private static final String TEST_CONTENTS = "setsettings AGENT_TLS true\n" +
    "setsettings WEB_TLS true\n" +
    "setsettings NEED_AGENT_VALIDATION true\n" +
    "setsettings KEYSTORE_PATH %1$s/hosts-key-store/agent-1.example/cm-auto-host_keystore.jks\n" +
    "setsettings KEYSTORE_PASSWORD my_keystore_pw\n" +
    "setsettings TRUSTSTORE_PATH %1$s/trust-store/cm-auto-global_truststore.jks\n" +
    "setsettings TRUSTSTORE_PASSWORD my_truststore_pw\n" +
    "setsettings HOST_CERT_GENERATOR %1$s/generate_host_cert\n" +
    "setsettings SSL_CERTIFICATE_HOSTNAME tls-host.example\n" +
    "setsettings AUTO_TLS_KEYSTORE_PASSWORD my_keystore_pw\n" +
    "setsettings AUTO_TLS_TRUSTSTORE_PASSWORD my_truststore_pw";

  /**
   * Expected result of disableInitFile on TEST_CONTENTS: the KEYSTORE_PATH, TRUSTSTORE_PATH and
   * HOST_CERT_GENERATOR lines gain a leading "# ", and every other line is unchanged, placeholders
   * included.
   */
  private static final String DISABLED_CONTENTS = "setsettings AGENT_TLS true\n" +
    "setsettings WEB_TLS true\n" +
    "setsettings NEED_AGENT_VALIDATION true\n" +
    "# setsettings KEYSTORE_PATH %1$s/hosts-key-store/agent-1.example/cm-auto-host_keystore.jks\n" +
    "setsettings KEYSTORE_PASSWORD my_keystore_pw\n" +
    "# setsettings TRUSTSTORE_PATH %1$s/trust-store/cm-auto-global_truststore.jks\n" +
    "setsettings TRUSTSTORE_PASSWORD my_truststore_pw\n" +
    "# setsettings HOST_CERT_GENERATOR %1$s/generate_host_cert\n" +
    "setsettings SSL_CERTIFICATE_HOSTNAME tls-host.example\n" +
    "setsettings AUTO_TLS_KEYSTORE_PASSWORD my_keystore_pw\n" +
    "setsettings AUTO_TLS_TRUSTSTORE_PASSWORD my_truststore_pw";

  /**
   * Builds a fresh command and context on each call and runs the work step directly, skipping
   * constructWork, so a test can run it more than once in one transaction.
   */
  private WorkOutput runCmdWork(CmfEntityManager em) {
    DbCommand cmd = CommandUtils.createCommand("MigrateCmcaToDb");
    MigrateCmcaToDbCmdWork work = new MigrateCmcaToDbCmdWork();
    CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
    return work.doWork(cmdWorkCtx);
  }

  @Test
  public void testConstructWork() {
    MigrateCmcaToDbCommand cmd = new MigrateCmcaToDbCommand(sdp);
    // constructWork is called with null as its first argument and no command-line arguments. The
    // result must be a sequence of exactly one step wrapping MigrateCmcaToDbCmdWork.
    SeqCmdWork work = (SeqCmdWork) cmd.constructWork(null,
      BasicCmdArgs.of(new String[0]));
    Assert.assertEquals(1, work.getSteps().size());
    Assert.assertTrue(work.getSteps().get(0).getWork() instanceof MigrateCmcaToDbCmdWork);
  }

  @Test
  public void testDisableInitFile() throws IOException {
    Path initFile = TempFileUtils.writeTempFile("cm_init.txt", TEST_CONTENTS);

    try {
      MigrateCmcaToDbCommand cmd = new MigrateCmcaToDbCommand(sdp);
      SeqCmdWork work = (SeqCmdWork) cmd.constructWork(null,
        BasicCmdArgs.of(new String[0]));
      MigrateCmcaToDbCmdWork migrateWork = (MigrateCmcaToDbCmdWork) work.getSteps().get(0).getWork();
      // The step is taken from constructWork rather than built directly, so this checks the
      // instance the command itself uses.
      migrateWork.disableInitFile(initFile.toAbsolutePath().toString());

      String contents = new String(Files.readAllBytes(initFile));
      // Matches only because the file was written from unformatted TEST_CONTENTS, which keeps the
      // literal %1$s that DISABLED_CONTENTS also holds.
      Assert.assertEquals(contents, DISABLED_CONTENTS);
    } finally {
      TempFileUtils.deleteFileAndSwallowException(initFile);
    }
  }

  @Test
  public void testDoWork() throws IOException {
    Path tempDir = TempFileUtils.createTempDir("migrate_cmca");

    try {
      String settings = String.format(TEST_CONTENTS, tempDir.toAbsolutePath().toString());
      // Each formatted line is applied to sdp as a separate CLI command before the work runs,
      // which gives it settings to migrate.
      TestUtils.interpretCli(sdp, Arrays.asList(settings.split("\n")));
      runInRollbackTransaction(new RunnableWithCmfEM() {
        public void run(CmfEntityManager em) {
          DbCommand cmd = CommandUtils.createCommand("MigrateCmcaToDb");
          // bootstrapKeystores is overridden to do nothing, so doWork runs without its keystore
          // bootstrap step.
          MigrateCmcaToDbCmdWork work = new MigrateCmcaToDbCmdWork() {
            protected void bootstrapKeystores(CmdWorkCtx ctx) {
              // Do nothing.
            }
          };
          CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
          WorkOutput output = work.doWork(cmdWorkCtx);
          Assert.assertEquals(WorkOutputType.SUCCESS, output.getType());

          String hostCertConfigurator = ScmHandler.getScmConfigValue(
            ScmParams.HOST_CERT_GENERATOR, em.getScmConfigProvider());
          Assert.assertEquals("{{TEMP_DIR}}", hostCertConfigurator);

          String keystorePath = ScmHandler.getScmConfigValue(
            ScmParams.KEYSTORE_PATH, em.getScmConfigProvider());
          Assert.assertEquals("/var/lib/cloudera-scm-agent/agent-cert/cm-auto-host_keystore.jks", keystorePath);

          String truststorePath = ScmHandler.getScmConfigValue(
            ScmParams.TRUSTSTORE_PATH, em.getScmConfigProvider());
          Assert.assertEquals("/var/lib/cloudera-scm-agent/agent-cert/cm-auto-global_truststore.jks", truststorePath);

          // The work must also have stored a certificate named __root__ that carries certtar data.
          DbCertificate rootCA = em.findCertificate("__root__");
          Assert.assertNotNull(rootCA);
          Assert.assertNotNull(rootCA.getCerttar());

          // run it again. this time it should fail since we already migrated
          output = runCmdWork(em);
          Assert.assertEquals(WorkOutputType.FAILURE, output.getType());
        }
      });
    } finally {
      TempFileUtils.deleteDirAndSwallowException(tempDir);
    }
  }

  @Test
  public void testDoWorkNoop() throws IOException {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        WorkOutput output = runCmdWork(em);
        // With no setsettings lines applied first, the work is expected to return FAILURE.
        Assert.assertEquals(WorkOutputType.FAILURE, output.getType());
      }
    });
  }
}
