/*
 * Tests the static JournalNodeSyncWaitCmdWork.getArguments using only Mockito mocks, with no
 * database. A NameNode on host "foo" with web UI port 1234 in a service reporting 5 JournalNodes
 * must produce the command name, a NameNode JMX URL and the count as a string. The scheme switches
 * between http and https with the stubbed SSL flag.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class JournalNodeSyncWaitCmdWorkTest {

  @Test
  public void testBeforeProcessCreation() {
    DbHost h = Mockito.mock(DbHost.class);
    Mockito.when(h.getName()).thenReturn("foo");

    DbService hdfs = Mockito.mock(DbService.class);
    // The stubbed JournalNode count, 5, is expected as the last argument in string form, "5".
    Mockito.when(hdfs.getRoleInstanceCountOfRoleType(
        HdfsServiceHandler.RoleNames.JOURNALNODE.name())).
        thenReturn(5);

    DbRole nn = Mockito.mock(DbRole.class);
    Mockito.when(nn.getService()).thenReturn(hdfs);
    Mockito.when(nn.getHost()).thenReturn(h);

    // The role handler is a mock, so only the port and SSL flag stubbed below feed the URL.
    NameNodeRoleHandler nnRH = Mockito.mock(NameNodeRoleHandler.class);
    Mockito.when(nnRH.getWebUIPort(nn)).thenReturn(1234);

    Mockito.when(nnRH.isWebUISSLEnabled(nn)).thenReturn(false);
    List<String> args =
        JournalNodeSyncWaitCmdWork.getArguments(nn, nnRH);
    Assert.assertEquals(
        ImmutableList.of("jnSyncWait",
            "http://foo:1234/jmx?qry=Hadoop:service=NameNode,name=*", "5"),
        args);

    // Restubbing just the SSL flag changes only the scheme to https; the host, port, JMX query and
    // count are expected to stay the same.
    Mockito.when(nnRH.isWebUISSLEnabled(nn)).thenReturn(true);
    args = JournalNodeSyncWaitCmdWork.getArguments(nn, nnRH);
    Assert.assertEquals(
        ImmutableList.of("jnSyncWait",
            "https://foo:1234/jmx?qry=Hadoop:service=NameNode,name=*", "5"),
        args);
  }
}
