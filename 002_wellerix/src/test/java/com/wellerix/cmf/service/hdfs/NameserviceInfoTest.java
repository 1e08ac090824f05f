/*
 * Tests when NameserviceInfo.usesQuorumJournal reports true, using a mocked active NameNode inside
 * a mocked HDFS service that has one JournalNode. The stubbed getConfigsMap returns the same
 * mutable HashMap every time. Entries added between assertions change the next answer, so the
 * steps must run in order.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Test;

public class NameserviceInfoTest {

  @Test
  public void testUsesQuorumJournal() {
    NameserviceInfo nsInfo = new NameserviceInfo();
    nsInfo.setName("foo");
    nsInfo.setMountPoints(ImmutableList.of("/fooMts"));

    // Set up HDFS with a journal node.
    DbRole nn = mock(DbRole.class);
    nsInfo.setAnn(nn);
    DbService hdfs = mock(DbService.class);
    // The service version is stubbed with Release.NULL.
    when(hdfs.getServiceVersion()).thenReturn(Release.NULL);
    DbRole jn = mock(DbRole.class);
    // The JournalNode is looked up by the role type name, so the stub must use that same string.
    when(hdfs.getRolesWithType(HdfsServiceHandler.RoleNames.JOURNALNODE.name()))
        .thenReturn(ImmutableSet.of(jn));

    when(nn.getService()).thenReturn(hdfs);
    Map<String, String> nnConfigs = Maps.newHashMap();
    when(nn.getConfigsMap()).thenReturn(nnConfigs);
    // With a JournalNode and no config entries, the expected answer is true.
    assertTrue(nsInfo.usesQuorumJournal());

    // HDFS config: edits dir.
    nnConfigs.put(HdfsParams.DFS_NAMENODE_EDITS_DIR.getTemplateName(), "/xyz");
    // Setting a local edits dir on a non-HA NameNode makes the answer false.
    assertFalse(nsInfo.usesQuorumJournal());

    // HA enabled.
    nsInfo.setIsHAEnabled(true);
    // Once HA is on, the edits dir entry is still set, yet the answer goes back to true.
    assertTrue(nsInfo.usesQuorumJournal());

    // HA with a shared edits dir.
    nnConfigs.put(HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getTemplateName(), "/xyz");
    // A shared edits dir under HA makes the answer false.
    assertFalse(nsInfo.usesQuorumJournal());
  }

  @Test
  public void testUsesQuorumJournalSecondaryOnly() {
    // A nameservice with only a SecondaryNameNode is valid, but has no NameNode to read.
    NameserviceInfo nsInfo = new NameserviceInfo();
    nsInfo.setName("foo");
    nsInfo.setMountPoints(ImmutableList.of("/fooMts"));
    // No active NameNode is set here, so there is no NameNode config to read, and the answer is
    // expected to be false.
    nsInfo.setSnn(mock(DbRole.class));
    assertFalse(nsInfo.usesQuorumJournal());
  }
}
