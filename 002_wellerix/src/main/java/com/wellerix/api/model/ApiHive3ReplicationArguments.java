/*
 * Holds the settings for one replication policy as a mutable JAXB bean with the root element
 * hive3ReplicationArguments. It has only a no-argument constructor, so every field starts null and
 * is set one at a time through setters or by a binder. Fields cover the source service reference,
 * schedule and names, run-as user, free-form options, operation strings, Boolean switches and two
 * Integer tuning values. equals, hashCode and toString each walk all nineteen fields in the same
 * declaration order. A field added later must be added to all three methods, or equal objects
 * could hash differently or print incompletely.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationArguments")
public class ApiHive3ReplicationArguments {
  /**
   * Nested enum with two constants for the policy's status, held in the status field. Its name is
   * used as PolicyStatus from outside this class.
   */
  public enum PolicyStatus {
    ENABLED,
    FAILED_ADMIN;
  }

  /**
   * Reference to the source service. Equality of these arguments depends on ApiServiceRef's own
   * equals.
   */
  private ApiServiceRef sourceHiveService;
  /**
   * The schedule, policy, database and run-as strings are stored verbatim. Nothing here checks
   * their format or emptiness, and a null is not the same as an empty string in equals.
   */
  private String scheduleClause;
  private String policyName;
  private String sourceDbName;
  private String targetDbName;
  private PolicyStatus status;
  private String runAs;
  /**
   * The map is stored and returned by reference, with no copy. Map.equals compares entries
   * regardless of order, so two option maps with the same pairs in different insertion order are
   * equal.
   */
  private Map<String, String> policyOptions;
  /**
   * Operation strings are kept as free text, not enums, so any value is accepted and compared
   * exactly, including case.
   */
  private String hiveOp;
  private String hiveUpdateOp;
  /**
   * The replication switches are boxed Booleans. Null, TRUE and FALSE are three distinct states
   * for equals and hashCode, so an unset switch never equals an explicit false.
   */
  private Boolean atlasReplication;
  private Boolean rangerReplication;
  private Boolean externalTableReplication;
  /**
   * Stored as given. It is compared alongside externalTableReplication, but nothing here ties the
   * two together or requires one when the other is set.
   */
  private String externalTableBaseDir;
  private Boolean distcpOnTarget;
  /**
   * Boxed Integers, so null means unset. No range is enforced, and zero or negative values are
   * kept as given.
   */
  private Integer numMaps;
  private Integer bandwidthPerMap;
  /**
   * Boxed flags with the same three-state behaviour as the other switches.
   */
  private Boolean excludeSource;
  private Boolean excludeTarget;

  /**
   * Every field, including status and policyOptions, is null after construction.
   */
  public ApiHive3ReplicationArguments() {
  }

  public ApiServiceRef getSourceHiveService() {
    return sourceHiveService;
  }

  public void setSourceHiveService(ApiServiceRef sourceHiveService) {
    this.sourceHiveService = sourceHiveService;
  }

  public String getScheduleClause() {
    return scheduleClause;
  }

  public void setScheduleClause(String scheduleClause) {
    this.scheduleClause = scheduleClause;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public String getSourceDbName() {
    return sourceDbName;
  }

  public void setSourceDbName(String sourceDbName) {
    this.sourceDbName = sourceDbName;
  }

  public String getTargetDbName() {
    return targetDbName;
  }

  public void setTargetDbName(String targetDbName) {
    this.targetDbName = targetDbName;
  }

  public PolicyStatus getStatus() {
    return status;
  }

  public void setStatus(PolicyStatus status) {
    this.status = status;
  }

  public String getRunAs() {
    return runAs;
  }

  public void setRunAs(String runAs) {
    this.runAs = runAs;
  }

  /**
   * Returns the live map; putting entries into it changes this object's hashCode.
   */
  public Map<String, String> getPolicyOptions() {
    return policyOptions;
  }

  public void setPolicyOptions(Map<String, String> policyOptions) {
    this.policyOptions = policyOptions;
  }

  public String getHiveOp() {
    return hiveOp;
  }

  public void setHiveOp(String hiveOp) {
    this.hiveOp = hiveOp;
  }

  public String getHiveUpdateOp() {
    return hiveUpdateOp;
  }

  public void setHiveUpdateOp(String hiveUpdateOp) {
    this.hiveUpdateOp = hiveUpdateOp;
  }

  public Boolean getAtlasReplication() {
    return atlasReplication;
  }

  public void setAtlasReplication(Boolean atlasReplication) {
    this.atlasReplication = atlasReplication;
  }

  public Boolean getRangerReplication() {
    return rangerReplication;
  }

  public void setRangerReplication(Boolean rangerReplication) {
    this.rangerReplication = rangerReplication;
  }

  public Boolean getExternalTableReplication() {
    return externalTableReplication;
  }

  public void setExternalTableReplication(Boolean externalTableReplication) {
    this.externalTableReplication = externalTableReplication;
  }

  public String getExternalTableBaseDir() {
    return externalTableBaseDir;
  }

  public void setExternalTableBaseDir(String externalTableBaseDir) {
    this.externalTableBaseDir = externalTableBaseDir;
  }

  public Boolean getDistcpOnTarget() {
    return distcpOnTarget;
  }

  public void setDistcpOnTarget(Boolean distcpOnTarget) {
    this.distcpOnTarget = distcpOnTarget;
  }

  public Integer getNumMaps() {
    return numMaps;
  }

  public void setNumMaps(Integer numMaps) {
    this.numMaps = numMaps;
  }

  public Integer getBandwidthPerMap() {
    return bandwidthPerMap;
  }

  public void setBandwidthPerMap(Integer bandwidthPerMap) {
    this.bandwidthPerMap = bandwidthPerMap;
  }

  public Boolean getExcludeSource() {
    return excludeSource;
  }

  public void setExcludeSource(Boolean excludeSource) {
    this.excludeSource = excludeSource;
  }

  public Boolean getExcludeTarget() {
    return excludeTarget;
  }

  public void setExcludeTarget(Boolean excludeTarget) {
    this.excludeTarget = excludeTarget;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationArguments that = (ApiHive3ReplicationArguments) o;
    // Every field must match. Nested objects compare through their own equals, the map through
    // Map.equals, and enums by identity.
    return Objects.equal(sourceHiveService, that.sourceHiveService) &&
        Objects.equal(scheduleClause, that.scheduleClause) &&
        Objects.equal(policyName, that.policyName) &&
        Objects.equal(sourceDbName, that.sourceDbName) &&
        Objects.equal(targetDbName, that.targetDbName) &&
        Objects.equal(status, that.status) &&
        Objects.equal(runAs, that.runAs) &&
        Objects.equal(policyOptions, that.policyOptions) &&
        Objects.equal(hiveOp, that.hiveOp) &&
        Objects.equal(hiveUpdateOp, that.hiveUpdateOp) &&
        Objects.equal(atlasReplication, that.atlasReplication) &&
        Objects.equal(rangerReplication, that.rangerReplication) &&
        Objects.equal(externalTableReplication, that.externalTableReplication) &&
        Objects.equal(externalTableBaseDir, that.externalTableBaseDir) &&
        Objects.equal(distcpOnTarget, that.distcpOnTarget) &&
        Objects.equal(numMaps, that.numMaps) &&
        Objects.equal(bandwidthPerMap, that.bandwidthPerMap) &&
        Objects.equal(excludeSource, that.excludeSource) &&
        Objects.equal(excludeTarget, that.excludeTarget);
  }

  @Override
  public int hashCode() {
    // Guava builds the hash from the arguments in this order, matching the field order used by
    // equals, so equal objects hash the same.
    return Objects.hashCode(sourceHiveService, scheduleClause, policyName, sourceDbName, targetDbName, status, runAs, policyOptions, hiveOp, hiveUpdateOp, atlasReplication, rangerReplication, externalTableReplication, externalTableBaseDir, distcpOnTarget, numMaps, bandwidthPerMap, excludeSource, excludeTarget);
  }

  @Override
  public String toString() {
    // The options map and nested service reference print through their own toString, so large maps
    // produce long output.
    return MoreObjects.toStringHelper(this)
        .add("sourceHiveService", sourceHiveService)
        .add("scheduleClause", scheduleClause)
        .add("policyName", policyName)
        .add("sourceDbName", sourceDbName)
        .add("targetDbName", targetDbName)
        .add("status", status)
        .add("runAs", runAs)
        .add("policyOptions", policyOptions)
        .add("hiveOp", hiveOp)
        .add("hiveUpdateOp", hiveUpdateOp)
        .add("atlasReplication", atlasReplication)
        .add("rangerReplication", rangerReplication)
        .add("externalTableReplication", externalTableReplication)
        .add("externalTableBaseDir", externalTableBaseDir)
        .add("distcpOnTarget", distcpOnTarget)
        .add("numMaps", numMaps)
        .add("bandwidthPerMap", bandwidthPerMap)
        .add("excludeSource", excludeSource)
        .add("excludeTarget", excludeTarget)
        .toString();
  }
}
