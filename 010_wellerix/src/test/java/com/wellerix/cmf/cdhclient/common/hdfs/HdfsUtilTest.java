/*
 * Checks that rewriting a Hadoop configuration from HDFS to WebHDFS addresses changes the default
 * filesystem, a single viewfs mount-table link, and each entry of a comma-separated link. The
 * per-path lookup is stubbed with a fixed map, so only the walk over the configuration is
 * exercised. The configuration is parsed from an inline XML string and changed in place by the
 * transform.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class HdfsUtilTest {
  /**
   * Three cases: a bare host URI, a link to one URI with a path, and a link whose value holds two
   * URIs separated by a comma.
   */
  private static final String testConfig = 
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
      "<configuration>\n" +
      "  <property>\n" +
      "    <name>fs.defaultFS</name>\n" +
      "    <value>hdfs://hostA:1</value>\n" +
      "  </property>\n" +
      "  <property>\n" +
      "    <name>fs.viewfs.mounttable.cluster1.link./path1</name>\n" +
      "    <value>hdfs://hostB:1/foo</value>\n" +
      "  </property>\n" +
      "  <property>\n" +
      "    <name>fs.viewfs.mounttable.cluster1.link./path2</name>\n" +
      "    <value>hdfs://hostC:1/goo,hdfs://hostD:1/moo</value>\n" +
      "  </property>\n" +
      "</configuration>";  
  
  @Test
  public void testWebHdfsTransforms() throws IOException {
    HadoopConfiguration config = new HadoopConfiguration(testConfig);

    final Map<String, String> hdfsPathToWebHdfsPath = ImmutableMap.<String, String>builder()
        .put("hdfs://hostA:1", "webhdfs://hostWebA:2")
        .put("hdfs://hostB:1/foo", "webhdfs://hostWebB:2/foo")
        .put("hdfs://hostC:1/goo", "webhdfs://hostWebC:2/goo")
        .put("hdfs://hostD:1/moo", "webhdfs://hostWebD:2/moo")
        .build();
    HdfsUtil util = new HdfsUtil() {
      protected String getWebHdfsPathForPath(String hdfsPath, boolean retainHANameservice) throws IOException {
        String webHdfsPath = hdfsPathToWebHdfsPath.get(hdfsPath);
        Assert.assertNotNull("No WebHdfs path found for " + hdfsPath, webHdfsPath);
        return webHdfsPath;
        
      }
    };
    
    // false is handed through as retainHANameservice; the stub ignores it.
    util.transformHdfsConfigToWebHdfs(config, false);
    
    Assert.assertEquals("webhdfs://hostWebA:2", config.getString("fs.defaultFS"));
    Assert.assertEquals("webhdfs://hostWebB:2/foo", config.getString("fs.viewfs.mounttable.cluster1.link./path1"));
    // List equality also checks order, so each comma-separated entry must be translated separately
    // and kept in its original position.
    Assert.assertEquals(Lists.newArrayList("webhdfs://hostWebC:2/goo", "webhdfs://hostWebD:2/moo"), 
        config.getList("fs.viewfs.mounttable.cluster1.link./path2"));
  }
}
