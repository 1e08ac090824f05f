/*
 * Fetches a log fresh over HTTP each time a getter runs, with nothing cached. The three getters
 * differ only in the filter word they pass to readLog, which combines it with the host, port and
 * attempt id fixed at construction.
 */
package com.wellerix.cmon;

import com.google.common.base.Preconditions;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logs of an attempt, read from the task log servlet of the task tracker that runs it
 * ("/tasklog?attemptid=...&plaintext=true&filter=syslog"). A log that can't be read shows why.
 */
public class FirehoseAttemptLogsModel implements AttemptLogsModel {
  private static final Logger LOG = LoggerFactory.getLogger(FirehoseAttemptLogsModel.class);

  /**
   * Used for both the connect timeout and the read timeout. The read timeout limits each wait for
   * data, not the whole download.
   */
  private static final int TIMEOUT_MS = 10000;

  private final String host;
  private final int port;
  private final String attemptId;

  public FirehoseAttemptLogsModel(String host, int port, String attemptId) {
    this.host = Preconditions.checkNotNull(host);
    this.port = port;
    this.attemptId = Preconditions.checkNotNull(attemptId);
  }

  @Override
  public String getSyslogLog() {
    return readLog("syslog");
  }

  @Override
  public String getStdoutLog() {
    return readLog("stdout");
  }

  @Override
  public String getStderrLog() {
    return readLog("stderr");
  }

  private String readLog(String filter) {
    try {
      // Only the attempt id is URL-encoded. The filter is always one of the three fixed words
      // passed in by the getters.
      URL url = new URL("http", host, port, "/tasklog?plaintext=true&attemptid="
          + URLEncoder.encode(attemptId, "UTF-8") + "&filter=" + filter);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      // Reads the whole body as UTF-8. getInputStream throws IOException on a failed connection or
      // an HTTP error status, and that exception reaches the catch below.
      try (Reader r = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
        return CharStreams.toString(r);
      } finally {
        conn.disconnect();
      }
    } catch (IOException e) {
      LOG.info("Could not read the {} of attempt {} from {}:{}", filter, attemptId, host, port,
          e);
      // The caller receives this text in place of the log, e.g. "Could not read the stdout log: "
      // followed by the exception message.
      return "Could not read the " + filter + " log: " + e.getMessage();
    }
  }
}
