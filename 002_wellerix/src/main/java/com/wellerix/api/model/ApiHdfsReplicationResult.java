/*
 * Reports the progress and outcome of one replication run as a JAXB-bound bean. It carries
 * progress figures, job identity, file and byte tallies for each outcome, named counters, and
 * lists of paths. Every field starts as null and is filled only through setters, since the sole
 * constructor takes no arguments. equals, hashCode and toString each cover all twenty-five fields,
 * so a new field must be added to all three.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsReplicationResult")
public class ApiHdfsReplicationResult {
  /**
   * Stored as given; nothing here bounds progress to a range or keeps it consistent with the file
   * and byte tallies.
   */
  private Integer progress;
  /**
   * Compared with Double.equals, so two NaN throughputs count as equal while 0.0 and -0.0 do not.
   */
  private Double throughput;
  private Integer remainingTime;
  private String setupError;
  /**
   * Has no false default and reads null until set, and isDryRun() returns that null as is, so
   * callers must null-check before unboxing.
   */
  private Boolean dryRun;
  private String runAsUser;
  private String runOnSourceAsUser;
  private String jobId;
  private String jobDetailsUri;
  private String logPath;
  /**
   * The tallies come in files-and-bytes pairs for dry run, expected, copied, skipped and
   * copy-failed, plus a file-only deleted count. No method here relates one tally to another:
   * copied plus skipped need not equal expected.
   */
  private Long numFilesDryRun;
  private Long numBytesDryRun;
  private Long numFilesExpected;
  private Long numBytesExpected;
  private Long numFilesCopied;
  private Long numBytesCopied;
  private Long numFilesSkipped;
  private Long numBytesSkipped;
  private Long numFilesDeleted;
  /**
   * Counter entries decide list equality through their own equals, and List equality is
   * positional, so a reordering alone makes two results unequal.
   */
  private List<ApiHdfsReplicationCounter> counters;
  private Long numFilesCopyFailed;
  private Long numBytesCopyFailed;
  private List<String> snapshottedDirs;
  /**
   * Like the other lists and the Date, this is kept by reference; mutating it after setting
   * changes this object's equals and hashCode.
   */
  private List<String> failedFiles;
  /**
   * Date.equals compares millisecond instants, so two results whose estimates differ by one
   * millisecond are unequal.
   */
  private Date estimatedCompletionTime;

  public ApiHdfsReplicationResult() {
  }

  public Integer getProgress() {
    return progress;
  }

  public void setProgress(Integer progress) {
    this.progress = progress;
  }

  public Double getThroughput() {
    return throughput;
  }

  public void setThroughput(Double throughput) {
    this.throughput = throughput;
  }

  public Integer getRemainingTime() {
    return remainingTime;
  }

  public void setRemainingTime(Integer remainingTime) {
    this.remainingTime = remainingTime;
  }

  public String getSetupError() {
    return setupError;
  }

  public void setSetupError(String setupError) {
    this.setupError = setupError;
  }

  public Boolean isDryRun() {
    return dryRun;
  }

  public void setDryRun(Boolean dryRun) {
    this.dryRun = dryRun;
  }

  public String getRunAsUser() {
    return runAsUser;
  }

  public void setRunAsUser(String runAsUser) {
    this.runAsUser = runAsUser;
  }

  public String getRunOnSourceAsUser() {
    return runOnSourceAsUser;
  }

  public void setRunOnSourceAsUser(String runOnSourceAsUser) {
    this.runOnSourceAsUser = runOnSourceAsUser;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getJobDetailsUri() {
    return jobDetailsUri;
  }

  public void setJobDetailsUri(String jobDetailsUri) {
    this.jobDetailsUri = jobDetailsUri;
  }

  public String getLogPath() {
    return logPath;
  }

  public void setLogPath(String logPath) {
    this.logPath = logPath;
  }

  public Long getNumFilesDryRun() {
    return numFilesDryRun;
  }

  public void setNumFilesDryRun(Long numFilesDryRun) {
    this.numFilesDryRun = numFilesDryRun;
  }

  public Long getNumBytesDryRun() {
    return numBytesDryRun;
  }

  public void setNumBytesDryRun(Long numBytesDryRun) {
    this.numBytesDryRun = numBytesDryRun;
  }

  public Long getNumFilesExpected() {
    return numFilesExpected;
  }

  public void setNumFilesExpected(Long numFilesExpected) {
    this.numFilesExpected = numFilesExpected;
  }

  public Long getNumBytesExpected() {
    return numBytesExpected;
  }

  public void setNumBytesExpected(Long numBytesExpected) {
    this.numBytesExpected = numBytesExpected;
  }

  public Long getNumFilesCopied() {
    return numFilesCopied;
  }

  public void setNumFilesCopied(Long numFilesCopied) {
    this.numFilesCopied = numFilesCopied;
  }

  public Long getNumBytesCopied() {
    return numBytesCopied;
  }

  public void setNumBytesCopied(Long numBytesCopied) {
    this.numBytesCopied = numBytesCopied;
  }

  public Long getNumFilesSkipped() {
    return numFilesSkipped;
  }

  public void setNumFilesSkipped(Long numFilesSkipped) {
    this.numFilesSkipped = numFilesSkipped;
  }

  public Long getNumBytesSkipped() {
    return numBytesSkipped;
  }

  public void setNumBytesSkipped(Long numBytesSkipped) {
    this.numBytesSkipped = numBytesSkipped;
  }

  public Long getNumFilesDeleted() {
    return numFilesDeleted;
  }

  public void setNumFilesDeleted(Long numFilesDeleted) {
    this.numFilesDeleted = numFilesDeleted;
  }

  public List<ApiHdfsReplicationCounter> getCounters() {
    return counters;
  }

  public void setCounters(List<ApiHdfsReplicationCounter> counters) {
    this.counters = counters;
  }

  public Long getNumFilesCopyFailed() {
    return numFilesCopyFailed;
  }

  public void setNumFilesCopyFailed(Long numFilesCopyFailed) {
    this.numFilesCopyFailed = numFilesCopyFailed;
  }

  public Long getNumBytesCopyFailed() {
    return numBytesCopyFailed;
  }

  public void setNumBytesCopyFailed(Long numBytesCopyFailed) {
    this.numBytesCopyFailed = numBytesCopyFailed;
  }

  public List<String> getSnapshottedDirs() {
    return snapshottedDirs;
  }

  public void setSnapshottedDirs(List<String> snapshottedDirs) {
    this.snapshottedDirs = snapshottedDirs;
  }

  public List<String> getFailedFiles() {
    return failedFiles;
  }

  public void setFailedFiles(List<String> failedFiles) {
    this.failedFiles = failedFiles;
  }

  public Date getEstimatedCompletionTime() {
    return estimatedCompletionTime;
  }

  public void setEstimatedCompletionTime(Date estimatedCompletionTime) {
    this.estimatedCompletionTime = estimatedCompletionTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsReplicationResult that = (ApiHdfsReplicationResult) o;
    // Compares every field null-safely through Objects.equal; a null field equals only another
    // null.
    return Objects.equal(progress, that.progress) &&
        Objects.equal(throughput, that.throughput) &&
        Objects.equal(remainingTime, that.remainingTime) &&
        Objects.equal(setupError, that.setupError) &&
        Objects.equal(dryRun, that.dryRun) &&
        Objects.equal(runAsUser, that.runAsUser) &&
        Objects.equal(runOnSourceAsUser, that.runOnSourceAsUser) &&
        Objects.equal(jobId, that.jobId) &&
        Objects.equal(jobDetailsUri, that.jobDetailsUri) &&
        Objects.equal(logPath, that.logPath) &&
        Objects.equal(numFilesDryRun, that.numFilesDryRun) &&
        Objects.equal(numBytesDryRun, that.numBytesDryRun) &&
        Objects.equal(numFilesExpected, that.numFilesExpected) &&
        Objects.equal(numBytesExpected, that.numBytesExpected) &&
        Objects.equal(numFilesCopied, that.numFilesCopied) &&
        Objects.equal(numBytesCopied, that.numBytesCopied) &&
        Objects.equal(numFilesSkipped, that.numFilesSkipped) &&
        Objects.equal(numBytesSkipped, that.numBytesSkipped) &&
        Objects.equal(numFilesDeleted, that.numFilesDeleted) &&
        Objects.equal(counters, that.counters) &&
        Objects.equal(numFilesCopyFailed, that.numFilesCopyFailed) &&
        Objects.equal(numBytesCopyFailed, that.numBytesCopyFailed) &&
        Objects.equal(snapshottedDirs, that.snapshottedDirs) &&
        Objects.equal(failedFiles, that.failedFiles) &&
        Objects.equal(estimatedCompletionTime, that.estimatedCompletionTime);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal results always share a hash code.
    return Objects.hashCode(progress, throughput, remainingTime, setupError, dryRun, runAsUser, runOnSourceAsUser, jobId, jobDetailsUri, logPath, numFilesDryRun, numBytesDryRun, numFilesExpected, numBytesExpected, numFilesCopied, numBytesCopied, numFilesSkipped, numBytesSkipped, numFilesDeleted, counters, numFilesCopyFailed, numBytesCopyFailed, snapshottedDirs, failedFiles, estimatedCompletionTime);
  }

  @Override
  public String toString() {
    // Prints every field under its own name, nulls included; the counters and path lists print
    // through their own toString.
    return MoreObjects.toStringHelper(this)
        .add("progress", progress)
        .add("throughput", throughput)
        .add("remainingTime", remainingTime)
        .add("setupError", setupError)
        .add("dryRun", dryRun)
        .add("runAsUser", runAsUser)
        .add("runOnSourceAsUser", runOnSourceAsUser)
        .add("jobId", jobId)
        .add("jobDetailsUri", jobDetailsUri)
        .add("logPath", logPath)
        .add("numFilesDryRun", numFilesDryRun)
        .add("numBytesDryRun", numBytesDryRun)
        .add("numFilesExpected", numFilesExpected)
        .add("numBytesExpected", numBytesExpected)
        .add("numFilesCopied", numFilesCopied)
        .add("numBytesCopied", numBytesCopied)
        .add("numFilesSkipped", numFilesSkipped)
        .add("numBytesSkipped", numBytesSkipped)
        .add("numFilesDeleted", numFilesDeleted)
        .add("counters", counters)
        .add("numFilesCopyFailed", numFilesCopyFailed)
        .add("numBytesCopyFailed", numBytesCopyFailed)
        .add("snapshottedDirs", snapshottedDirs)
        .add("failedFiles", failedFiles)
        .add("estimatedCompletionTime", estimatedCompletionTime)
        .toString();
  }
}
