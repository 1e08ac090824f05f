/*
 * Carries the arguments for Hive 3 replication commands: a source cluster reference, policy and
 * database names, schedule and run-as settings, replication flags with defaults, map count and
 * per-map bandwidth, policy options, the requested operation and update kind, and query limits.
 * Hive3ClusterRef names the source service and is held in sourceRef, which the source-cluster
 * accessors read and write in place. toStringHelper, equals and hashCode cover every field. The
 * copy constructor builds a new sourceRef but shares the policyOptions map.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Map;

public class Hive3ReplicationCmdArgs extends SvcCmdArgs {
  /**
   * Value object naming the source peer, cluster and service; equality and hashing use all five
   * public fields, so two refs built separately from the same strings are equal.
   */
  public static class Hive3ClusterRef {
    public String peerName;
    public String clusterName;
    public String serviceName;
    public String serviceDisplayName;
    public String serviceType;

    /**
     * Protected so a subclass can append fields; toString is final and always renders whatever
     * this returns.
     */
    protected MoreObjects.ToStringHelper toStringHelper() {
      return MoreObjects.toStringHelper(this)
              .add("peerName", peerName)
              .add("clusterName", clusterName)
              .add("serviceName", serviceName)
              .add("serviceDisplayName", serviceDisplayName)
              .add("serviceType", serviceType);
    }

    @Override
    public final String toString() {
      MoreObjects.ToStringHelper helper = toStringHelper();
      return helper.toString();
    }

    @Override
    public boolean equals(Object obj) {
      // Equality depends first on a class check; the cast after it assumes that check has already
      // rejected objects of other types.
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      } else {
        // Reached only when both objects have exactly the same runtime class, so an instance of a
        // subclass of Hive3ClusterRef never equals a plain instance.
        Hive3ClusterRef that = (Hive3ClusterRef) obj;
        return Objects.equal(this.peerName, that.peerName)
                && Objects.equal(this.clusterName, that.clusterName)
                && Objects.equal(this.serviceName, that.serviceName)
                && Objects.equal(this.serviceDisplayName, that.serviceDisplayName)
                && Objects.equal(this.serviceType, that.serviceType);
      }
    }

    @Override
    public int hashCode() {
      // The hash uses the same fields as equals so the two stay consistent.
      return Objects.hashCode(new Object[]{this.peerName,
                                           this.clusterName, this.serviceName,
                                           this.serviceDisplayName, this.serviceType});
    }
  }

  /**
   * Value set for the status field; this class only stores, copies, prints and compares it.
   */
  public enum PolicyStatus {
    ENABLED,
    DISABLED,
    FAILED_ADMIN,
  }

  /**
   * Selects the requested operation through hiveOp; like the other enums here, it is only stored,
   * copied, printed and compared.
   */
  public enum HiveReplOperations {
    CREATE_SCHEDULE,
    DELETE_SCHEDULE,
    ALTER_SCHEDULE,
    EXECUTE_SCHEDULE,
    QUERY_SCHEDULED_QUERIES,
    QUERY_SCHEDULED_EXECUTIONS,
    QUERY_REPLICATION_METRICS,
  }

  /**
   * Stored in hiveUpdateOp next to hiveOp, so one args object can name both an operation and an
   * update kind.
   */
  public enum HiveReplUpdateOp {
    UPDATE_STATUS,
    UPDATE_SCHEDULE_CLAUSE,
    UPDATE_RUN_AS,
    UPDATE_OPTIONS
  }

  /**
   * Left null by the no-arg constructor; the source-cluster getters and setters dereference it, so
   * setSourceRef must come first or they throw NullPointerException.
   */
  private Hive3ClusterRef sourceRef;
  private String scheduleClause;
  private String policyName;
  private String sourceDbName;
  private String targetDbName;
  private PolicyStatus status;
  private Boolean atlasReplication;
  private Boolean rangerReplication;
  /**
   * Defaults to true on a fresh object; the copy constructor replaces it with the source's value,
   * null included.
   */
  private Boolean externalTableReplication = true;
  private String externalTableBaseDir;
  private Boolean distcpOnTarget = true;
  /**
   * numMaps starts at 20 and bandwidthPerMap at 100 until a setter or the copy constructor
   * overwrites them.
   */
  private Integer numMaps = 20;
  private Integer bandwidthPerMap = 100;
  private String runAs;
  /**
   * Map stored by reference: setPolicyOptions, getPolicyOptions and the copy constructor all hand
   * out the same map object.
   */
  private Map<String, String> policyOptions;
  /**
   * Both exclude flags default to false rather than null.
   */
  private Boolean excludeSource = false;
  private Boolean excludeTarget = false;

  /**
   * Operation and update kind are independent fields, and either may be null.
   */
  private Hive3ReplicationCmdArgs.HiveReplOperations hiveOp;
  private Hive3ReplicationCmdArgs.HiveReplUpdateOp hiveUpdateOp;

  /**
   * The three limit fields have no default and stay null until set.
   */
  private Boolean limitEnabledPolicies;
  private Integer limitResults;
  private Long limitStartTime;

  /**
   * Leaves sourceRef null and all other fields at their initializer values.
   */
  public Hive3ReplicationCmdArgs() {
  }

  /**
   * Needs that.sourceRef to be non-null, or the field reads below throw NullPointerException. A
   * fresh Hive3ClusterRef is filled field by field, so later setSourceCluster calls on the copy
   * leave the original untouched.
   */
  public Hive3ReplicationCmdArgs(Hive3ReplicationCmdArgs that) {
    this.sourceRef = new Hive3ClusterRef();
    this.sourceRef.peerName = that.sourceRef.peerName;
    this.sourceRef.clusterName = that.sourceRef.clusterName;
    this.sourceRef.serviceName = that.sourceRef.serviceName;
    this.sourceRef.serviceDisplayName = that.sourceRef.serviceDisplayName;
    this.sourceRef.serviceType = that.sourceRef.serviceType;
    this.scheduleClause = that.scheduleClause;
    this.policyName = that.policyName;
    this.sourceDbName = that.sourceDbName;
    this.targetDbName = that.targetDbName;
    this.status = that.status;
    this.atlasReplication = that.atlasReplication;
    this.rangerReplication = that.rangerReplication;
    this.externalTableReplication = that.externalTableReplication;
    this.externalTableBaseDir = that.externalTableBaseDir;
    this.distcpOnTarget = that.distcpOnTarget;
    this.numMaps = that.numMaps;
    this.bandwidthPerMap = that.bandwidthPerMap;
    this.runAs = that.runAs;
    this.hiveOp = that.hiveOp;
    this.hiveUpdateOp = that.hiveUpdateOp;
    // Only the map reference is copied, so edits to the map through either object show in both.
    this.policyOptions = that.policyOptions;
    this.limitEnabledPolicies = that.limitEnabledPolicies;
    this.limitResults = that.limitResults;
    this.limitStartTime = that.limitStartTime;
    this.excludeSource = that.excludeSource;
    this.excludeTarget = that.excludeTarget;
  }

  /**
   * The source-cluster accessors from here on read or write sourceRef's public fields directly.
   */
  public String getSourceClusterPeerName() {
    return sourceRef.peerName;
  }

  public void setSourceClusterPeerName(String peerName) {
    sourceRef.peerName = peerName;
  }

  public String getSourceClusterName() {
    return sourceRef.clusterName;
  }

  public void setSourceClusterName(String clusterName) {
    sourceRef.clusterName = clusterName;
  }

  public String getSourceClusterServiceName() {
    return sourceRef.serviceName;
  }

  public void setSourceClusterServiceName(String serviceName) {
    sourceRef.serviceName = serviceName;
  }

  public String getSourceClusterServiceDisplayName() {
    return sourceRef.serviceDisplayName;
  }

  public void setSourceClusterServiceDisplayName(String serviceDisplayName) {
    sourceRef.serviceDisplayName = serviceDisplayName;
  }

  public String getSourceClusterServiceType() {
    return sourceRef.serviceType;
  }

  public void setSourceClusterServiceType(String serviceType) {
    sourceRef.serviceType = serviceType;
  }

  /**
   * Returns the live ref; changing its fields changes what the source-cluster getters return and
   * what equals compares.
   */
  public Hive3ClusterRef getSourceRef() {
    return sourceRef;
  }

  /**
   * Stores the given ref as is; passing null makes the source-cluster accessors throw
   * NullPointerException.
   */
  public void setSourceRef(Hive3ClusterRef sourceRef) {
    this.sourceRef = sourceRef;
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

  /**
   * The replication flags are Boolean, so callers that unbox them must handle null, which is the
   * starting value of atlasReplication and rangerReplication.
   */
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

  public String getRunAs() {
    return runAs;
  }

  public void setRunAs(String runAs) {
    this.runAs = runAs;
  }

  public Map<String, String> getPolicyOptions() {
    return policyOptions;
  }

  public void setPolicyOptions(Map<String, String> policyOptions) {
    this.policyOptions = policyOptions;
  }

  public Hive3ReplicationCmdArgs.HiveReplOperations getHiveOp() {
    return hiveOp;
  }

  public void setHiveOp(
      Hive3ReplicationCmdArgs.HiveReplOperations hiveOp) {
    this.hiveOp = hiveOp;
  }

  public Hive3ReplicationCmdArgs.HiveReplUpdateOp getHiveUpdateOp() {
    return hiveUpdateOp;
  }

  public void setHiveUpdateOp(
      Hive3ReplicationCmdArgs.HiveReplUpdateOp hiveUpdateOp) {
    this.hiveUpdateOp = hiveUpdateOp;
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

  /**
   * Appends every field of this class after the superclass's entries; sourceRef prints through
   * Hive3ClusterRef's final toString.
   */
  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper().add("sourceRef", sourceRef)
            .add("scheduleClause", scheduleClause)
            .add("policyName", policyName)
            .add("sourceDbName", sourceDbName)
            .add("targetDbName", targetDbName)
            .add("status", status)
            .add("atlasReplication", atlasReplication)
            .add("rangerReplication", rangerReplication)
            .add("externalTableReplication", externalTableReplication)
            .add("externalTableBaseDir", externalTableBaseDir)
            .add("distcpOnTarget", distcpOnTarget)
            .add("numMaps", numMaps)
            .add("bandwidthPerMap", bandwidthPerMap)
            .add("runAs", runAs)
            .add("hiveOp", hiveOp)
            .add("hiveUpdateOp", hiveUpdateOp)
            .add("policyOptions", policyOptions)
            .add("limitEnabledPolicies", limitEnabledPolicies)
            .add("limitResults", limitResults)
            .add("limitStartTime", limitStartTime)
            .add("excludeSource", excludeSource)
            .add("excludeTarget", excludeTarget);
  }

  @Override
  public boolean equals(Object obj) {
    // A false from the superclass comparison ends the check; otherwise two objects that differ
    // only in numMaps, 20 against 30, still come out unequal at the numMaps test below.
    if (!super.equals(obj)) {
      return false;
    } else {
      // Reached only after the superclass comparison returned true; if that comparison accepted an
      // object of another class, this cast would throw ClassCastException.
      Hive3ReplicationCmdArgs that = (Hive3ReplicationCmdArgs) obj;
      // Every field is compared here, matching the fields that hashCode uses.
      return Objects.equal(this.sourceRef, that.sourceRef)
              && Objects.equal(this.scheduleClause, that.scheduleClause)
              && Objects.equal(this.policyName, that.policyName)
              && Objects.equal(this.sourceDbName, that.sourceDbName)
              && Objects.equal(this.targetDbName, that.targetDbName)
              && Objects.equal(this.status, that.status)
              && Objects.equal(this.atlasReplication, that.atlasReplication)
              && Objects.equal(this.rangerReplication, that.rangerReplication)
              && Objects.equal(this.externalTableReplication, that.externalTableReplication)
              && Objects.equal(this.externalTableBaseDir, that.externalTableBaseDir)
              && Objects.equal(this.distcpOnTarget, that.distcpOnTarget)
              && Objects.equal(this.numMaps, that.numMaps)
              && Objects.equal(this.bandwidthPerMap, that.bandwidthPerMap)
              && Objects.equal(this.runAs, that.runAs)
              && Objects.equal(this.hiveOp, that.hiveOp)
              && Objects.equal(this.hiveUpdateOp, that.hiveUpdateOp)
              && Objects.equal(this.policyOptions, that.policyOptions)
              && Objects.equal(this.limitEnabledPolicies, that.limitEnabledPolicies)
              && Objects.equal(this.limitResults, that.limitResults)
              && Objects.equal(this.limitStartTime, that.limitStartTime)
              && Objects.equal(this.excludeSource, that.excludeSource)
              && Objects.equal(this.excludeTarget, that.excludeTarget);
    }
  }

  /**
   * super.hashCode is folded in first, matching the use of super.equals in equals; the field order
   * differs from equals, but only which fields are included matters for consistency.
   */
  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal objects have equal hashes.
    return Objects
            .hashCode(new Object[]{super.hashCode(), this.sourceRef,
                                   this.scheduleClause, this.policyName,
                                   this.sourceDbName, this.targetDbName,
                                   this.status, this.atlasReplication,
                                   this.externalTableReplication,
                                   this.externalTableBaseDir,
                                   this.distcpOnTarget, this.numMaps,
                                   this.bandwidthPerMap,
                                   this.rangerReplication, this.runAs,
                                   this.hiveOp, this.hiveUpdateOp,
                                   this.excludeSource, this.excludeTarget,
                                   this.policyOptions, this.limitEnabledPolicies,
                                   this.limitResults, this.limitStartTime});
  }

  /**
   * limitEnabledPolicies, limitResults and limitStartTime are only stored here; they take part in
   * toString, equals and hashCode like every other field.
   */
  public Boolean getLimitEnabledPolicies() {
    return limitEnabledPolicies;
  }

  public void setLimitEnabledPolicies(Boolean limitEnabledPolicies) {
    this.limitEnabledPolicies = limitEnabledPolicies;
  }

  public Integer getLimitResults() {
    return limitResults;
  }

  public void setLimitResults(Integer limitResults) {
    this.limitResults = limitResults;
  }

  public Long getLimitStartTime() {
    return limitStartTime;
  }

  public void setLimitStartTime(Long limitStartTime) {
    this.limitStartTime = limitStartTime;
  }
}
