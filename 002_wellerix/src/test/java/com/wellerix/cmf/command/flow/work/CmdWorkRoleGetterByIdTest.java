/*
 * Checks that a role getter built with a fixed ID gets its role from the context's entity manager.
 * It stubs findRole for that ID and expects the same mock back.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class CmdWorkRoleGetterByIdTest {

  @Test
  public void testRoleGetter() {
    // Test the by ID role getter
    CmdWorkRoleGetterById getter =
      new CmdWorkRoleGetterById(4L);

    CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
    CmfEntityManager em = ctx.getCmfEM();
    DbRole role = Mockito.mock(DbRole.class);
    // The stub answers only for 4L, so the getter must look up exactly the ID it was built with.
    Mockito.when(em.findRole(4L)).thenReturn(role);

    // SUT
    Assert.assertEquals(role, getter.getRoleFromCtx(ctx));
  }
}
