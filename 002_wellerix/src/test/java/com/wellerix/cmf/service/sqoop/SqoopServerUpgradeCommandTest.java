/*
 * Tests how the Sqoop server upgrade command builds its work depending on whether the mocked
 * service handler reports that credentials are required. The Sqoop service mock has a single role
 * with ID 1. When credentials are needed and that role has no merged keytab, the result must be a
 * two-step sequence that starts with GenerateCredentials. Otherwise it must be the upgrade work on
 * its own.
 */
package com.wellerix.cmf.service.sqoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SqoopServerUpgradeCommandTest {

  private DbService sqoop;
  private DbRole r;
  private SqoopServiceHandler sh;
  private SqoopServerUpgradeCommand cmd;

  @Before
  public void setup() {
    sqoop = mock(DbService.class);

    r = mock(DbRole.class);
    when(r.getId()).thenReturn(1L);
    when(sqoop.getRoles()).thenReturn(ImmutableSet.of(r));

    sh = mock(SqoopServiceHandler.class);
    // The command gets the mocked handler, so `requiresCredentials` alone decides which branch is
    // taken.
    cmd = new SqoopServerUpgradeCommand(sh, mock(ServiceDataProvider.class));
  }

  @Test
  public void testUpgradeNoKerberos() {
    when(sh.requiresCredentials(any(CmfEntityManager.class), any(DbService.class))).thenReturn(false);

    CmdWork work = cmd.constructWork(sqoop, mock(SvcCmdArgs.class));
    assertTrue(work instanceof SqoopServerUpgradeCmdWork);
  }

  @Test
  public void testUpgradeWithKerberos() {
    // The role's keytab is not stubbed here, so it returns null. Step 0 must run
    // GenerateCredentials and step 1 must run the upgrade.
    when(sh.requiresCredentials(any(CmfEntityManager.class), any(DbService.class))).thenReturn(true);

    SeqCmdWork seq = (SeqCmdWork)cmd.constructWork(sqoop, mock(SvcCmdArgs.class));
    assertEquals(2, seq.getSteps().size());
    Assert.assertEquals("GenerateCredentials", ((ExecGlobalCmdWork)seq.getSteps().get(0).getWork()).getCommandName());
    assertTrue(seq.getSteps().get(1).getWork() instanceof SqoopServerUpgradeCmdWork);
  }

  @Test
  public void testUpgradeWithKerberosKeytabPresent() {
    when(sh.requiresCredentials(any(CmfEntityManager.class), any(DbService.class))).thenReturn(true);
    // A non-empty merged keytab on the role means no credential-generation step, even though
    // credentials are required.
    when(r.getMergedKeytab()).thenReturn("foo".getBytes());

    CmdWork work = cmd.constructWork(sqoop, mock(SvcCmdArgs.class));
    assertTrue(work instanceof SqoopServerUpgradeCmdWork);
  }
}
