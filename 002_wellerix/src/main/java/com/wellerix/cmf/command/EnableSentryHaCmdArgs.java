/*
 * Holds the arguments for enabling Sentry high availability: a new host id, a new role name, a
 * zkServiceId and optional rolling-restart arguments. The fields are public and marked
 * @JsonProperty. Jackson builds instances through the four-argument constructor; the
 * three-argument constructor delegates to it with null rrcArgs, and the no-argument constructor
 * leaves every field null. equals checks identity first, then the superclass and all four fields.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.SimpleRollingRestartClusterCmdArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class EnableSentryHaCmdArgs extends SvcCmdArgs {
    @JsonProperty
    public String newSentryHostId;

    @JsonProperty
    public String newSentryRoleName;

    @JsonProperty
    public Long zkServiceId;

    @JsonProperty
    public SimpleRollingRestartClusterCmdArgs rrcArgs;

    /**
     * Delegates with rrcArgs set to null, giving the same state that JSON without an rrcArgs
     * property produces by default.
     */
    public EnableSentryHaCmdArgs(String newSentryHostId,
            String newSentryRoleName, Long zkServiceId) {
        this(newSentryHostId, newSentryRoleName, zkServiceId, null);
    }

    /**
     * Assigns every parameter, so each of the four named JSON properties maps straight onto the
     * field of the same name.
     */
    @JsonCreator
    public EnableSentryHaCmdArgs(
            @JsonProperty("newSentryHostId") String newSentryHostId,
            @JsonProperty("newSentryRoleName") String newSentryRoleName,
            @JsonProperty("zkServiceId")Long zkServiceId,
            @JsonProperty("rrcArgs") SimpleRollingRestartClusterCmdArgs rrcArgs) {
        this.newSentryHostId = newSentryHostId;
        this.newSentryRoleName = newSentryRoleName;
        this.zkServiceId = zkServiceId;
        this.rrcArgs = rrcArgs;
    }

    /**
     * Leaves all four fields null for callers that fill them through the setters.
     */
    public EnableSentryHaCmdArgs() {

    }

    public String getNewSentryHostId() {
        return newSentryHostId;
    }

    public void setNewSentryHostId(String newSentryHostId) {
        this.newSentryHostId = newSentryHostId;
    }

    public String getNewSentryRoleName() {
        return newSentryRoleName;
    }

    public void setNewSentryRoleName(String newSentryRoleName) {
        this.newSentryRoleName = newSentryRoleName;
    }

    public Long getZkServiceId() {
        return zkServiceId;
    }

    public void setZkServiceId(Long zkServiceId) {
        this.zkServiceId = zkServiceId;
    }

    public SimpleRollingRestartClusterCmdArgs getRrcArgs() {
        return rrcArgs;
    }

    public void setRrcArgs(SimpleRollingRestartClusterCmdArgs rrcArgs) {
        this.rrcArgs = rrcArgs;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), newSentryHostId,
                newSentryRoleName, zkServiceId, rrcArgs);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // Starts a fresh helper, so superclass fields do not appear in the string.
        return MoreObjects.toStringHelper(this)
                .add("newSentryHostId", newSentryHostId)
                .add("newSentryRoleName", newSentryRoleName)
                .add("zkServiceId", zkServiceId)
                .add("rrcArgs", rrcArgs);
    }

    @Override
    public boolean equals(Object o) {
        // Returning early on the same object skips the superclass and field comparisons.
        if (this == o) {
            return true;
        }
        if (null == o || getClass() != o.getClass()) {
            return false;
        }
        EnableSentryHaCmdArgs that = (EnableSentryHaCmdArgs) o;
        // Reads the other object's fields directly rather than through getters; the class check
        // above guarantees it is this exact type.
        return super.equals(that)
                && Objects.equal(this.newSentryHostId, that.newSentryHostId)
                && Objects.equal(this.newSentryRoleName, that.newSentryRoleName)
                && Objects.equal(this.zkServiceId, that.zkServiceId)
                && Objects.equal(this.rrcArgs, that.rrcArgs);
    }
}
