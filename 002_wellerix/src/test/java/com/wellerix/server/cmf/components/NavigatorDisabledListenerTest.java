/*
 * Tests that disabling the navigator feature sends a "Stop" command to navigator roles that are
 * configured as running. Each test runs the shared helper with one role state and one role type.
 * For each role type the entity manager returns a single mocked role, and the operations manager
 * must stop it once if it is running and never if it is stopped.
 */
package com.wellerix.server.cmf.components;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.never;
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
public class NavigatorDisabledListenerTest {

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
  private NavigatorDisabledListener listener;

  @Before
  public void before() {
    // The listener gets its entity manager from this factory, so the role lookup and the command
    // are both tied to this em mock.
    when(emFact.create(CmfEntityManager.class)).thenReturn(em);
  }

  @Test
  public void testRunningNav() {
    test(RoleState.RUNNING, MgmtServiceHandler.RoleNames.NAVIGATOR);
  }

  @Test
  public void testRunningNMS() {
    test(RoleState.RUNNING, MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER);
  }

  @Test
  public void testStoppedNav() {
    test(RoleState.STOPPED, MgmtServiceHandler.RoleNames.NAVIGATOR);
  }

  @Test
  public void testStoppedNMS() {
    test(RoleState.STOPPED, MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER);
  }

  /**
   * For example, testStoppedNMS looks up NAVIGATORMETASERVER roles under "MGMT", gets one STOPPED
   * role, and expects no "Stop" command at all.
   */
  private void test(RoleState navState, MgmtServiceHandler.RoleNames roleType) {
    when(role.getConfiguredStatusEnum()).thenReturn(navState);
    when(em.findRolesByType("MGMT", roleType.name())).thenReturn(Lists.newArrayList(role));
    listener.disabled();
    // Every argument is matched except the CmdArgs, so the test fixes the target role and the
    // command name but not the options sent with it.
    verify(om, navState == RoleState.RUNNING ? times(1) : never()).executeRoleCommand(eq(em), eq(role), eq("Stop"), any(CmdArgs.class));
  }
}
