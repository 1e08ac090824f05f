/*
 * Checks that CurrentDiskUsageModel.populateBarData turns twelve generated row models into bar
 * data whose JSON text exactly matches a stored resource file. Both tests use one DbService with
 * an id set, no watched directories and a matching grouping. One test groups by user with
 * DiskGraphValue.BYTES and false; the other groups by directory with RAW_BYTES and true. Each case
 * has its own expected resource file.
 */
package com.wellerix.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.charts.include.BarData;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests various methods of the {@link CurrentDiskUsageModel}
 */
public class CurrentDiskUsageModelTest extends BaseTest {
  @Test
  public void testPopulateBarDataForUser() throws IOException {
    List<CurrentDiskUsageRowModel> reportData = Lists.newArrayList();
    // Test data.
    DbCluster cluster = new DbCluster("default", 4L);
    DbService hdfs1 = new DbService(cluster, "hdfs1", "HDFS");
    hdfs1.setId(1L);
    List<FileSearchResult> watchedDirectories = Collections.emptyList();
    // Row i carries the numbers i*3, i*2 and i, so user0 is all zeros and user11 gets 33, 22 and
    // 11; changing these formulas means the stored CurrentDiskUsageModelTest1.txt must be
    // regenerated.
    for (int i = 0; i < 12; i++) {
      reportData.add(new CurrentDiskUsageRowModel(hdfs1, "dontcare",
          ReportGroupBy.USER, "user" + i, i * 3, i * 2, i, true));
    }
    CurrentDiskUsageModel m = new CurrentDiskUsageModel(hdfs1, "dontcare",
        watchedDirectories, ReportGroupBy.USER);
    List<BarData> result = m.populateBarData(reportData, DiskGraphValue.BYTES, false);
    // Generate a json representation of the result and compare that to a file
    // which is known to be "good".
    String actual = JsonUtil.valueAsString(result, true);
    // The resource is trimmed so that a trailing newline in the file does not break the
    // comparison. Otherwise the generated JSON must match character for character, including field
    // order and layout.
    String expected = TestUtils.getStringFromResource(
        "/com/wellerix/reports/CurrentDiskUsageModelTest1.txt").trim();
    Assert.assertEquals(expected, actual);
  }

  @Test
  public void testPopulateBarDataForDirectories() throws IOException {
    // Test data.
    DbCluster cluster = new DbCluster("cluster2", 4L);
    DbService hdfs1 = new DbService(cluster, "hdfs2", "HDFS");
    hdfs1.setId(1L);
    List<CurrentDiskUsageRowModel> reportData = Lists.newArrayList();
    for (int i = 0; i < 12; i++) {
      reportData.add(new CurrentDiskUsageRowModel(hdfs1, "foo",
          ReportGroupBy.DIRECTORY, "dir" + i, i * 3, i * 2, i, true));
    }
    List<FileSearchResult> watchedDirectories = Collections.emptyList();
    CurrentDiskUsageModel m = new CurrentDiskUsageModel(hdfs1, "foo",
        watchedDirectories, ReportGroupBy.DIRECTORY);
    // Unlike the user test, this call uses RAW_BYTES and passes true, so its expected output lives
    // in a separate resource file.
    List<BarData> result = m.populateBarData(reportData, DiskGraphValue.RAW_BYTES, true);
    // Generate a json representation of the result and compare that to a file
    // which is known to be "good".
    String actual = JsonUtil.valueAsString(result, true);
    String expected = TestUtils.getStringFromResource(
        "/com/wellerix/reports/CurrentDiskUsageModelTest2.txt").trim();
    Assert.assertEquals(expected, actual);
  }
}
