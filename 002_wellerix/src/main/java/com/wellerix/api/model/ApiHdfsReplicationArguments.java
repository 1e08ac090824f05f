/*
 * Holds the settings for one replication request as a mutable bean that JAXB can bind to and from
 * an XML element named hdfsReplicationArguments. Callers build it in one of two ways: the
 * no-argument constructor plus setters, or the six-argument constructor for the core paths,
 * services and user, followed by setters for the rest. Several Boolean switches start at false
 * while the other fields start as null. equals, hashCode and toString all read the same
 * twenty-four fields, so any field added later must go into all three to keep equal objects
 * hashing alike.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element name fixes the XML tag used when this object is marshalled on its own, so
 * renaming it changes the XML that is produced and accepted.
 */
@XmlRootElement(name = "hdfsReplicationArguments")
public class ApiHdfsReplicationArguments {
  /**
   * Two strategy constants; the field that holds the choice has no initializer, so code reading it
   * must handle null as well as both constants.
   */
  public enum ReplicationStrategy {
    STATIC,
    DYNAMIC;
  }

  /**
   * Compared through its own equals in the equals method below, so its definition of equality
   * becomes part of this class's equality.
   */
  private ApiServiceRef sourceService;
  private String sourcePath;
  private String destinationPath;
  private String mapreduceServiceName;
  /**
   * numMaps and bandwidthPerMap are nullable Integers with no range check here, so zero, negative
   * or null values pass through unchanged.
   */
  private Integer numMaps;
  private String userName;
  private String schedulerPoolName;
  private String sourceUser;
  /**
   * dryRun, abortOnError, removeMissingFiles, skipChecksumChecks and the three preserve flags
   * below start as Boolean.FALSE, so a freshly built object reports false for them; a setter can
   * still store null, and that null then compares unequal to the default false in equals.
   */
  private Boolean dryRun = false;
  private Integer bandwidthPerMap;
  private Boolean abortOnError = false;
  private Boolean removeMissingFiles = false;
  private String logPath;
  private Boolean skipChecksumChecks = false;
  /**
   * This flag, skipTrash, raiseSnapshotDiffFailures and preserveXAttrs have no initializer, so
   * they stay null until set and must be null-checked before unboxing.
   */
  private Boolean skipListingChecksumChecks;
  private Boolean skipTrash;
  private ReplicationStrategy replicationStrategy;
  /**
   * The setter stores the caller's list reference without copying it, so later edits to that list
   * change this object's equals and hashCode results.
   */
  private List<String> exclusionFilters;
  private Boolean raiseSnapshotDiffFailures;
  private String destinationCloudAccount;
  private Boolean preserveReplicationCount = false;
  private Boolean preserveBlockSize = false;
  private Boolean preservePermissions = false;
  private Boolean preserveXAttrs;

  /**
   * Leaves every field at its initializer value; JAXB needs a no-argument constructor to create
   * the object before filling it.
   */
  public ApiHdfsReplicationArguments() {
  }

  /**
   * Fills only the six core fields and leaves the flags at their initializer values; for example,
   * isDryRun() still returns false and getSkipTrash() returns null.
   */
  public ApiHdfsReplicationArguments(ApiServiceRef sourceService, String sourcePath, String destinationPath, String mapreduceServiceName, Integer numMaps, String userName) {
    this.sourceService = sourceService;
    this.sourcePath = sourcePath;
    this.destinationPath = destinationPath;
    this.mapreduceServiceName = mapreduceServiceName;
    this.numMaps = numMaps;
    this.userName = userName;
  }

  public ApiServiceRef getSourceService() {
    return sourceService;
  }

  public void setSourceService(ApiServiceRef sourceService) {
    this.sourceService = sourceService;
  }

  public String getSourcePath() {
    return sourcePath;
  }

  public void setSourcePath(String sourcePath) {
    this.sourcePath = sourcePath;
  }

  public String getDestinationPath() {
    return destinationPath;
  }

  public void setDestinationPath(String destinationPath) {
    this.destinationPath = destinationPath;
  }

  public String getMapreduceServiceName() {
    return mapreduceServiceName;
  }

  public void setMapreduceServiceName(String mapreduceServiceName) {
    this.mapreduceServiceName = mapreduceServiceName;
  }

