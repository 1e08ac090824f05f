/*
 * Carries the options of a diagnostics data collection command, plus data filled in while it runs:
 * the file map and the per-service diagnostics results added by the pre-archiving step. Every
 * field takes part in equals, hashCode and toString, so two argument objects match only when all
 * of them, including the collected results, match.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Command arguments for a Diagnostics Data Collection command.
 */
public class DiagnosticsDataUploadCmdArgs extends BasicCmdArgs {
  private boolean phoneHome;
  private String licenseKey;
  private String ticketNumber;
  private String comments;

  /**
   * Passed as the last argument to both upload tasks by the uploader step.
   */
  private boolean free;

  /**
   * Maps file name to file path; null until setFiles or addFile is called, and setFiles replaces
   * the whole map.
   */
  private Map<String, String> files;

  // The type of archive this command is creating.
  private DiagnosticsDataUploadHelper.ArchiveType archiveType;

  // Mapping of "cluster>service" name key to service diagnostics results
  private Map<String, List<ServiceDiagnosticsCommand.ServiceDiagnosticsResult>> service2DiagnosticsResult =
      Maps.newHashMap();

  /**
   * Leaves archiveType null, unlike the public constructor, which rejects null.
   */
  private DiagnosticsDataUploadCmdArgs() {
  }

  public DiagnosticsDataUploadCmdArgs(DiagnosticsDataUploadHelper.ArchiveType archiveType) {
    Preconditions.checkNotNull(archiveType);
    this.archiveType = archiveType;
  }

  public boolean isPhoneHome() {
    return phoneHome;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public String getTicketNumber() {
    return ticketNumber;
  }

  public String getComments() {
    return comments;
  }

  public boolean isFree() {
    return free;
  }

  public void setPhoneHome(boolean phoneHome) {
    this.phoneHome = phoneHome;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  public void setTicketNumber(String ticketNumber) {
    this.ticketNumber = ticketNumber;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public void setFree(boolean free) {
    this.free = free;
  }

  public Map<String, String> getFiles() {
    return files;
  }

  public void setFiles(Map<String, String> files) {
    this.files = files;
  }

  /**
   * Creates the map on first use; a repeated file name overwrites the earlier path.
   */
  public void addFile(String fileName, String filePath) {
    if (files == null) {
      files = Maps.newHashMap();
    }
    files.put(fileName, filePath);
  }

  public DiagnosticsDataUploadHelper.ArchiveType getArchiveType() {
    return archiveType;
  }

  public void setArchiveType(DiagnosticsDataUploadHelper.ArchiveType archiveType) {
    this.archiveType = archiveType;
  }

  /**
   * The first list for a key is copied, so later appends never change the caller's list; later
   * calls append, e.g. [a] then [b] under c1>s1 give [a, b], keeping duplicates. A null result
   * throws NullPointerException.
   */
  public void addToServiceDiagnostics(String key,
                                      List<ServiceDiagnosticsCommand.ServiceDiagnosticsResult> result) {
    Preconditions.checkNotNull(result);
    List<ServiceDiagnosticsCommand.ServiceDiagnosticsResult> value = service2DiagnosticsResult.get(key);
    if (null == value) {
      service2DiagnosticsResult.put(key, new ArrayList<>(result));
    } else {
      value.addAll(result);
    }
  }

  /**
   * Returns the live map, so changes made through it alter these args.
   */
  public Map<String, List<ServiceDiagnosticsCommand.ServiceDiagnosticsResult>> getService2DiagnosticsResult() {
    return service2DiagnosticsResult;
  }


  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
      .add("phoneHome", phoneHome)
      .add("licenseKey", licenseKey)
      .add("ticketNumber", ticketNumber)
      .add("comments", comments)
      .add("free", free)
      .add("archiveType", archiveType)
      .add("files", ArrayUtils.toString(files))
      .add("service2DiagnosticsResult", service2DiagnosticsResult)
      ;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, plus the superclass hash, so the two stay
    // consistent.
    return Objects.hashCode(
      super.hashCode(),
      phoneHome,
      licenseKey,
      ticketNumber,
      comments,
      free,
      files,
      archiveType,
      service2DiagnosticsResult
      );
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Comparing exact classes means a subclass instance never equals this one, even with the same
    // fields.
    if (getClass() != obj.getClass()) {
      return false;
    }

    final DiagnosticsDataUploadCmdArgs that = (DiagnosticsDataUploadCmdArgs) obj;
    return
      super.equals(that) &&
      Objects.equal(this.phoneHome, that.phoneHome) &&
      Objects.equal(this.licenseKey, that.licenseKey) &&
      Objects.equal(this.ticketNumber, that.ticketNumber) &&
      Objects.equal(this.comments, that.comments) &&
      Objects.equal(this.free, that.free) &&
      Objects.equal(this.archiveType, that.archiveType) &&
      Objects.equal(this.files, that.files) &&
      Objects.equal(this.service2DiagnosticsResult, that.service2DiagnosticsResult)
      ;
  }
}
