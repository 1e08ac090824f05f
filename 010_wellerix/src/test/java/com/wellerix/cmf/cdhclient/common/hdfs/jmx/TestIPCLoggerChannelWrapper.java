/*
 * Parses saved JMX JSON replies into IPCLoggerChannelWrapper and checks its sync flag, queue and
 * lag figures, host, IP address and port. A second case adds unknown attributes and expects create
 * to succeed and the sync flag to still be read.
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

public class TestIPCLoggerChannelWrapper {
  @Test
  public void testIPCLoggerChannelWrapper() throws FileNotFoundException, IOException {
        URL url = getClass().getResource("/ipcLoggerChannel.json");
        File jmxHttpReply = new File(url.getFile());
        String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));
        // create receives the whole file content as a single string.
        IPCLoggerChannelWrapper channel = IPCLoggerChannelWrapper.create(jsonContent);
        Assert.assertFalse(channel.isOutOfSync());
        Assert.assertEquals("node-5.internal.example", channel.getHostname());
        // A zero edit queue and zero transaction lag match the not-out-of-sync flag asserted
        // above, while the time lag is 10 ms.
        Assert.assertEquals(new Long(0), channel.getQueuedEditsSize());
        Assert.assertEquals(new Long(10), channel.getLagTimeMillis());
        Assert.assertEquals(new Long(0), channel.getCurrentLagTxns());
        Assert.assertEquals("172.29.115.238", channel.getIpAddress());
        // The expected port is boxed as Integer to match the getter's wrapper type under
        // assertEquals.
        Assert.assertEquals(new Integer(8485), channel.getPort());
  }

  @Test
  public void testIPCLoggerChannelWrapperWithUnknown() throws FileNotFoundException, IOException {
        URL url = getClass().getResource("/ipcLoggerChannelWithUnknown.json");
        File jmxHttpReply = new File(url.getFile());
        String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));
        IPCLoggerChannelWrapper channel = IPCLoggerChannelWrapper.create(jsonContent);
        Assert.assertNotNull(channel);
        Assert.assertFalse(channel.isOutOfSync());
  }
}
