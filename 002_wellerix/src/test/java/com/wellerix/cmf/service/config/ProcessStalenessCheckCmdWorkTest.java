/*
 * Drives ProcessStalenessCheckCmdWork.update through mocked collaborators and checks how it reacts
 * to the asynchronous staleness check started for the current command. The context yields the
 * entity manager and a service data provider. The provider in turn yields the staleness detector
 * and the handler registry, and the detector returns a mocked Future keyed by the command id. Each
 * test stubs that Future as pending, cancelled, failed, throwing or successful, then checks the
 * returned output and which roles and client configs receive new staleness statuses. Successful
 * results carry per-role fingerprints built from each role's first daemon process, so later
 * changes to a process's id or config generation probe which results are dropped.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.ProcessStalenessStatusFingerprint;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.StalenessCheckResult;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ProcessStalenessCheckCmdWorkTest {

  /**
   * Shared by the context, the current DbCommand and the detector lookup, so update finds both the
   * Future and the command to abort under one id.
   */
  private static final long CURRENT_CMD_ID = 123L;

  /**
   * Role, client config, process and config generation ids are all distinct from one another, so a
   * status landing on the wrong entity shows up as a verification failure.
   */
  private static final long ROLE_1_ID = 1L;
  private static final long ROLE_2_ID = 2L;
  private static final long ROLE_3_ID = 31L;
  private static final long CC_1_ID = 3L;
  private static final long CC_2_ID = 4L;
  private static final long PROC_1_ID = 5L;
  private static final long PROC_2_ID = 6L;
  private static final long PROC_3_ID = 71L;
  private static final long PROC_1_CONFIG_GEN = 7L;
  private static final long PROC_2_CONFIG_GEN = 8L;
  private static final long PROC_3_CONFIG_GEN = 9L;

  @Mock
  private CmdWorkCtx ctx;

  @Mock
  private CmfEntityManager cmfEM;

  @Mock
  private ServiceDataProvider sdp;

  @Mock
  private ServiceHandlerRegistry shr;

  @Mock
  private GlobalCommandHandler ch;

  @Mock
  private ProcessStalenessDetector psd;

  @Mock
  private DbCommand currentCommand;

  @Mock
  private DbCommand otherCommand;

  @Mock
  private DbRole role1;

  @Mock
  private DbRole role2;

  @Mock
  private DbRole role3;

  @Mock
  private DbProcess role1Proc;

  @Mock
  private DbProcess role2Proc;

  @Mock
  private DbProcess role3Proc;

  @Mock
  private DbClientConfig cc1;

  @Mock
  private DbClientConfig cc2;

  /**
   * The detector returns this Future for the current command. Each test stubs isDone, isCancelled
   * and get to choose the branch update takes, and unstubbed calls return Mockito defaults such as
   * false.
   */
  @Mock
  private Future<StalenessCheckResult> result;

  /**
   * Created fresh before every test, so no state carries from one test to the next.
   */
  private ProcessStalenessCheckCmdWork cmdWork;

  @Before
  public void setup() {
    cmdWork = new ProcessStalenessCheckCmdWork();

    when(ctx.getCmfEM()).thenReturn(cmfEM);
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    when(sdp.getProcessStalenessDetector()).thenReturn(psd);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    // The cancel path aborts through the global command handler registered under this name, which
    // testCommandWorkAborted verifies.
    when(shr.getGlobalCommand("ProcessStalenessCheckCommand")).thenReturn(ch);
    when(ctx.getCommandId()).thenReturn(CURRENT_CMD_ID);
    when(currentCommand.getId()).thenReturn(CURRENT_CMD_ID);
    when(psd.getStalenessCheckResult(CURRENT_CMD_ID)).thenReturn(result);
    when(cmfEM.findCommand(CURRENT_CMD_ID)).thenReturn(currentCommand);
    // Any id list returns all three roles and both client configs, so these lookups do not depend
    // on which ids update asks for; the result maps alone decide which entities get a status.
    when(cmfEM.findRoles(Matchers.anyListOf(Long.class)))
        .thenReturn(ImmutableList.of(role1, role2, role3));
    when(cmfEM.findClientConfigs(Matchers.anyListOf(Long.class)))
        .thenReturn(ImmutableList.of(cc1, cc2));

    // Each role's first daemon process reports its own id and config generation. The fingerprints
    // built in setupSuccessfulWork read these values, and two tests later restub them so the live
    // process disagrees with its fingerprint.
    when(role1.getId()).thenReturn(ROLE_1_ID);
    when(role1.getFirstDaemonProcess()).thenReturn(role1Proc);
    when(role1.getName()).thenReturn("role1");

    when(role1Proc.getId()).thenReturn(PROC_1_ID);
    when(role1Proc.getConfigurationDataGeneration()).thenReturn(PROC_1_CONFIG_GEN);

    when(role2.getId()).thenReturn(ROLE_2_ID);
    when(role2.getFirstDaemonProcess()).thenReturn(role2Proc);
    when(role2.getName()).thenReturn("role2");
    when(role2Proc.getId()).thenReturn(PROC_2_ID);
    when(role2Proc.getConfigurationDataGeneration()).thenReturn(PROC_2_CONFIG_GEN);

    when(role3.getId()).thenReturn(ROLE_3_ID);
    when(role3.getFirstDaemonProcess()).thenReturn(role3Proc);
    when(role3.getName()).thenReturn("role31");
    when(role3Proc.getId()).thenReturn(PROC_3_ID);
    when(role3Proc.getConfigurationDataGeneration()).thenReturn(PROC_3_CONFIG_GEN);

    when(cc1.getId()).thenReturn(CC_1_ID);
    when(cc2.getId()).thenReturn(CC_2_ID);
  }

  /**
   * While the Future is not done, update returns the work itself (compared with equals) so the
   * step keeps waiting, and the detector is asked once for the result.
   */
  @Test
  public void testCommandWorkNotDone() {
    when(result.isDone()).thenReturn(false);
    assertEquals(cmdWork, cmdWork.update(ctx));
    verify(psd, times(1)).getStalenessCheckResult(CURRENT_CMD_ID);
  }

  /**
   * A cancelled Future also returns the work itself, but it aborts the current command through the
   * global handler exactly once.
   */
  @Test
  public void testCommandWorkAborted() {
    when(result.isDone()).thenReturn(true);
    when(result.isCancelled()).thenReturn(true);
    assertEquals(cmdWork, cmdWork.update(ctx));
    verify(psd, times(1)).getStalenessCheckResult(CURRENT_CMD_ID);
    verify(ch, times(1)).abort(currentCommand);
  }

  /**
   * With a SUCCESS result, every role and client config gets exactly the status stored for its id
   * in the result maps.
   */
  @Test
  public void testCommandWorkFinishSuccess() throws ExecutionException, InterruptedException {
    setupSuccessfulWork();

    verifyOutput("message.command.configStalenessCheck.success", WorkOutputType.SUCCESS);
    verify(psd).getStalenessCheckResult(CURRENT_CMD_ID);
    verify(role1).setConfigStalenessStatus(ConfigStalenessStatus.STALE_REFRESHABLE);
    verify(role2).setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    verify(role3).setConfigStalenessStatus(ConfigStalenessStatus.STALE);
    verify(cc1).setConfigStalenessStatus(ConfigStalenessStatus.STALE);
    verify(cc2).setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
  }

  /**
   * A freshly constructed StalenessCheckResult, with none of the fields that setupSuccessfulWork
   * fills, is expected to give a failure output.
   */
  @Test
  public void testCommandWorkFinishFailure() throws ExecutionException, InterruptedException {
    when(result.isDone()).thenReturn(true);
    when(result.get()).thenReturn(new StalenessCheckResult());

    verifyOutput("message.command.configStalenessCheck.failure", WorkOutputType.FAILURE);
    verify(psd, times(1)).getStalenessCheckResult(CURRENT_CMD_ID);
  }

  /**
   * An exception thrown from Future.get is expected to turn into the same failure output rather
   * than escape from update.
   */
  @Test
  public void testCommandWorkFinishException() throws ExecutionException, InterruptedException {
    when(result.isDone()).thenReturn(true);
    when(result.get()).thenThrow(new RuntimeException("exception"));

    verifyOutput("message.command.configStalenessCheck.failure", WorkOutputType.FAILURE);
    verify(psd, times(1)).getStalenessCheckResult(CURRENT_CMD_ID);
  }

  /**
   * After the fingerprints exist, the process ids are restubbed: role1 now reports 6 instead of 5,
   * role2 reports 7 instead of 6, and role3 reports 72 instead of 71. The test expects role1 and
   * role2 to get no status, while the client config statuses, keyed only by id, still apply.
   */
  @Test
  public void testDifferentProcessIdResultIgnored()
          throws ExecutionException, InterruptedException {
    setupSuccessfulWork();
    when(role1Proc.getId()).thenReturn(PROC_2_ID);
    when(role2Proc.getId()).thenReturn(PROC_2_ID + 1L);
    when(role3Proc.getId()).thenReturn(PROC_3_ID + 1L);

    verifyOutput("message.command.configStalenessCheck.success", WorkOutputType.SUCCESS);
    verify(psd).getStalenessCheckResult(CURRENT_CMD_ID);
    verify(role1, times(0)).setConfigStalenessStatus(ConfigStalenessStatus.STALE_REFRESHABLE);
    verify(role2, times(0)).setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    // These are still updated since they're for a different class!
    verify(cc1).setConfigStalenessStatus(ConfigStalenessStatus.STALE);
    verify(cc2).setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
  }

  /**
   * Only config generations change here: role1 reports 8 instead of 7, role2 reports 9 instead of
   * 8, and role3 reports 10 instead of 9. The expected outcome is that only role1's
   * STALE_REFRESHABLE status is dropped, while the FRESH and STALE statuses for role2 and role3
   * still apply despite their changed generations.
   */
  @Test
  public void testDifferentConfigGenerationRefreshIgnored()
          throws ExecutionException, InterruptedException {
    setupSuccessfulWork();
    when(role1Proc.getConfigurationDataGeneration()).thenReturn(PROC_2_CONFIG_GEN);
    when(role2Proc.getConfigurationDataGeneration()).thenReturn(PROC_2_CONFIG_GEN + 1L);
    when(role3Proc.getConfigurationDataGeneration()).thenReturn(PROC_3_CONFIG_GEN + 1L);

    verifyOutput("message.command.configStalenessCheck.success", WorkOutputType.SUCCESS);
    verify(psd).getStalenessCheckResult(CURRENT_CMD_ID);
    verify(role1, times(0)).setConfigStalenessStatus(ConfigStalenessStatus.STALE_REFRESHABLE);
    verify(role2).setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    verify(role3).setConfigStalenessStatus(ConfigStalenessStatus.STALE);
    verify(cc1).setConfigStalenessStatus(ConfigStalenessStatus.STALE);
    verify(cc2).setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
  }

  /**
   * Builds a SUCCESS result mapping cc1 to STALE, cc2 to FRESH, role1 to STALE_REFRESHABLE, role2
   * to FRESH and role3 to STALE. Each role fingerprint comes from that role's process. Tests that
   * restub the processes do so after calling this, so the fingerprints are built while the
   * processes still report their setup values.
   */
  private void setupSuccessfulWork() throws ExecutionException, InterruptedException {
    when(result.isDone()).thenReturn(true);
    StalenessCheckResult stalenessCheckResult = new StalenessCheckResult();
    stalenessCheckResult.status = StalenessCheckResult.Status.SUCCESS;

    stalenessCheckResult.newClientConfigStatuses.put(CC_1_ID, ConfigStalenessStatus.STALE);
    stalenessCheckResult.newClientConfigStatuses.put(CC_2_ID, ConfigStalenessStatus.FRESH);

    stalenessCheckResult.newRoleStatuses.put(ROLE_1_ID,
            new ProcessStalenessStatusFingerprint(ConfigStalenessStatus.STALE_REFRESHABLE,
                    role1Proc));
    stalenessCheckResult.newRoleStatuses.put(ROLE_2_ID,
            new ProcessStalenessStatusFingerprint(ConfigStalenessStatus.FRESH, role2Proc));
    stalenessCheckResult.newRoleStatuses.put(ROLE_3_ID,
            new ProcessStalenessStatusFingerprint(ConfigStalenessStatus.STALE, role3Proc));
    when(result.get()).thenReturn(stalenessCheckResult);
  }

  /**
   * Runs a single update and checks the output's message id and type, so callers rely on update
   * returning a finished WorkOutput that carries a message.
   */
  private void verifyOutput(String messageId, WorkOutputType type) {
    WorkOutput workOutput = cmdWork.update(ctx);
    assertEquals(messageId, workOutput.getMessage().messageId);
    assertEquals(type, workOutput.getType());
  }
}
