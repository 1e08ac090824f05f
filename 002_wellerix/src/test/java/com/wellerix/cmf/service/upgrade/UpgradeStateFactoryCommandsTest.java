/*
 * Checks that the create-session and destroy-session command works each reach the upgrade state
 * factory through the registry held by sdp. Setup stubs sdp to return a registry mock and that
 * registry to return a factory mock. Each test then builds a work, runs it and checks its output
 * and factory calls.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class UpgradeStateFactoryCommandsTest extends MockBaseTest {

  @Mock private UpgradeHandlerRegistry mockUHR;
  @Mock private UpgradeStateFactory usf;
  @Mock private DbCommand mockCmd;

  @Before
  public void setupMocks() {
    mockUHR = mock(UpgradeHandlerRegistry.class);
    // This stubbing must be in place before doWork runs, because the work finds the factory only
    // through sdp and the registry.
    when(sdp.getUpgradeHandlerRegistry()).thenReturn(mockUHR);
    usf = mock(UpgradeStateFactory.class);
    when(mockUHR.getUpgradeStateFactory()).thenReturn(usf);
  }

  @Test
  public void testCreateSessionCmdWork() {
    // The int argument 123 is widened, and the session call must receive exactly 123L.
    CmdWork cmdWork = UpgradeStateFactoryCommands.newCreateSessionCmdWork(123L);
    // assertSame on the class requires exactly this class; a subclass would fail.
    assertSame(UpgradeStateFactoryCommands.CreateSessionCmdWork.class, cmdWork.getClass());
    // The context carries sdp, so doWork reaches the factory mock stubbed in setupMocks.
    WorkOutput output = cmdWork.doWork(CmdWorkCtx.of(mockCmd, sdp, em));
    assertEquals(WorkOutputType.SUCCESS, output.getType());
    verify(usf).createSession(123L);
    // Creating a session must not also destroy or otherwise touch the factory.
    verifyNoMoreInteractions(usf);
  }

  @Test
  public void testDestroySessionCmdWork() {
    CmdWork cmdWork = UpgradeStateFactoryCommands.newDestroySessionCmdWork(123L);
    assertSame(UpgradeStateFactoryCommands.DestroySessionCmdWork.class, cmdWork.getClass());
    WorkOutput output = cmdWork.doWork(CmdWorkCtx.of(mockCmd, sdp, em));
    assertEquals(WorkOutputType.SUCCESS, output.getType());
    verify(usf).destroySession(123L);
    // Destroying a session must not also create one or otherwise touch the factory.
    verifyNoMoreInteractions(usf);
  }
}
