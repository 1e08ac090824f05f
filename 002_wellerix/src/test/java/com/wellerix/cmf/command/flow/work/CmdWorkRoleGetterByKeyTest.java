/*
 * Checks that a role getter built with a bag key reads the role ID as a string from the context
 * bag, converts it to a long and looks the role up through the entity manager.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class CmdWorkRoleGetterByKeyTest {

  @Test
  public void testRoleGetter() {
    // Test the by key role getter
    CmdWorkRoleGetterByKey getter =
      new CmdWorkRoleGetterByKey("__KEY__");

    CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
    Mockito.when(ctx.getFromBag("__KEY__")).thenReturn("4");

    CmfEntityManager em = ctx.getCmfEM();
    DbRole role = Mockito.mock(DbRole.class);
    // The bag holds the string "4" but the stub matches 4L, so the test passes only if the bag
    // value is parsed to a long.
    Mockito.when(em.findRole(4L)).thenReturn(role);

    // SUT
    Assert.assertEquals(role, getter.getRoleFromCtx(ctx));
  }
}
