package com.wellerix.cmf.cdh3client.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.cdhclient.common.hdfs.DFSClient;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Writes a file to an in-process HDFS of the oldest generation through the common DFSClient
 * interface and reads its status back. The client gets the name node the way a cluster of this
 * generation names it in core-site.xml.
 */
public class DFSClientImplTest {
  private MiniDFSCluster cluster;

  @Before
  public void startCluster() throws Exception {
    System.setProperty("test.build.data", new File("target/minidfs").getAbsolutePath());
    cluster = new MiniDFSCluster(new Configuration(), 1, true, null);
    cluster.waitActive();
  }

  @After
  public void stopCluster() {
    cluster.shutdown();
  }

  @Test
  public void testCreateAndStat() throws Exception {
    DFSClient client = new DFSClientImpl(ImmutableMap.of(
        "fs.default.name", cluster.getFileSystem().getUri().toString()));
    try {
      assertNull(client.getFileInfo("/cm/test.txt"));
      OutputStream out = client.create("/cm/test.txt", true);
      out.write(new byte[] {1, 2, 3});
      out.close();
      FileStatus status = client.getFileInfo("/cm/test.txt");
      assertEquals(3, status.getLen());
      assertFalse(status.isDir());
      assertTrue(client.exists("/cm"));
    } finally {
      client.close();
    }
  }
}
