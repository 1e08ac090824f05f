/*
 * Runs the shared enable-HA command tests in quorum-journal mode, with JournalNodes on the active
 * and standby NameNode hosts plus host "baz". It also tests how getRcgJnEditsDir chooses one edits
 * directory from a set of per-JournalNode arguments.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.JournalNodeArguments;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class EnableHAWithQJCommandTest extends AbstractEnableHACommandTest {

  @Override
  boolean isEnableQJ() {
    return true;
  }

  @Override
  Set<String> getJnHostIds() {
    // Three JournalNode hosts: the two NameNode hosts and "baz".
    return ImmutableSet.of(annHostId, sbnHostId, "baz");
  }

  @Override
  int getStepDescLength() {
    // The step count given to the base checks is two fewer than EnableStepDesc declares.
    return EnableHACommand.EnableStepDesc.values().length - 2;
  }

  /**
   * Creates a JournalNodeArguments object with the journal edits directory set.
   * @param editDir Edit directory
   * @return jnArgs
   */
  private JournalNodeArguments getJnArgs(String editDir) {
    JournalNodeArguments jnArgs = new JournalNodeArguments();
    // An unrelated key sits beside the edits-dir entry, keyed by that parameter's template name.
    jnArgs.setJnConfigs(ImmutableMap.of("randomKey", "randomValue",
        HdfsParams.DFS_JOURNALNODE_EDITS_DIR.getTemplateName(), editDir));
    return jnArgs;
  }

  @Test
  public void testGetRcgJnEditsDir() {
    // All the same
    Set<JournalNodeArguments> s = Sets.newHashSet(new JournalNodeArguments[] {
        getJnArgs("/dfs/jn/1"), getJnArgs("/dfs/jn/1"), getJnArgs("/dfs/jn/1")});
    // When every JournalNode names the same directory, that directory is returned as is.
    Assert.assertEquals("/dfs/jn/1", EnableHACommand.getRcgJnEditsDir(s));

    // Auto generate for all different
    s = Sets.newHashSet(new JournalNodeArguments[] {
        getJnArgs("/dfs/jn/1"), getJnArgs("/dfs/jn/2"), getJnArgs("/dfs/jn/3")});
    // When the directories differ, only the shared "/dfs/jn/" prefix is asserted, not the exact
    // generated value.
    Assert.assertTrue(EnableHACommand.getRcgJnEditsDir(s).startsWith("/dfs/jn/"));
  }

}
