/*
 * Checks that role deletion work calls the operations manager's deleteRole with the context's
 * entity manager and the role's ID, and reports SUCCESS.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.OperationsManager;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class DeleteRoleCmdWorkTest {

  @Test
  public void test() {
    DbRole role = Mockito.mock(DbRole.class);
    // Only getId is stubbed. The verification below expects this ID, 1, to reach deleteRole.
    Mockito.when(role.getId()).thenReturn(1L);

    CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();

    CmfEntityManager em = ctx.getCmfEM();
    // This operations manager comes from the mocked context's service data provider, and the
    // verification runs against it.
    OperationsManager om =
        ctx.getServiceDataProvider().getOperationsManager();

    // SUT
    DeleteRoleCmdWork work = DeleteRoleCmdWork.of(role);
    WorkOutput output = work.doWork(ctx);

    // test and verify
    Mockito.verify(om).deleteRole(em, 1L);
    Assert.assertEquals(WorkOutputType.SUCCESS, output.getType());
  }

}
