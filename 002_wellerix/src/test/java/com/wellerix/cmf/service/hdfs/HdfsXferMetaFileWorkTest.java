/*
 * Unit tests for HdfsXferMetaFileWork built on a mocked service and fresh DistCp arguments. They
 * check that a summary entry rewrites the source paths, that the generated process name has the
 * expected prefix, and that each I18nKeys constant of HdfsFileCopyCmdWork passes the shared i18n
 * helper.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HdfsXferMetaFileWorkTest extends MockBaseTest {

  @Test
  public void testUpdateSourcePath() {
    DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs();
    HdfsXferMetaFileWork work = new HdfsXferMetaFileWork(
        Mockito.mock(DbService.class), args);

    Map<String, String> summary = Maps.newHashMap();
    summary.put("fileListingDir", "/abc");
    // Expected to mutate the args object passed to the constructor, so that the "fileListingDir"
    // value becomes the only source path.
    work.updateSourcePath(summary);
    Assert.assertEquals("Source Path is not updated", ImmutableList.of("/abc"), args.sourcePaths);
  }

  @Test
  public void testProcessName() {
    HdfsXferMetaFileWork work = new HdfsXferMetaFileWork(
        Mockito.mock(DbService.class), new DistCpCommand.DistCpCommandArgs());
    Assert.assertTrue(work.makeProcessName().startsWith("hdfs-bdr-copyfile-"));
  }

  @Test
  public void testI18nKeys() {
    // Iterates over values(), so any key added to the enum is checked as well, without changing
    // this test.
    for (HdfsFileCopyCmdWork.I18nKeys k :
         HdfsFileCopyCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
