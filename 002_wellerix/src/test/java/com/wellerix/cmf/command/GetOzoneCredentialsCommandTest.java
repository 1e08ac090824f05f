/*
 * Checks that the command builds its work as a sequence holding exactly one step whose work is a
 * GetOzoneCredentialsCmdWork. After each test the host certificate configurator singleton is reset
 * and the database cleaned.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ozone.GetOzoneCredentialsCmdWork;
import com.wellerix.cmf.service.ozone.GetOzoneCredentialsCommand;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.node.HostCertConfiguratorService;

import org.junit.After;
import org.junit.Test;

/**
 * Unit tests for {@link GetOzoneCredentialsCommand}
 */
public class GetOzoneCredentialsCommandTest extends BaseTest {
  @After
  public void cleanupTest() {
    HostCertConfiguratorService.setSingleton(new HostCertConfiguratorService());
    cleanDatabase();
  }

  @Test
  public void verifyCmdWork() {
    GetOzoneCredentialsCommand command = new GetOzoneCredentialsCommand(sdp);

    DbRole mockRole = mock(DbRole.class);
    // A bare mock role is enough here, since only the shape of the built work is checked and none
    // of its behaviour.
    CmdWork work = command.constructWork(mockRole, BasicCmdArgs.of("bucket"));

    assertNotNull(work);
    assertTrue(work instanceof SeqCmdWork);

    SeqCmdWork seq = (SeqCmdWork) work;
    // Exactly one step is expected, and the next line inspects only that step.
    assertEquals(seq.getSteps().size(), 1L);
    assertTrue(seq.getSteps().get(0).getWork() instanceof GetOzoneCredentialsCmdWork);
  }
}
