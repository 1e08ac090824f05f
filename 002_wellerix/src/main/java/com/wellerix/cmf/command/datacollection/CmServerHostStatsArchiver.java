/*
 * Records the server's current time and its own host name details, and places both files under the
 * scm-server-host-info directory inside the archive. archive() writes an ISO-formatted timestamp
 * first and then a JSON object built by getCmHostNameInformation. archiveFile adds the directory
 * prefix to each name.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.net.InetAddress;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmServerHostStatsArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory
      .getLogger(CmServerHostStatsArchiver.class);
  public static final String CM_SERVER_HOST_STATS_DIR = "scm-server-host-info";

  protected CmServerHostStatsArchiver(File archiveDir, ServiceDataProvider sdp) {
    super(archiveDir, sdp);
  }

  /**
   * Placeholder values stay in the JSON for any field the local lookup did not reach, and
   * exceptionMsg then holds the exception text.
   */
  @VisibleForTesting
  static class CmServerHostNameInfo {
    public String hostAddress = "unknown";
    public String hostname = "unknwon";
    public String canonicalName = "unknown";
    public String exceptionMsg;
  }

  @Override
  protected void archive() throws Exception {
    archiveFile("cm_date.txt", JodaUtil.FORMATTER_ISO.print(Instant.now()));
    archiveFile("cm_hostname.json",
        JsonUtil.valueAsString(getCmHostNameInformation()));
  }

  /**
   * Builds a path such as scm-server-host-info/cm_date.txt. A null filename or data fails the
   * precondition checks with a NullPointerException before anything is archived.
   */
  private void archiveFile(String filename, String data) {
    Preconditions.checkNotNull(filename);
    Preconditions.checkNotNull(data);

    String filepathInArchive = CM_SERVER_HOST_STATS_DIR + "/" + filename;

    addToArchive(filepathInArchive, data);
  }

  public CmServerHostNameInfo getCmHostNameInformation() {
    CmServerHostNameInfo ret = new CmServerHostNameInfo();

    // Any exception from the lookups is caught and logged, so the archive still gets a hostname
    // file; fields set before the failure keep their real values.
    try {
      InetAddress addr = InetAddress.getLocalHost();
      ret.hostAddress = addr.getHostAddress();
      ret.hostname = addr.getHostName();
      ret.canonicalName = addr.getCanonicalHostName();
    } catch (Exception ex) {
      LOG.warn("Could not determine cm server hostname", ex);
      ret.exceptionMsg = ex.toString();
    }

    return ret;
  }
}
