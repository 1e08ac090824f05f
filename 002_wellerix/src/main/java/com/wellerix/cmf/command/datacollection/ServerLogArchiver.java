/*
 * Collects the server's own log files, other .out and .log files from the log directory, and an
 * exported template per cluster into the scm-server-logs folder of the archive. archive picks one
 * log4j FileAppender to find the main log, copies it, with its numbered backups for a rolling
 * appender, under a shared byte budget, then copies the extra files and templates. With no
 * FileAppender, archive returns early, so neither extra files nor templates are collected. Log
 * files over the limit keep only their tail; oversized templates keep only their head.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.ClusterManagerDao;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterTemplate;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles retrieving and archiving the server's current log files.
 *
 */
public class ServerLogArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(ServerLogArchiver.class);
  public static final String SERVER_LOG_DIRECTORY_NAME = "scm-server-logs";
  private final Collection<Appender> appenders;
  /**
   * Shared by the main log and its backups, but applied separately to each additional file and to
   * each template.
   */
  private final long maxBytesToCollect;
  private final String logDirectoryPath;

  public ServerLogArchiver(File archiveDir, ServiceDataProvider sdp,
      Collection<Appender> appenders, long maxBytesToCollect) {
    // The log directory comes from the cmf.log.dir system property.
    this(archiveDir, sdp, appenders, maxBytesToCollect, System.getProperty("cmf.log.dir"));
  }

  @VisibleForTesting
  ServerLogArchiver(File archiveDir, ServiceDataProvider sdp,
      Collection<Appender> appenders, long maxBytesToCollect,
      String logDirectoryPath) {
    super(archiveDir, sdp);
    this.appenders = appenders;
    this.maxBytesToCollect = maxBytesToCollect;
    this.logDirectoryPath = logDirectoryPath;
  }

  @Override
  public void archive() throws Exception {
    FileAppender appender = pickFileAppender(appenders);
    if (appender == null) {
      LOG.warn("No FileAppender found, cannot collect server logs.");
      return;
    }

    if (appender instanceof RollingFileAppender) {
      archiveRolledOverLogFiles((RollingFileAppender) appender);
    } else {
      archiveSingleLogFile(appender);
    }
    archiveAdditionalFiles();
  }

  /**
   * With exactly one FileAppender it is used; with several, the first RollingFileAppender in
   * iteration order wins, else the first FileAppender; with none, null is returned.
   */
  private FileAppender pickFileAppender(Collection<Appender> appenders) {
    // The caller doesn't tell us which appenders give us our log location, so we make the
    // assumption that the only FileAppender of interest is a RollingFileAppender.  We log
    // warnings if there is more than that, so people know their configuration isn't perfectly
    // compatible with us.
    List<FileAppender> fileAppenders = Lists.newArrayList();
    for (org.apache.log4j.Appender appender : appenders) {
      if (appender instanceof FileAppender) {
        fileAppenders.add((FileAppender) appender);
      }
    }
    // Pick the appender we use to figure out where the server logs are located.
    FileAppender toReturn = null;
    if (fileAppenders.size() == 0) {
      LOG.warn("No FileAppender for server logging found -- is the server logging to a file?");
    } else if (fileAppenders.size() != 1) {
      LOG.warn("Multiple FileAppenders for server logging found. "
          + "Will collect logs from the first RollingFileAppender if one exists, "
          + "otherwise will default to the first FileAppender found.");
      for (FileAppender appender : fileAppenders) {
        if (appender instanceof RollingFileAppender) {
          toReturn = appender;
          break;
        }
      }
      if (toReturn == null) {
        toReturn = fileAppenders.get(0);
      }
    } else {
    toReturn = fileAppenders.get(0);
    }
    return toReturn;
  }

  /**
   * Walks the base file, then name.1 up to name.maxBackupIndex, adding up bytes. For a limit of
   * 100 with a 60-byte base file and a 70-byte .1 file, the base is copied whole (60), then 60 +
   * 70 > 100, so only the last 40 bytes of .1 are taken and the loop stops.
   */
  private void archiveRolledOverLogFiles(RollingFileAppender appender) throws IOException {
    int maxBackupIndex = appender.getMaxBackupIndex();
    long bytesCollected = 0;
    for (int i = 0; i <= maxBackupIndex; i++) {
      String currFilePath = appender.getFile();
      if (i != 0) {
        currFilePath += "." + i;
      }
      File currFile = new File(currFilePath);
      if (!currFile.exists()) {
        // Log files should be sequential so no need to continue if this one doesn't exist.
        break;
      }

      if (bytesCollected + currFile.length() > maxBytesToCollect) {
        // Only collect log tail if including the next complete file would exceed the limit.
        long remainingBytes = maxBytesToCollect - bytesCollected;
        archiveNumBytesFromFile(currFile, remainingBytes);
        break;
      } else {
        // Otherwise archive the entire log file.
        archiveEntireFile(currFile);
        bytesCollected += currFile.length();
      }
    }
  }

  private void archiveAdditionalFiles() throws IOException {
    List<File> files = getAdditionalFilesToArchive(appenders);
    for (File file : files) {
      if (file.length() > maxBytesToCollect) {
        archiveNumBytesFromFile(file, maxBytesToCollect);
      } else {
        archiveEntireFile(file);
      }
    }

    archiveClustersTemplate();
  }

  /**
   * Takes the .out and .log files directly in the log directory and drops any whose canonical path
   * matches an appender's file, so the main log is not archived twice.
   */
  private List<File> getAdditionalFilesToArchive(Collection<Appender> appenders) throws IOException {
    File dir = new File(logDirectoryPath);
    File[] files = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.endsWith(".out") || name.endsWith(".log");
      }
    });

    List<File> filesToArchive = new ArrayList<>();
    // The log directory may be missing or unreadable.
    if (files == null) {
      return filesToArchive;
    }

    Set<String> appenderFiles = new HashSet<>();
    for (org.apache.log4j.Appender appender : appenders) {
      if (appender instanceof FileAppender) {
        appenderFiles.add(new File(((FileAppender)appender).getFile()).getCanonicalPath());
      }
    }

    for (File file : files) {
      if (!appenderFiles.contains(file.getCanonicalPath())) {
        filesToArchive.add(file);
      }
    }
    return filesToArchive;
  }

  private void archiveSingleLogFile(FileAppender appender) throws IOException {
    File file = new File(appender.getFile());
    if (file.length() > maxBytesToCollect) {
      archiveNumBytesFromFile(file, maxBytesToCollect);
    } else {
      archiveEntireFile(file);
    }
  }

  private void archiveEntireFile(File file) throws IOException {
    archiveNumBytesFromFile(file, file.length());
  }

  /**
   * Keeps the tail by skipping file.length() - numBytes bytes; the check rejects a request larger
   * than the file.
   */
  private void archiveNumBytesFromFile(File file, long numBytes) throws IOException {
    Preconditions.checkArgument(file.length() >= numBytes);
    final FileInputStream is = new FileInputStream(file);
    is.skip(file.length() - numBytes);
    archiveFile(file.getName(), is);
  }

  private void archiveFile(String filename, InputStream is) {
    // Entries are named by the bare file name under the scm-server-logs folder, so the source
    // directory is not kept.
    String filepathInArchive = SERVER_LOG_DIRECTORY_NAME + "/" + filename;
    addToArchive(filepathInArchive, is);
  }

  /**
   * Export the cluster templates and include them in the bundle
   */
  @VisibleForTesting
  void archiveClustersTemplate() {
    ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
    ClusterManagerDao clusterManagerDao = daoFactory.newClusterManager();

    // Clamps the long limit to an int for array slicing: a limit of 3,000,000,000 becomes
    // Integer.MAX_VALUE, while 1,000,000 stays 1,000,000.
    int cap = 2147483647L <= maxBytesToCollect ? Integer.MAX_VALUE : (int)maxBytesToCollect;
    for (ApiCluster cluster : clusterManagerDao.listClusters(DataView.SUMMARY).getClusters()) {
      // Each cluster listed in summary view is exported and written as its name plus ".json",
      // encoded in UTF-8.
      ApiClusterTemplate template = clusterManagerDao.exportTemplate(cluster.getName(), true);
      String templateFile = String.format("%s.json", cluster.getName());
      byte[] bytes = JsonUtil2.valueAsString(template, true).getBytes(StandardCharsets.UTF_8);
      // Oversized templates are cut to their first cap bytes, unlike log files, which keep their
      // end.
      if (bytes.length > cap) {
        LOG.warn(String.format("Exported cluster template for %s(%s) is of size %s." +
            " This seems very large and should to be investigated.", cluster.getName(),
            cluster.getDisplayName(),
            bytes.length));
        bytes = Arrays.copyOfRange(bytes, 0, cap);
      }

      archiveFile(templateFile, new ByteArrayInputStream(bytes));
    }
  }
}
