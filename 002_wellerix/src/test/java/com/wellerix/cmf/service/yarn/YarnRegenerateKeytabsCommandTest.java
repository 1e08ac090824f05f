/*
 * Checks YarnRegenerateKeytabsCommand.constructWork on mocked inputs with the service version
 * stubbed to CDH 5.0.0. When the SECURE_WEB_UI config is "false", the work is a two-step sequence.
 * It first scatters one keytab deletion per target role, then runs the global GenerateCredentials
 * command. When that config is "true", constructWork throws CmdNoopException instead of returning
 * work.
 */
package com.wellerix.cmf.service.yarn;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the regeneration of keytabs.
 */
public class YarnRegenerateKeytabsCommandTest {

  private DbService yarn;
  private YarnRegenerateKeytabsCommand ch;
  private SvcCmdArgs args;
  private DbRole role;

  /**
   * Matches the id stubbed on the single target role, and is compared with the role id carried by
   * the delete-keytab work.
   */
  private static final long ROLE_ID = 1L;

  @Before
  public void setup() {
    YarnServiceHandler sh = mock(YarnServiceHandler.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    ch = new YarnRegenerateKeytabsCommand(sh, sdp);
    yarn = mock(DbService.class);
    when(yarn.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    role = mock(DbRole.class);
    when(role.getId()).thenReturn(ROLE_ID);
    args = mock(SvcCmdArgs.class);
    // The arguments target exactly one role, which is why the scatter step must hold exactly one
    // deletion.
    args = SvcCmdArgs.ofRoles(role);
  }

  @Test
  public void testConstructWork() {
    // The config map contains only the SECURE_WEB_UI entry, so any other key the command looks up
    // is absent.
    when(yarn.getServiceConfigsMap()).thenReturn(
        ImmutableMap.of(SecurityParams.SECURE_WEB_UI.getTemplateName(), "false"));
    // Deleting must come before generating, so the test reads step 0 as the deletion and step 1 as
    // the credential generation.
    SeqCmdWork work = (SeqCmdWork) ch.constructWork(yarn, args);
    Assert.assertEquals(2, work.getSteps().size());

    // first step should be to delete all the keytabs
    ScatterCmdWork scatterWork = (ScatterCmdWork) work.getSteps().get(0).getWork();
    // getOnlyElement fails if the scatter holds anything other than exactly one deletion.
    DeleteKeytabCmdWork delKeytabWork = (DeleteKeytabCmdWork) Iterables.getOnlyElement(scatterWork.getWorks());
    Assert.assertEquals(ROLE_ID, delKeytabWork.getRoleId());

    // then generate the new keytabs
    ExecGlobalCmdWork genCred = (ExecGlobalCmdWork) work.getSteps().get(1).getWork();
    Assert.assertEquals("GenerateCredentials", genCred.getCommandName());
  }

  /**
   * Passes only if constructWork throws CmdNoopException. With SECURE_WEB_UI set to "true", the
   * command treats regeneration as having no work to do.
   */
  @Test(expected = CmdNoopException.class)
  public void testRegenerationNotNeeded() {
    when(yarn.getServiceConfigsMap()).thenReturn(
        ImmutableMap.of(SecurityParams.SECURE_WEB_UI.getTemplateName(), "true"));
    ch.constructWork(yarn, args);
  }
}
