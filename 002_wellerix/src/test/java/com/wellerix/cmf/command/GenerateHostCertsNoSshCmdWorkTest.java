/*
 * Tests GenerateHostCertsNoSshCmdWork.doWork for a persisted host under the ALL_HOSTS config
 * container, with no SSH arguments. The work object is a Mockito spy whose extractAndWriteCmca
 * returns a fixed path, and its static runner is replaced by a mock CertmanagerRunner. The
 * CmdWorkCtx is also spied so that getCmfEM hands back an entity-manager spy. That spy's
 * "__root__" certificate returns chosen tar bytes, or null to force the failure path.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.joda.time.Instant;
import org.junit.Test;

public class GenerateHostCertsNoSshCmdWorkTest extends BaseTest {

  /**
   * All SSH fields are left unset, which matches the no-SSH variant of the work.
   */
  private GenerateHostCertsCommandArgs getTestArgs() {
    SshCmdArgs sshCmdArgs = new SshCmdArgs();
    return new GenerateHostCertsCommandArgs(sshCmdArgs);
  }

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

  @Test
  public void doWorkSuccess() {

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost host =
            new DbHost("host1", "host1", "0.0.0.0", "/foo");
        DbConfigContainer config =
            em.findConfigContainerByType(Enums.ConfigContainerType.ALL_HOSTS);
        host.setConfigContainer(config);
        em.persistHost(host);

        final GenerateHostCertsNoSshCmdWork work = setupCmdWork(host);

        final DbCommand cmd = CommandUtils.createCommand("generateHostCerts");

        // The context is spied so that getCmfEM can be redirected to the stubbed entity manager
        // while the rest of the context stays real.
        CmdWorkCtx cmdWorkCtx = spy(CmdWorkCtx.of(cmd, sdp, em));
        CmfEntityManager emSpy = getEmSpy(em, "Dummycerttar".getBytes());
        doReturn(emSpy).when(cmdWorkCtx).getCmfEM();

        WorkOutput output = work.doWork(cmdWorkCtx);
        // The command is expected to still be active and the output anything but FAILURE, so
        // SUCCESS is not strictly required.
        assertTrue(cmd.isActive());
        assertNotEquals(WorkOutputType.FAILURE, output.getType());
      }
    });

  }

  @Test
  public void doWorkSuccessCustomCerts() {

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost host =
            new DbHost("host1", "host1", "0.0.0.0", "/foo");

        // A per-host certificate with an empty gzip tar is added on top of the stubbed "__root__"
        // one.
        DbCertificate cert = new DbCertificate();
        cert.setHostname(host.getName());
        cert.setCerttar(generateEmptyTarArchive());
        cert.setCreatedInstant(Instant.now());

        DbConfigContainer config =
            em.findConfigContainerByType(Enums.ConfigContainerType.ALL_HOSTS);
        host.setConfigContainer(config);
        em.persistHost(host);
        em.persistCertificate(cert);

        final GenerateHostCertsNoSshCmdWork work = setupCmdWork(host);

        final DbCommand cmd = CommandUtils.createCommand("generateHostCerts");

        CmdWorkCtx cmdWorkCtx = spy(CmdWorkCtx.of(cmd, sdp, em));
        CmfEntityManager emSpy = getEmSpy(em, "Dummycerttar".getBytes());
        doReturn(emSpy).when(cmdWorkCtx).getCmfEM();

        WorkOutput output = work.doWork(cmdWorkCtx);
        assertTrue(cmd.isActive());
        assertNotEquals(WorkOutputType.FAILURE, output.getType());
      }
    });

  }

  @Test
  public void doWorkFailureMissingCert() {

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost host =
            new DbHost("host1", "host1", "0.0.0.0", "/foo");
        DbConfigContainer config =
            em.findConfigContainerByType(Enums.ConfigContainerType.ALL_HOSTS);
        host.setConfigContainer(config);
        em.persistHost(host);

        final GenerateHostCertsNoSshCmdWork work = setupCmdWork(host);

        final DbCommand cmd = CommandUtils.createCommand("generateHostCerts");

        CmdWorkCtx cmdWorkCtx = spy(CmdWorkCtx.of(cmd, sdp, em));
        // A null tar for the "__root__" certificate is the only difference from doWorkSuccess, and
        // it must lead to FAILURE.
        CmfEntityManager emSpy = getEmSpy(em, null);
        doReturn(emSpy).when(cmdWorkCtx).getCmfEM();

        WorkOutput output = work.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.FAILURE, output.getType());
      }
    });

  }

  /**
   * Wraps the real manager in a spy so every call except findCertificate("__root__") still reaches
   * the database. That lookup returns a mocked certificate whose getCerttar yields the given
   * bytes. doReturn is used so stubbing does not invoke the real methods.
   */
  private CmfEntityManager getEmSpy(CmfEntityManager realEm, byte[] cmcaTarToReturn) {
    CmfEntityManager emSpy = spy(realEm);
    DbCertificate certMock = mock(DbCertificate.class);
    doReturn(cmcaTarToReturn).when(certMock).getCerttar();
    doReturn(certMock).when(emSpy).findCertificate("__root__");
    return emSpy;
  }

  private GenerateHostCertsNoSshCmdWork setupCmdWork(DbHost host) {

    final GenerateHostCertsCommandArgs args = getTestArgs();

    // host.getId() is read here, after the callers have already persisted the host.
    final GenerateHostCertsNoSshCmdWork work = spy(
        new GenerateHostCertsNoSshCmdWork(
            host.getId(), args)
    );
    // extractAndWriteCmca is stubbed to a fixed path and the static runner is replaced with a
    // mock. Because runner is static, the mock stays assigned after this test for any later code
    // that reads it.
    doReturn("/dummyCmcaLocation").when(work).extractAndWriteCmca(any(), any());
    GenerateHostCertsNoSshCmdWork.runner = mock(CertmanagerRunner.class);

    return work;
  }
}
