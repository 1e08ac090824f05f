package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for the JdbcDriverArchiver.
 */
public class JdbcDriverArchiverTest {

  /**
   * This class overrides {@link JdbcDriverArchiver} methods so that a JDBC driver can be archived without a connection to
   * an actual database.
   *
   */
  private static class JdbcDriverArchiverForTesting extends JdbcDriverArchiver {

    /**
     * Uses the entity manager factory from sdp so callers only need to pass sdp.
     */
    public JdbcDriverArchiverForTesting(File archiveDir, ServiceDataProvider sdp) {
      super(archiveDir, sdp, sdp.getEntityManagerFactory());
    }

    /**
     * Fixed version string so no database connection is needed to archive the driver version.
     */
    @Override
    protected String getJdbcDriverVersion(DbConnectionContext dbContext) {
      return "Driver Version";
    }
  }

  @Test
  public void testJdbcDriverArchiver() {
    // Starts null so the finally block can run even if setup fails before the temp directory
    // exists.
    File archiveDir = null;
    try {
      DbConnectionContext dbContext = Mockito.mock(DbConnectionContext.class);
      ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
      archiveDir = Files.createTempDir();
      JdbcDriverArchiverForTesting archiver = new JdbcDriverArchiverForTesting(archiveDir, sdp);
      String pathToFile = "mysql_jdbc_driver_version.txt";
      // The file name is resolved relative to archiveDir, which the assertion relies on.
      archiver.addJdbcDriverVersionToArchive(dbContext, pathToFile);

      File jdbcDriverFile = new File(archiveDir, pathToFile);
      // test that the JDBC driver was archived.
      Assert.assertTrue(jdbcDriverFile.exists());
    } finally {
      // Removes the temp directory on both success and failure.
      TestUtils.deleteDirectory(archiveDir);
    }
  }
}
