/*
 * Parses saved JMX JSON replies into FsNamesystemMetricsWrapper and checks each exposed metric
 * against the values in the resource file. A second case uses a reply with extra attributes and
 * expects the wrapper to be built anyway, with known fields such as the HA state still set. Each
 * test loads its file from the classpath and reads it fully into a string before calling create.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.junit.Assert;
import org.junit.Test;

public class TestFsNamesystemMetricsWrapper {
  @Test
  public void testFsNamesystemMetricsWrapper() throws FileNotFoundException, IOException {
    
        URL url = getClass().getResource("/fsNameSystemMetrics.json");
        File jmxHttpReply = new File(url.getFile());
        // InputStreamReader without a charset decodes with the platform default.
        String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));

        FsNamesystemMetricsWrapper metrics = FsNamesystemMetricsWrapper.create(jsonContent);
        
        // Identity comparison is valid because HAState constants are enum singletons.
        Assert.assertTrue(metrics.getHAState() == FsNamesystemMetricsWrapper.HAState.ACTIVE);
        Assert.assertTrue(metrics.getTransactionsSinceLastCheckpoint() == 3);
        // Only presence is checked here, not a specific value.
        Assert.assertNotNull(metrics.getTimeSinceLastCheckpoint());
        Assert.assertTrue(metrics.getTotalBlocks() == 4);
        Assert.assertTrue(metrics.getMissingBlocks() == 2);
        Assert.assertTrue(metrics.getCorruptBlocks() == 3);
        Assert.assertTrue(metrics.getUnderReplicatedBlocks() == 1);
        Assert.assertTrue(metrics.getPendingDeletionBlocks() == 15);
        Assert.assertTrue(metrics.getExcessBlocks() == 19);
        Assert.assertTrue(metrics.getExpiredHeartbeats() == 12);
        Assert.assertTrue(metrics.getTotalLoad() == 4);
        Assert.assertTrue(metrics.getPendingReplicationBlocks() == 5);
        Assert.assertTrue(metrics.getScheduledReplicationBlocks() == 34);
        // The expected value is computed in int arithmetic: 2*1024*1024 = 2097152.
        Assert.assertTrue(metrics.getBlockCapacity() == 2*1024*1024);
        Assert.assertTrue(metrics.getTotalFiles() == 1);
  }
  
  /**
   * Test that wrapper ignores unknown attributes
   */
  @Test
  public void testFsNamesystemMetricsWrapperIgnoresUnknown() throws FileNotFoundException, IOException {
        URL url = getClass().getResource("/fsNameSystemMetricsWithUnknown.json");
        File jmxHttpReply = new File(url.getFile());
        String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));

        // Passes only if create does not reject attributes the wrapper has no field for.
        FsNamesystemMetricsWrapper metrics = FsNamesystemMetricsWrapper.create(jsonContent);
        
        Assert.assertNotNull(metrics);
        Assert.assertTrue(metrics.getHAState() == FsNamesystemMetricsWrapper.HAState.ACTIVE);
  }
}
