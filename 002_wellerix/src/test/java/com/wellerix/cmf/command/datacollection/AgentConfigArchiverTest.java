/*
 * Checks that AgentConfigArchiver writes an agent's config into a per-host directory under the
 * archive directory. A subclass overrides the input-stream hook to return a fixed string, so no
 * real agent is contacted and the output can be compared exactly.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class AgentConfigArchiverTest {

  /**
   * Replaces only the config source; everything else is inherited from AgentConfigArchiver.
   */
  private static class AgentConfigArchiverForTesting extends AgentConfigArchiver {
    public AgentConfigArchiverForTesting(File archiveDir, ServiceDataProvider sdp, DbHost host) {
      super(archiveDir, sdp, host);
    }

    @Override
    protected InputStream getInputStreamForAgentConfig() {
      String configString = "config contents";
      return new ByteArrayInputStream(configString.getBytes());
    }
  }

  @Test
  public void testAgentConfigArchiver() throws Exception {
    File archiveDir = null;
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    InputStream is = null;
    try {
      archiveDir = Files.createTempDir();

      DbHost host = mock(DbHost.class);
      String hostName = "somehost.example";
      String hostAddress = "203.0.113.1";
      String configString = "config contents";

      when(host.getName()).thenReturn(hostName);
      when(host.getAddress()).thenReturn(hostAddress);

      AgentConfigArchiverForTesting archiver =
          new AgentConfigArchiverForTesting(archiveDir, sdp, host);

      archiver.archive();
      String hostDir = hostName + "-" + hostAddress;
      String pathToFile = "scm-agent-configs/" + hostDir + "/" + "config.ini";
      File agentLog = new File(archiveDir, pathToFile);

      assertTrue(agentLog.exists());

      is = new FileInputStream(agentLog);
      // trim allows for trailing whitespace, such as a newline, in the written file.
      assertEquals(configString, IOUtils.toString(is).trim());
    } finally {
      // Runs even when an assertion fails; closeQuietly also accepts the null stream left when the
      // file was never opened.
      TestUtils.deleteDirectory(archiveDir);
      IOUtils.closeQuietly(is);
    }
  }
}
