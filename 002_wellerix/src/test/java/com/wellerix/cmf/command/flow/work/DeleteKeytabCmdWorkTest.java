/*
 * Checks that keytab deletion work clears the merged keytab on the role and reports SUCCESS. The
 * role is reached through the entity manager by its ID.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class DeleteKeytabCmdWorkTest {

  @Test
  public void test() {
    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getId()).thenReturn(1L);

    CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();

    CmfEntityManager em = ctx.getCmfEM();
    // The work is built from the role. This stub returns the same mock when the role is looked up
    // by ID 1, so the call to setMergedKeytab can be verified on it.
    Mockito.when(em.findRole(1L)).thenReturn(role);

    // SUT
    DeleteKeytabCmdWork work = DeleteKeytabCmdWork.of(role);

    WorkOutput output = work.doWork(ctx);

    // test and verify
    Mockito.verify(role).setMergedKeytab(null);
    Assert.assertEquals(WorkOutputType.SUCCESS, output.getType());
  }

}