  public Integer getNumMaps() {
    return numMaps;
  }

  public void setNumMaps(Integer numMaps) {
    this.numMaps = numMaps;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getSchedulerPoolName() {
    return schedulerPoolName;
  }

  public void setSchedulerPoolName(String schedulerPoolName) {
    this.schedulerPoolName = schedulerPoolName;
  }

  public String getSourceUser() {
    return sourceUser;
  }

  public void setSourceUser(String sourceUser) {
    this.sourceUser = sourceUser;
  }

  /**
   * Returns the wrapper, so after setDryRun(null) the result is null and unboxing it directly
   * would throw NullPointerException.
   */
  public Boolean isDryRun() {
    return dryRun;
  }

  public void setDryRun(Boolean dryRun) {
    this.dryRun = dryRun;
  }

  public Integer getBandwidthPerMap() {
    return bandwidthPerMap;
  }

  public void setBandwidthPerMap(Integer bandwidthPerMap) {
    this.bandwidthPerMap = bandwidthPerMap;
  }

  public Boolean getAbortOnError() {
    return abortOnError;
  }

  public void setAbortOnError(Boolean abortOnError) {
    this.abortOnError = abortOnError;
  }

  public Boolean getRemoveMissingFiles() {
    return removeMissingFiles;
  }

  public void setRemoveMissingFiles(Boolean removeMissingFiles) {
    this.removeMissingFiles = removeMissingFiles;
  }

  public String getLogPath() {
    return logPath;
  }

  public void setLogPath(String logPath) {
    this.logPath = logPath;
  }

  public Boolean getSkipChecksumChecks() {
    return skipChecksumChecks;
  }

  public void setSkipChecksumChecks(Boolean skipChecksumChecks) {
    this.skipChecksumChecks = skipChecksumChecks;
  }

  public Boolean getSkipListingChecksumChecks() {
    return skipListingChecksumChecks;
  }

  public void setSkipListingChecksumChecks(Boolean skipListingChecksumChecks) {
    this.skipListingChecksumChecks = skipListingChecksumChecks;
  }

  public Boolean getSkipTrash() {
    return skipTrash;
  }

  public void setSkipTrash(Boolean skipTrash) {
    this.skipTrash = skipTrash;
  }

  public ReplicationStrategy getReplicationStrategy() {
    return replicationStrategy;
  }

  public void setReplicationStrategy(ReplicationStrategy replicationStrategy) {
    this.replicationStrategy = replicationStrategy;
  }

  public List<String> getExclusionFilters() {
    return exclusionFilters;
  }

  public void setExclusionFilters(List<String> exclusionFilters) {
    this.exclusionFilters = exclusionFilters;
  }

  public Boolean getRaiseSnapshotDiffFailures() {
    return raiseSnapshotDiffFailures;
  }

  public void setRaiseSnapshotDiffFailures(Boolean raiseSnapshotDiffFailures) {
    this.raiseSnapshotDiffFailures = raiseSnapshotDiffFailures;
  }

  public String getDestinationCloudAccount() {
    return destinationCloudAccount;
  }

  public void setDestinationCloudAccount(String destinationCloudAccount) {
    this.destinationCloudAccount = destinationCloudAccount;
  }

  public Boolean getPreserveReplicationCount() {
    return preserveReplicationCount;
  }

  public void setPreserveReplicationCount(Boolean preserveReplicationCount) {
    this.preserveReplicationCount = preserveReplicationCount;
  }

  public Boolean getPreserveBlockSize() {
    return preserveBlockSize;
  }

  public void setPreserveBlockSize(Boolean preserveBlockSize) {
    this.preserveBlockSize = preserveBlockSize;
  }

  public Boolean getPreservePermissions() {
    return preservePermissions;
  }

  public void setPreservePermissions(Boolean preservePermissions) {
    this.preservePermissions = preservePermissions;
  }

  public Boolean getPreserveXAttrs() {
    return preserveXAttrs;
  }

  public void setPreserveXAttrs(Boolean preserveXAttrs) {
    this.preserveXAttrs = preserveXAttrs;
  }

  /**
   * Field-by-field value equality; the getClass() test means an instance of a subclass is never
   * equal to an instance of this class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsReplicationArguments that = (ApiHdfsReplicationArguments) o;
    // Guava's Objects.equal treats two nulls as equal and otherwise calls equals. A null field
    // therefore matches only null: a default dryRun of FALSE against an explicitly set null gives
    // false. exclusionFilters compares element by element in order.
    return Objects.equal(sourceService, that.sourceService) &&
        Objects.equal(sourcePath, that.sourcePath) &&
        Objects.equal(destinationPath, that.destinationPath) &&
        Objects.equal(mapreduceServiceName, that.mapreduceServiceName) &&
        Objects.equal(numMaps, that.numMaps) &&
        Objects.equal(userName, that.userName) &&
        Objects.equal(schedulerPoolName, that.schedulerPoolName) &&
        Objects.equal(sourceUser, that.sourceUser) &&
        Objects.equal(dryRun, that.dryRun) &&
        Objects.equal(bandwidthPerMap, that.bandwidthPerMap) &&
        Objects.equal(abortOnError, that.abortOnError) &&
        Objects.equal(removeMissingFiles, that.removeMissingFiles) &&
        Objects.equal(logPath, that.logPath) &&
        Objects.equal(skipChecksumChecks, that.skipChecksumChecks) &&
        Objects.equal(skipListingChecksumChecks, that.skipListingChecksumChecks) &&
        Objects.equal(skipTrash, that.skipTrash) &&
        Objects.equal(replicationStrategy, that.replicationStrategy) &&
        Objects.equal(exclusionFilters, that.exclusionFilters) &&
        Objects.equal(raiseSnapshotDiffFailures, that.raiseSnapshotDiffFailures) &&
        Objects.equal(destinationCloudAccount, that.destinationCloudAccount) &&
        Objects.equal(preserveReplicationCount, that.preserveReplicationCount) &&
        Objects.equal(preserveBlockSize, that.preserveBlockSize) &&
        Objects.equal(preservePermissions, that.preservePermissions) &&
        Objects.equal(preserveXAttrs, that.preserveXAttrs);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, which keeps equal objects at equal hash codes;
    // adding or dropping a field in only one of the two methods breaks that.
    return Objects.hashCode(sourceService, sourcePath, destinationPath, mapreduceServiceName, numMaps, userName, schedulerPoolName, sourceUser, dryRun, bandwidthPerMap, abortOnError, removeMissingFiles, logPath, skipChecksumChecks, skipListingChecksumChecks, skipTrash, replicationStrategy, exclusionFilters, raiseSnapshotDiffFailures, destinationCloudAccount, preserveReplicationCount, preserveBlockSize, preservePermissions, preserveXAttrs);
  }

  @Override
  public String toString() {
    // Produces text of the form ApiHdfsReplicationArguments{sourceService=..., sourcePath=...,
    // ...}; null fields are printed as null rather than omitted, because omitNullValues is never
    // called.
    return MoreObjects.toStringHelper(this)
        .add("sourceService", sourceService)
        .add("sourcePath", sourcePath)
        .add("destinationPath", destinationPath)
        .add("mapreduceServiceName", mapreduceServiceName)
        .add("numMaps", numMaps)
        .add("userName", userName)
        .add("schedulerPoolName", schedulerPoolName)
        .add("sourceUser", sourceUser)
        .add("dryRun", dryRun)
        .add("bandwidthPerMap", bandwidthPerMap)
        .add("abortOnError", abortOnError)
        .add("removeMissingFiles", removeMissingFiles)
        .add("logPath", logPath)
        .add("skipChecksumChecks", skipChecksumChecks)
        .add("skipListingChecksumChecks", skipListingChecksumChecks)
        .add("skipTrash", skipTrash)
        .add("replicationStrategy", replicationStrategy)
        .add("exclusionFilters", exclusionFilters)
        .add("raiseSnapshotDiffFailures", raiseSnapshotDiffFailures)
        .add("destinationCloudAccount", destinationCloudAccount)
        .add("preserveReplicationCount", preserveReplicationCount)
        .add("preserveBlockSize", preserveBlockSize)
        .add("preservePermissions", preservePermissions)
        .add("preserveXAttrs", preserveXAttrs)
        .toString();
  }
}
