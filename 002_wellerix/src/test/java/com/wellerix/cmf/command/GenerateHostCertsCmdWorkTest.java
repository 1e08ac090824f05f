/*
 * Tests GenerateHostCertsCmdWork.doWork directly by building the work with a host name, SSH
 * arguments and a mocked ScmParamTrackerStore, then running it against a fresh generateHostCerts
 * command inside runInRollbackTransaction. Each test varies one input: the HOST_CERT_GENERATOR
 * setting applied through the CLI helper, which credential fields are present, or whether a
 * "__root__" certificate is stored. The outcome is judged only by the WorkOutputType and, for
 * failures, the translated message. Every test runs against MockHostCertConfiguratorService, which
 * is installed before and replaced after each test.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.node.HostCertConfiguratorService;
import com.wellerix.server.cmf.node.MockHostCertConfiguratorService;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import net.schmizz.sshj.xfer.LocalSourceFile;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GenerateHostCertsCmdWorkTest extends BaseTest {

  /**
   * Fills every SSH field, with port 22, so the missing-field tests can null out just the fields
   * they probe and leave the rest valid.
   */
  private GenerateHostCertsCommandArgs getTestArgs() {
    SshCmdArgs sshCmdArgs = new SshCmdArgs();
    sshCmdArgs.setSshPort(22);
    sshCmdArgs.setUserName("username");
    sshCmdArgs.setPassword("password");
    sshCmdArgs.setPassphrase("passphrase");
    sshCmdArgs.setPrivateKey("privatekey");

    return new GenerateHostCertsCommandArgs(sshCmdArgs);
  }

  /**
   * Builds a gzip-compressed tar with no entries. Closing the tar stream finishes the archive and
   * also closes the wrapped GZIPOutputStream, which writes the gzip trailer, so the bytes must be
   * read after close or they would be truncated.
   */
  private byte[] generateEmptyTarArchive() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      TarArchiveOutputStream taos =
          new TarArchiveOutputStream(new GZIPOutputStream(baos));
      taos.close();
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The configurator singleton is static, so the mock must be in place before doWork runs or the
   * real service would be used.
   */
  @Before
  public void setupTest() {
    HostCertConfiguratorService.setSingleton(new MockHostCertConfiguratorService());
  }

  /**
   * Puts back a new real service so later tests in the same JVM do not keep seeing the mock.
   */
  @After
  public void cleanupTest() {
    HostCertConfiguratorService.setSingleton(new HostCertConfiguratorService());
  }

  @Test
  public void doWorkSuccess() {
    // Pointing the generator at /bin/echo gives an external command that exits with status zero,
    // which this test expects to yield SUCCESS.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "setsettings HOST_CERT_GENERATOR /bin/echo"));
    ScmParamTrackerStore mockScmParamTrackerStore =
        mock(ScmParamTrackerStore.class);

    final GenerateHostCertsCommandArgs args = getTestArgs();
    final GenerateHostCertsCmdWork work = new GenerateHostCertsCmdWork(
        "hostname", args, mockScmParamTrackerStore);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCommand cmd = CommandUtils.createCommand("generateHostCerts");

        final CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
        WorkOutput output = work.doWork(cmdWorkCtx);

        assertEquals(WorkOutputType.SUCCESS, output.getType());
      }
    });

  }

  @Test
  public void doWorkFailure() {
    ScmParamTrackerStore mockScmParamTrackerStore =
        mock(ScmParamTrackerStore.class);

    final GenerateHostCertsCommandArgs args = getTestArgs();
    final GenerateHostCertsCmdWork work = new GenerateHostCertsCmdWork(
        "hostname", args, mockScmParamTrackerStore);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCommand cmd = CommandUtils.createCommand("generateHostCerts");

        final CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
        WorkOutput output = work.doWork(cmdWorkCtx);

        assertEquals(WorkOutputType.FAILURE, output.getType());
      }
    });
  }

  @Test
  public void doWorkMissingUserName() {
    ScmParamTrackerStore mockScmParamTrackerStore =
        mock(ScmParamTrackerStore.class);

    final GenerateHostCertsCommandArgs args = getTestArgs();
    // Only the user name is removed while password, passphrase and private key stay set, so a
    // missing user name alone must be enough to be rejected as NO_SSH_ARGS.
    args.setUserName(null);

    final GenerateHostCertsCmdWork work = new GenerateHostCertsCmdWork(
        "hostname", args, mockScmParamTrackerStore);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCommand cmd = CommandUtils.createCommand("generateHostCerts");

        final CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
        WorkOutput output = work.doWork(cmdWorkCtx);

        assertEquals(WorkOutputType.FAILURE, output.getType());
        // Both sides go through I18n.t, so the check passes when the output message resolves to
        // the same text as the NO_SSH_ARGS key.
        assertEquals(I18n.t(GenerateHostCertsCommand.I18nKeys.NO_SSH_ARGS),
            I18n.t(output.getMessage()));
      }
    });
  }

  @Test
  public void doWorkMissingCredentials() {
    ScmParamTrackerStore mockScmParamTrackerStore =
        mock(ScmParamTrackerStore.class);

    final GenerateHostCertsCommandArgs args = getTestArgs();
    // Both password and private key are cleared while user name and passphrase remain, so having
    // neither credential must also produce the NO_SSH_ARGS failure.
    args.setPassword(null);
    args.setPrivateKey(null);

    final GenerateHostCertsCmdWork work = new GenerateHostCertsCmdWork(
        "hostname", args, mockScmParamTrackerStore);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCommand cmd = CommandUtils.createCommand("generateHostCerts");

        final CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
        WorkOutput output = work.doWork(cmdWorkCtx);

        assertEquals(WorkOutputType.FAILURE, output.getType());
        assertEquals(I18n.t(GenerateHostCertsCommand.I18nKeys.NO_SSH_ARGS),
            I18n.t(output.getMessage()));
      }
    });
  }

  @Test
  public void doWorkTempDir() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "setsettings HOST_CERT_GENERATOR {{TEMP_DIR}}"));
    ScmParamTrackerStore mockScmParamTrackerStore =
        mock(ScmParamTrackerStore.class);

    final GenerateHostCertsCommandArgs args = getTestArgs();

    final GenerateHostCertsCmdWork work = new GenerateHostCertsCmdWork(
        "hostname", args, mockScmParamTrackerStore) {
      // The override checks that the configured setting reaches buildCertTarFile unchanged as the
      // command and that non-null bytes are passed in. It then returns a small in-memory file, so
      // no real tar is built.
      @Override
      protected LocalSourceFile buildCertTarFile(String command, byte cmca[]) {
        assertEquals("{{TEMP_DIR}}", command);
        assertNotNull(cmca);
        return new HandlerUtil.ByteArrayFile("test.tar", "test_tar".getBytes());
      }
    };

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Stores a certificate under host name "__root__" holding an empty gzip tar.
        // doWorkFailureNoCmca stores none and expects FAILURE, which is the contrast this setup
        // covers.
        DbCertificate cert = new DbCertificate();
        cert.setCerttar(generateEmptyTarArchive());
        cert.setHostname("__root__");
        cert.setCreatedInstant(Instant.now());
        em.persistCertificate(cert);

        final DbCommand cmd = CommandUtils.createCommand("generateHostCerts");

        final CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
        WorkOutput output = work.doWork(cmdWorkCtx);

        assertEquals(WorkOutputType.SUCCESS, output.getType());
      }
    });
  }

  @Test
  public void doWorkFailureNoCmca() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "setsettings HOST_CERT_GENERATOR {{TEMP_DIR}}"));
    ScmParamTrackerStore mockScmParamTrackerStore =
        mock(ScmParamTrackerStore.class);

    final GenerateHostCertsCommandArgs args = getTestArgs();

    // Here buildCertTarFile is not overridden and no "__root__" certificate is stored, so the
    // expected result is FAILURE with the generic FAILURE message.
    final GenerateHostCertsCmdWork work = new GenerateHostCertsCmdWork(
        "hostname", args, mockScmParamTrackerStore);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        final DbCommand cmd = CommandUtils.createCommand("generateHostCerts");

        final CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(cmd, sdp, em);
        WorkOutput output = work.doWork(cmdWorkCtx);

        assertEquals(WorkOutputType.FAILURE, output.getType());
        assertEquals(I18n.t(GenerateHostCertsCommand.I18nKeys.FAILURE),
            I18n.t(output.getMessage()));
      }
    });
  }
}
