package com.wellerix.reports;

import com.wellerix.cmf.model.DbService;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.headlamp.hdfs.FileSearchModel;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A single row in the Current Disk Usage report. For example, a row might represent a particular
 * user, along with the number of bytes that user owns, the number of raw bytes that user's files
 * take up, and the number of files owned by that user.
 *
 * This class is used for the JSON and CSV versions of the report.
 */
public class CurrentDiskUsageRowModel {

  private final String url;
  /** The user, group, or directory name, depending on how the report is grouped. */
  private final String key;
  /** Total bytes represented by this row */
  private final long bytes;
  /** Total raw bytes represented by this row */
  private final long rawBytes;
  /** Total files represented by this row */
  private final long count;
  /** Whether it is allowed to link to Disk Usage from this row */
  private final boolean allowDiskUsageLink;

  public CurrentDiskUsageRowModel(DbService service, String nameservice, ReportGroupBy groupBy,
      String key, long bytes, long rawBytes, long count, boolean allowDiskUsageLink) {
    this.key = key;
    this.bytes = bytes;
    this.rawBytes = rawBytes;
    this.count = count;
    this.allowDiskUsageLink = allowDiskUsageLink;
    // The stored URL always sorts by size; populateBarData builds its own links with other sort
    // keys.
    this.url = getUrl(service, nameservice, groupBy, FileSearchType.SIZE);
  }

  @JsonProperty
  public String getKey() {
    return key;
  }

  @JsonProperty
  public long getBytes() {
    return bytes;
  }

  @JsonProperty
  public long getRawBytes() {
    return rawBytes;
  }

  @JsonProperty
  public long getCount() {
    return count;
  }

  @JsonProperty
  public String getUrl() {
    return url;
  }

  /**
   * Get the URL to the directory listing that corresponds to this row.
   *
   * @return the URL to the directory listing that corresponds to this row, or null if linking
   *         is not allowed.
   */
  public String getUrl(DbService service, String nameservice, ReportGroupBy groupBy,
      FileSearchType sortBy) {
    // Returns null without linking permission, regardless of groupBy.
    if (!allowDiskUsageLink) {
      return null;
    } else  if (groupBy == ReportGroupBy.DIRECTORY) {
      String path;
      try {
        // The directory is a full path, so it is encoded before going into the URL fragment; "/"
        // becomes "%2F".
        path = URLEncoder.encode(getKey(), "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        // Should not happen, since UTF-8 is always supported
        path = "/";
      }
      // Directory links use an empty query argument and pass the path in the fragment instead.
      return CmfPath.HDFS.getReportPageUrl(service, nameservice,
          FileSearchModel.QueryId.CURRENT_DIRS, "") + "#path=" + path;
    } else if (groupBy == ReportGroupBy.USER) {
      return CmfPath.HDFS.getReportPageUrl(service, nameservice,
          FileSearchModel.QueryId.OWNED_BY_USER, getKey()) + "#sortBy=" + sortBy.name();
    } else if (groupBy == ReportGroupBy.GROUP) {
      return CmfPath.HDFS.getReportPageUrl(service, nameservice,
          FileSearchModel.QueryId.OWNED_BY_GROUP, getKey()) + "#sortBy=" + sortBy.name();
    } else {
      return null;
    }
  }
}
