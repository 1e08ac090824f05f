/*
 * Reads saved JMX JSON replies from the test classpath, parses them with
 * FsNamesystemMXBeanWrapper.create and checks the storage figures read back. The second case uses
 * a reply with extra attributes and expects parsing to succeed and still fill the known fields.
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

public class TestFsNamesystemMXBeanWrapper {
  @Test
  public void testFsNamesystemMXBeanWrapper() throws FileNotFoundException, IOException {
        // The leading slash resolves from the classpath root; if the resource is absent, url is
        // null and url.getFile() throws NullPointerException.
        URL url = getClass().getResource("/fsNameSystemStateMXBean.json");
        File jmxHttpReply = new File(url.getFile());
        String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));

        FsNamesystemMXBeanWrapper namesystem = FsNamesystemMXBeanWrapper.create(jsonContent);
        // The three figures are consistent: 98304 used plus 33339883520 remaining gives the
        // 33339981824 capacity.
        Assert.assertTrue(namesystem.getUsed() == 98304);
        Assert.assertTrue(namesystem.getCapacity() == 33339981824L);
        Assert.assertTrue(namesystem.getRemaining() == 33339883520L);
  }
  
  @Test
  public void testFsNamesystemMXBeanWrapperWithUnknown() throws FileNotFoundException, IOException {
        URL url = getClass().getResource("/fsNameSystemStateMXBeanWithUnknown.json");
        File jmxHttpReply = new File(url.getFile());
        String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));

        FsNamesystemMXBeanWrapper namesystem = FsNamesystemMXBeanWrapper.create(jsonContent);
        Assert.assertNotNull(namesystem);
        Assert.assertTrue(namesystem.getUsed() == 98304);
  }
}
