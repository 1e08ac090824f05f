/*
 * Tests role creation work with and without a role name, with and without a bag key for the new
 * role's ID, and with an optional config group name. The mocks give a service with ID 1 named
 * "fooService", a host "h" named "hName", and an operations manager whose two create methods both
 * return a role with ID 101. The test verifies which create method ran, that the ID was stored in
 * the bag when a key was given, and that the result is SUCCESS.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.OperationsManager;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class CreateRoleCmdWorkTest {

  @Test
  public void testWithoutRoleNameKeyNoRoleName() {
    runTest(false, null, null);
  }

  @Test
  public void testWithRoleNameKeyNoRoleName() {
    runTest(true, null, null);
    runTest(true, null, "fooGroup");
  }

  @Test
  public void testWithoutRoleNameKeyWithRoleName() {
    runTest(false, "fooName", null);
  }

  @Test
  public void testWithRoleNameKeyWithRoleName() {
    runTest(true, "fooName", null);
    runTest(true, "fooName", "fooGroup");
  }

  private void runTest(boolean withRoleNameKey, String roleName, String roleConfigGroupName) {
    DbService svc = Mockito.mock(DbService.class);
    Mockito.when(svc.getId()).thenReturn(1L);
    Mockito.when(svc.getName()).thenReturn("fooService");


    CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
    CmfEntityManager em = ctx.getCmfEM();
    // These stubs let lookups by service ID 1 and host ID "h" return the same mocks the work is
    // built from.
    Mockito.when(em.findService(1L)).thenReturn(svc);

    DbHost h = Mockito.mock(DbHost.class);
    Mockito.when(h.getHostId()).thenReturn("h");
    Mockito.when(h.getName()).thenReturn("hName");
    Mockito.when(em.findHostByHostId("h")).thenReturn(h);

    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getId()).thenReturn(101L);

    OperationsManager om = ctx.getServiceDataProvider().getOperationsManager();
    // Both create paths return the role mock, so only the verification below tells them apart. A
    // null group name here matches a null argument exactly.
    Mockito.when(om.createRole(em,
        "fooService",
        "h",
        "fooType",
        roleConfigGroupName,
        false
    )).thenReturn(role);

    Mockito.when(om.createNamedRole(em,
        roleName,
        "fooService",
        "h",
        "hName",
        "fooType",
        roleConfigGroupName,
        false
    )).thenReturn(role);

    // SUT
    CreateRoleCmdWork work = withRoleNameKey ?
        CreateRoleCmdWork.of(svc,
            h,
            "fooType",
            roleName,
            "fooNameKey",
            roleConfigGroupName) :
        CreateRoleCmdWork.of(svc,
            h,
            "fooType",
            roleName);

    // The shorter factory used when there is no name key takes no group name; in every such case
    // roleConfigGroupName is null, so the stubs still match.
    WorkOutput output = work.doWork(ctx);

    // A non-null role name must route through createNamedRole, which also takes the host name; a
    // null name must use createRole.
    if (roleName != null) {
      Mockito.verify(om).
          createNamedRole(em,
              roleName,
              "fooService",
              "h",
              "hName",
              "fooType",
              roleConfigGroupName,
              false);
    } else {
      Mockito.verify(om).
          createRole(em,
              "fooService",
              "h",
              "fooType",
              roleConfigGroupName,
              false);
    }
    if (withRoleNameKey) {
      // Long.toString(101) gives "101", the ID of the role mock, stored as a string under the key.
      Mockito.verify(ctx).putIntoBag("fooNameKey", Long.toString(101));
    }
    Assert.assertEquals(WorkOutputType.SUCCESS, output.getType());
  }
}
