/*
 * Tests that disabling the operational reports feature stops the reports manager role only when it
 * is configured as running. The before method makes the entity manager return one REPORTSMANAGER
 * role under "MGMT". Each test then sets that role's state and checks how often a "Stop" command
 * is sent.
 */
package com.wellerix.server.cmf.components;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.collect.Lists;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class OperationalReportsDisabledListenerTest {

  @Mock
  private FeatureManager fm;

  @Mock
  private OperationsManager om;

  @Mock
  private PrototypeFactory<CmfEntityManager> emFact;

  @Mock
  private CmfEntityManager em;

  @Mock
  private DbRole role;

  @InjectMocks
  private OperationalReportsDisabledListener listener;

  @Before
  public void before() {
    when(emFact.create(CmfEntityManager.class)).thenReturn(em);
    // The role list holds exactly one role, so the expected number of stops can only be zero or
    // one.
    when(em.findRolesByType("MGMT", MgmtServiceHandler.RoleNames.REPORTSMANAGER.name())).thenReturn(Lists.newArrayList(role));
  }

  @Test
  public void testRunning() {
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    test(1);
  }

  @Test
  public void testStopped() {
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    test(0);
  }

  /**
   * expected is the number of "Stop" commands: testRunning passes 1 for a RUNNING role, and
   * testStopped passes 0 for a STOPPED one.
   */
  private void test(int expected) {
    listener.disabled();
    verify(om, times(expected)).executeRoleCommand(eq(em), eq(role), eq("Stop"), any(CmdArgs.class));
  }
}
