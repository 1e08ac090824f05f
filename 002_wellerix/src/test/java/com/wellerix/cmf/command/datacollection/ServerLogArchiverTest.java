/*
 * Exercises ServerLogArchiver against log4j appenders that write into a temporary log directory,
 * then checks how many files and bytes land in the scm-server-logs subfolder of a temporary
 * archive directory. Each test writes fixed 20-byte events through rolling, plain file or console
 * appenders, and sometimes adds a separate .out file of known size. It then calls verifyArchive
 * with the byte cap, the expected file count and the expected byte total. verifyArchive deletes
 * the subfolder after checking, so several calls in one test each start from an empty archive. A
 * class-wide mock replaces the ScmDAOFactory singleton, and tearDown puts the saved one back.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.ClusterManagerDao;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLogArchiverTest {
  /**
   * Sentinel that tells tearDown whether setup ever saved the real factory, since the saved
   * reference itself could be null.
   */
  private static final Object NOT_SET = new Object();
  private static final Logger LOG = LoggerFactory.getLogger(
      ServerLogArchiverTest.class);

  private static Object savedScmDaoFactoryRef = NOT_SET;

  @BeforeClass
  public static void setup() throws Exception {
    // Avoid ScmDAOFactory confusion. Make ScmDAOFactory.getSingleton() return a mock
    // factory with basic defaults.
    savedScmDaoFactoryRef = ScmDAOFactory.getSingleton();
    ScmDAOFactory scmDAOFactory = Mockito.mock(ScmDAOFactory.class);
    ClusterManagerDao cmDao = Mockito.mock(ClusterManagerDao.class);
    Mockito.when(scmDAOFactory.newClusterManager()).thenReturn(cmDao);
    // The mocked cluster manager lists no clusters for any DataView, so code reaching it through
    // the singleton gets an empty list.
    Mockito.when(cmDao.listClusters(Mockito.any(DataView.class))).thenReturn(new ApiClusterList());
    ScmDAOFactory.setSingletonForTesting(scmDAOFactory);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // Restores the saved factory only if setup got far enough to save it, then resets the sentinel
    // so a second call does nothing.
    if (savedScmDaoFactoryRef != NOT_SET) {
      ScmDAOFactory.setSingletonForTesting((ScmDAOFactory) savedScmDaoFactoryRef);
      savedScmDaoFactoryRef = NOT_SET;
    }
  }

  private File archiveDir = null;
  private File logDir = null;

  @Before
  public void before() throws Exception {
    archiveDir = Files.createTempDir();
    logDir = Files.createTempDir();
  }

  @After
  public void after() {
    TestUtils.deleteDirectory(archiveDir);
    TestUtils.deleteDirectory(logDir);
  }

  /**
   * With maxBytes 88, the expected total is min(88,160)+min(88,100)=176 bytes, spread over two
   * rolling files plus the .out file.
   */
  @Test
  public void testRollingLogArchivingSubset() throws Exception {
    // Archive less than the total file size (100 + 160).
    testRollingLogArchiving(88, 2);
  }

  @Test
  public void testClusterTemplatesAreArchived() throws Exception {
    Appender appender = new RollingFileAppender(new SimpleLayout(),
        new File(logDir, "logfile").getAbsolutePath());
    ((RollingFileAppender) appender).setMaximumFileSize(60);
    ((RollingFileAppender) appender).setMaxBackupIndex(5);
    Collection<Appender> appenders = Lists.newArrayList(appender);
    ServerLogArchiver archiver = new ServerLogArchiver(archiveDir,
        MockUtil.mockSdpWith(null), appenders, 100,
        logDir.getAbsolutePath());
    ServerLogArchiver spy = Mockito.spy(archiver);
    spy.archive();
    // A spy is needed because archiveClustersTemplate is called from inside archive(). The test
    // only checks that this call happens exactly once, and it writes no log events.
    Mockito.verify(spy, Mockito.times(1)).archiveClustersTemplate();
  }


  /**
   * With maxBytes 500 nothing is cut: 160 bytes over three rolling files plus the 100-byte .out
   * file gives four files and 260 bytes.
   */
  @Test
  public void testRollingLogArchivingAll() throws Exception {
    // Archive all log files (100 + 160)
    testRollingLogArchiving(500, 3);
  }

  private void testRollingLogArchiving(long maxBytes, int expectedNumRollingLogFilesArchived)
      throws Exception {
    // Configure a rolling log appender
    Appender appender = new RollingFileAppender(new SimpleLayout(),
        new File(logDir, "logfile").getAbsolutePath());
    ((RollingFileAppender) appender).setMaximumFileSize(60);
    ((RollingFileAppender) appender).setMaxBackupIndex(5);
    Collection<Appender> appenders = Lists.newArrayList(appender);
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    // The file rolls once it reaches 60 bytes, so eight 20-byte events leave two 60-byte backups
    // and a 40-byte current file, which is why the full case expects three rolling files. The 4 *
    // 40 in the expected total is these same 160 bytes, and each source is capped separately at
    // maxBytes.
    writeTwentyByteEvents(appender, 8);  // 160 total bytes

    // Create single file
    long fileSize = 100;
    createLogFile("cloudera-scm-server.out", fileSize);

    // Exercise & verify
    verifyArchive(sdp, appenders, maxBytes,
        expectedNumRollingLogFilesArchived + 1 /* |non-rolling files| */,
        Math.min(maxBytes, 4 * 40) + Math.min(maxBytes, fileSize));
  }

  @Test
  public void testSingleLogArchiving() throws Exception {
    // Configure a simple log appender
    Appender appender = new FileAppender(new SimpleLayout(),
        new File(logDir, "logfile").getAbsolutePath());
    Collection<Appender> appenders = Lists.newArrayList(appender);
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    writeTwentyByteEvents(appender, 10);

    // Exercise & verify: 10 * 20 = 200 bytes
    long maxBytes = 60;
    // A plain FileAppender yields one file. A cap of 60 cuts its 200 bytes to 60, while a cap of
    // 500 keeps all 200.
    verifyArchive(sdp, appenders, maxBytes, 1, Math.min(maxBytes, 200));
    maxBytes = 500;
    verifyArchive(sdp, appenders, maxBytes, 1, Math.min(maxBytes, 200));

    // Create single file
    createLogFile("cloudera-scm-server.out", 40);

    // Exercise & verify
    maxBytes = 60;
    // Adding the 40-byte .out file gives two archived files: 60 bytes from the capped appender log
    // plus all 40, so 100 bytes.
    verifyArchive(sdp, appenders, maxBytes, 2, Math.min(maxBytes, 200) +
        Math.min(maxBytes, 40));
  }

  @Test
  public void testMultipleAppenders() throws Exception {
    File serverLogArchiveDir = new File(archiveDir, "scm-server-logs");
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    long maxBytes = 500;

    // Exercise with no appenders
    ServerLogArchiver archiver = new ServerLogArchiver(archiveDir, sdp, Lists.<Appender>newArrayList(),
        maxBytes, logDir.getAbsolutePath());
    archiver.archive();
    // An empty appender list must leave no scm-server-logs folder behind, and a ConsoleAppender,
    // which has no file, must do the same.
    assert (!serverLogArchiveDir.exists());

    // console log appender (not file based)
    Appender consoleAppender = new ConsoleAppender(new SimpleLayout(),
        "System.out");
    writeTwentyByteEvents(consoleAppender, 1);
    archiver = new ServerLogArchiver(archiveDir, sdp, Lists.newArrayList(consoleAppender), maxBytes, logDir.getAbsolutePath());
    archiver.archive();
    assert (!serverLogArchiveDir.exists());

    // Set up multiple rolling and non-rolling log appenders
    long numBytesInPickedRollingFileAppender = 60;
    long numBytesInPickedFileAppender = 80;

    RollingFileAppender rollingFileAppender1 = new RollingFileAppender(
        new SimpleLayout(), new File(logDir, "rolling1").getAbsolutePath());
    rollingFileAppender1.setMaximumFileSize(100);
    // Three 20-byte events give rolling1 60 bytes, under its 100-byte limit, so it stays a single
    // file.
    writeTwentyByteEvents(rollingFileAppender1, 3);

    RollingFileAppender rollingFileAppender2 = new RollingFileAppender(
        new SimpleLayout(), new File(logDir, "rolling2").getAbsolutePath());
    rollingFileAppender1.setMaximumFileSize(100);

    Appender fileAppender1 = new FileAppender(
        new SimpleLayout(), new File(logDir, "file1").getAbsolutePath());
    writeTwentyByteEvents(fileAppender1, 4);
    Appender fileAppender2 = new FileAppender(
        new SimpleLayout(), new File(logDir, "file1").getAbsolutePath());

    // The rolling appender picked each time is the second file (3 events here)
    Collection<Appender> appenders = Lists.newArrayList(
        fileAppender1, rollingFileAppender1, fileAppender2);
    // While a rolling appender is in the list, the expectation is one 60-byte file from rolling1,
    // and adding the unwritten rolling2 after it does not change that. With only the file
    // appenders, it is one file holding file1's 80 bytes from four events.
    verifyArchive(sdp, appenders, maxBytes, 1, numBytesInPickedRollingFileAppender);
    appenders.add(rollingFileAppender2);
    verifyArchive(sdp, appenders, maxBytes, 1, numBytesInPickedRollingFileAppender);
    appenders = Lists.newArrayList(fileAppender1, fileAppender2);
    verifyArchive(sdp, appenders, maxBytes, 1, numBytesInPickedFileAppender);
  }

  private void verifyArchive(ServiceDataProvider sdp,
      Collection<Appender> appenders, long maxBytes, int numFilesExpected,
      long totalBytesExpected) throws Exception {
    ServerLogArchiver archiver = new ServerLogArchiver(archiveDir, sdp, appenders,
        maxBytes, logDir.getAbsolutePath());
    File serverLogArchiveDir = null;
    // serverLogArchiveDir stays null only when archive() throws. Deleting the folder afterwards
    // lets the next call in the same test start from an empty archive.
    try {
      archiver.archive();

      serverLogArchiveDir = new File(archiveDir, "scm-server-logs");
      assertNumFilesAndBytes(serverLogArchiveDir, numFilesExpected, totalBytesExpected);
    } finally {
      if (serverLogArchiveDir != null) {
        TestUtils.deleteDirectory(serverLogArchiveDir);
      }
    }
  }

  private void assertNumFilesAndBytes(File dir, int numFiles, long numBytes) {
    File[] files = dir.listFiles();
    // listFiles returns null when the folder does not exist, so this fails if archive() wrote
    // nothing.
    Assert.assertNotNull(files);
    Assert.assertEquals(numFiles, files.length);
    long size = 0;
    for (File file : files) {
      LOG.info("File " + file.getAbsolutePath() + " contains " + file.length() + " bytes");
      size += file.length();
    }
    Assert.assertEquals(numBytes, size);
  }

  private void createLogFile(String filename, long numBytes) throws IOException {
    // Writes numBytes - 1 'x' characters and a newline, so the file holds exactly numBytes bytes
    // for any numBytes of at least 1.
    String contents = StringUtils.repeat("x", (int) (numBytes - 1)) + "\n";
    TestUtils.createFile(logDir, filename, contents, false);
  }

  private void writeTwentyByteEvents(Appender appender, int numEvents) {
    Level logLevel = Level.INFO;
    // SimpleLayout renders each event as the level, ' - ', the message and a line separator: 4 + 3
    // + 12 + 1 = 20 bytes with a one-character separator.
    String message = "012345678901"; // 12 characters
    LoggingEvent loggingEvent = new LoggingEvent("", org.apache.log4j.Logger.getRootLogger(),
        logLevel, message, null);
    for (int i = 0; i < numEvents; i++) {
      appender.doAppend(loggingEvent);
    }
  }
}
