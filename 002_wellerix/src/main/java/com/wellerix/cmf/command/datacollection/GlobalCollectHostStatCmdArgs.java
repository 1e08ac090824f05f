/*
 * Holds the arguments for a global host statistics support bundle collection and passes the
 * GLOBAL_HOST_STATISTICS_SUPPORT_BUNDLE archive type to the parent. Its values are plain getters
 * and setters with no validation. endTime defaults to the moment of construction and roles to an
 * empty list. hashCode and equals extend the parent's versions with every field here, including
 * roles, while toStringHelper adds all of them except roles.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

public class GlobalCollectHostStatCmdArgs extends DiagnosticsDataUploadCmdArgs {

    private Instant startTime;

    private Instant endTime;


    private String clusterName;

    private List<String> roles = Lists.newArrayList();

    private long bundleSizeBytes;

    private boolean enableMonitorMetricsCollection;

    //Flag to enable estimation mode for this command.
    private boolean enableEstimation;

    public GlobalCollectHostStatCmdArgs() {
        super(DiagnosticsDataUploadHelper.ArchiveType.GLOBAL_HOST_STATISTICS_SUPPORT_BUNDLE);
        // startTime stays null until set, while endTime is fixed at construction time unless a
        // caller overrides it.
        this.endTime = Instant.now();
    }

    public Instant getStartTime() {
        return this.startTime;
    }

    public Instant getEndTime() {
        return this.endTime;
    }

    public String getClusterName() {
        return this.clusterName;
    }

    public long getBundleSizeBytes() {
        return this.bundleSizeBytes;
    }

    public boolean getEnableMonitorMetricsCollection() {
        return this.enableMonitorMetricsCollection;
    }

    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setBundleSizeBytes(long bundleSizeBytes) {
        this.bundleSizeBytes = bundleSizeBytes;
    }

    public void setEnableMonitorMetricsCollection(boolean enable) {
        this.enableMonitorMetricsCollection = enable;
    }

    public boolean isEnableEstimation() {
        return enableEstimation;
    }

    public void setEnableEstimation(boolean enableEstimation) {
        this.enableEstimation = enableEstimation;
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // roles is not added, so two instances that differ only in roles print the same text.
        return super.toStringHelper()
            .add("startTime", startTime)
            .add("endTime", endTime)
            .add("clusterName", clusterName)
            .add("bundleSizeBytes", bundleSizeBytes)
            .add("enableMonitorMetricsCollection", enableMonitorMetricsCollection)
            .add("enableEstimation", enableEstimation);
    }

    @Override
    public int hashCode() {
        // Mixes the parent hash with the same fields that equals compares, so equal instances
        // always produce equal hashes.
        return Objects.hashCode(super.hashCode(),
            startTime,
            endTime,
            clusterName,
            bundleSizeBytes,
            enableMonitorMetricsCollection,
            roles,
            enableEstimation);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The exact class check rejects subclasses and unrelated types, which makes the cast below
        // safe from ClassCastException.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlobalCollectHostStatCmdArgs that = (GlobalCollectHostStatCmdArgs) obj;
        // Objects.equal tolerates nulls, so two instances with a null startTime or clusterName
        // still compare equal on those fields.
        return super.equals(that)
            && Objects.equal(this.bundleSizeBytes, that.bundleSizeBytes)
            && Objects.equal(this.enableMonitorMetricsCollection, that.enableMonitorMetricsCollection)
            && Objects.equal(this.startTime, that.startTime)
            && Objects.equal(this.endTime, that.endTime)
            && Objects.equal(this.roles, that.roles)
            && Objects.equal(this.clusterName, that.clusterName)
            && Objects.equal(this.enableEstimation, that.enableEstimation);
    }

    /**
     * Stores the caller's list itself, so later changes to that list change these arguments;
     * passing null replaces the default empty list.
     */
    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getRoles() {
        return roles;
    }

}
