/*
 * Checks the entry name that ProcessStdoutStderrArchiver.makeFilename builds for a process: under
 * process-stdout-stderr, the host name, process name and process id joined by hyphens. For host
 * hostname, process processname and id 13, the expected name is
 * process-stdout-stderr/hostname-processname-13.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.server.cmf.BaseTest;

import org.junit.Test;

public class ProcessStdoutStderrArchiverTest extends BaseTest {

  @Test
  public void testNaming() throws Exception {
    DbProcess process = mock(DbProcess.class);
    DbHost host = mock(DbHost.class);

    when(process.getHost()).thenReturn(host);
    when(process.getName()).thenReturn("processname");
    when(process.getId()).thenReturn(13L);

    when(host.getName()).thenReturn("hostname");

    assertEquals("process-stdout-stderr/hostname-processname-13", ProcessStdoutStderrArchiver.makeFilename(process));

  }
}
