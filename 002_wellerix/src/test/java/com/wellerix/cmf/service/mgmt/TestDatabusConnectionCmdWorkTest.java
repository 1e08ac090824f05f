/*
 * Tests beforeProcessCreation of the databus connection command work. The test decides whether the
 * operations manager's addUser is called from the role's has-ever-started flag. setup routes the
 * work's dependencies through the mocked context: the context supplies the entity manager and data
 * provider, and the data provider supplies the handler registry, process helper and operations
 * manager. The registry returns a daemon role handler for the mocked role.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ProcessHelper;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.OperationsManager;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TestDatabusConnectionCmdWorkTest {

  /**
   * JUnit 4 creates a new test-class instance for each test method, so each test gets its own work
   * built with of(1L).
   */
  private TestDatabusConnectionCmdWork work = TestDatabusConnectionCmdWork
      .of(1L);
  private CmdWorkCtx ctx;
  private DbProcess proc;
  private DbRole role;
  private OperationsManager om;

  @Before
  public void setup() {
    proc = Mockito.mock(DbProcess.class);
    role = Mockito.mock(DbRole.class);
    // The role name is stubbed, but addUser is verified with anyString, so the exact strings
    // passed are not checked.
    Mockito.when(role.getName()).thenReturn("tp-1");

    // Internal user role reported by the role handler
    DaemonRoleHandler rh = Mockito.mock(DaemonRoleHandler.class);
    Mockito.when(rh.getInternalUserRole(role)).thenReturn(UserRole.ROLE_ADMIN);
    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    Mockito.when(shr.getRoleHandler(role)).thenReturn(rh);
    ProcessHelper ph = Mockito.mock(ProcessHelper.class);
    om = Mockito.mock(OperationsManager.class);
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    Mockito.when(sdp.getProcessHelper()).thenReturn(ph);
    Mockito.when(sdp.getOperationsManager()).thenReturn(om);

    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    ctx = Mockito.mock(CmdWorkCtx.class);
    Mockito.when(ctx.getCmfEM()).thenReturn(em);
    Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
  }

  @Test
  public void testRoleNotEverStarted() {
    Mockito.when(role.getHasEverStarted()).thenReturn(false);

    // For a role that has never started, addUser must be called at least once with any entity
    // manager and any strings.
    work.beforeProcessCreation(ctx, proc, role);

    // Should add the user
    Mockito.verify(om).addUser(Mockito.any(CmfEntityManager.class), Mockito.anyString(), Mockito.anyString());
  }

  @Test
  public void testRoleHasStarted() {
    Mockito.when(role.getHasEverStarted()).thenReturn(true);

    // verifyNoMoreInteractions covers every method of om, not just addUser. Any call to the
    // operations manager for an already-started role fails this test.
    work.beforeProcessCreation(ctx, proc, role);

    // Should not add the user
    Mockito.verifyNoMoreInteractions(om);
  }
}
