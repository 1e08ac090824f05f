/*
 * Checks NameNodeRPCWaitCmdWork argument building with Mockito mocks for the host, the role and
 * the NameNode role handler. It also runs the class's I18n keys through the shared key test
 * helper.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Test;

public class NamenodeRPCWaitCmdWorkTest {
  @Test
  public void testBeforeProcessCreation() {
    DbHost h = mock(DbHost.class);
    when(h.getName()).thenReturn("foo");
    DbRole nn = mock(DbRole.class);
    when(nn.getHost()).thenReturn(h);
    NameNodeRoleHandler nnRH = mock(NameNodeRoleHandler.class);
    when(nnRH.getNameNodeAddress(nn)).thenReturn("hdfs://foo:1234");
    // With web UI SSL stubbed off, the arguments are expected to be exactly "nnRpcWait" followed
    // by the stubbed address.
    when(nnRH.isWebUISSLEnabled(nn)).thenReturn(false);

    List<String> args = NameNodeRPCWaitCmdWork.getArguments(nn, nnRH);
    assertEquals(ImmutableList.of("nnRpcWait", "hdfs://foo:1234"), args);
  }

  @Test
  public void testI18nKeys() {
    I18nKeyTestHelper.test(NameNodeRPCWaitCmdWork.I18nKeys.values());
  }
}
