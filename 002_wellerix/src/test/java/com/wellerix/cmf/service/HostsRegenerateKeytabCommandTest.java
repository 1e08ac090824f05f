/*
 * Checks that the keytab regeneration command builds work only when the single role found on hosts
 * h1 and h2 is configured STOPPED or NA. A mock entity manager is installed as the current one
 * before each test and cleared afterwards, so the command's role lookup returns the mocked role.
 * For every RoleState the test either checks a two-step sequence or expects
 * CmdWorkCreationException. The sequence is a scatter holding one delete-keytab work, followed by
 * the GenerateCredentials global command.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HostsRegenerateKeytabCommandTest {

  private CmfEntityManager em;
  private List<String> hostNames = ImmutableList.of("h1", "h2");

  @Before
  public void setup() {
    em = mock(CmfEntityManager.class);
    CmfEntityManager.setCurrentCmfEntityManager(em);
  }

  @After
  public void cleanup() {
    // Resetting the current manager keeps this mock from being seen by later tests that run in the
    // same JVM.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testConstructWork() {
    DbRole role = mock(DbRole.class);
    // The stub answers only a null first argument together with a list equal to h1, h2.
    when(em.findRolesOnHosts(null, hostNames)).thenReturn(ImmutableList.of(role));

    HostsRegenerateKeytabCommand ch =
        new HostsRegenerateKeytabCommand(mock(ServiceDataProvider.class));

    Set<RoleState> goodStates = ImmutableSet.of(RoleState.STOPPED, RoleState.NA);

    // Looping over every enum value means any state outside goodStates falls into the failure
    // branch and must be rejected.
    for (RoleState rs : RoleState.values()) {
      when(role.getConfiguredStatusEnum()).thenReturn(rs);

      if (goodStates.contains(rs)) {
        SeqCmdWork seq = (SeqCmdWork) ch.constructWork(null,
            BasicCmdArgs.of(hostNames));
        assertEquals(2, seq.getSteps().size());

        ScatterCmdWork delWork =
            (ScatterCmdWork) seq.getSteps().get(0).getWork();
        // getOnlyElement throws if the scatter holds zero works or more than one, so this also
        // proves there is exactly one delete work for the one role.
        assertTrue(Iterables.getOnlyElement(delWork.getWorks()) instanceof DeleteKeytabCmdWork);

        ExecGlobalCmdWork genWork =
            (ExecGlobalCmdWork) seq.getSteps().get(1).getWork();
        assertEquals("GenerateCredentials",
            genWork.getCommandName());
      } else {
        try {
          ch.constructWork(null, BasicCmdArgs.of(hostNames));
          fail("Command was created even when role was in " + rs + " state");
        } catch (CmdWorkCreationException e) {
          // expected
        }
      }
    }
  }
}
