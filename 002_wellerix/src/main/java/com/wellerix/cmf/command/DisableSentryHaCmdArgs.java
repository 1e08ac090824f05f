/*
 * Carries the arguments for disabling Sentry high availability: an activeSentryRoleId and optional
 * rolling-restart arguments. Jackson builds instances through the two-argument constructor. The
 * other two constructors leave rrcArgs, or both fields, null, and callers fill them through the
 * setters. equals and hashCode both combine the superclass result with these two fields, so the
 * two methods stay consistent with each other.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.SimpleRollingRestartClusterCmdArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class DisableSentryHaCmdArgs extends SvcCmdArgs {
    @JsonProperty
    public Long activeSentryRoleId;

    @JsonProperty
    public SimpleRollingRestartClusterCmdArgs rrcArgs;

    /**
     * Jackson deserializes through this constructor; by default a property missing from the JSON
     * arrives here as null.
     */
    @JsonCreator
    public DisableSentryHaCmdArgs(
            @JsonProperty("activeSentryRoleId") Long activeSentryRoleId,
            @JsonProperty("rrcArgs") SimpleRollingRestartClusterCmdArgs rrcArgs) {
        this.activeSentryRoleId = activeSentryRoleId;
        this.rrcArgs = rrcArgs;
    }

    /**
     * Leaves rrcArgs null, which Objects.equal and Objects.hashCode treat as an ordinary value.
     */
    public DisableSentryHaCmdArgs(Long activeSentryRoleId) {
        this.activeSentryRoleId = activeSentryRoleId;
    }

    public DisableSentryHaCmdArgs() {

    }

    public Long getActiveSentryRoleId() {
        return activeSentryRoleId;
    }

    public void setActiveSentryRoleId(Long roleId) {
        this.activeSentryRoleId = roleId;
    }

    public SimpleRollingRestartClusterCmdArgs getRrcArgs() {
        return rrcArgs;
    }

    public void setRrcArgs(SimpleRollingRestartClusterCmdArgs rrcArgs) {
        this.rrcArgs = rrcArgs;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), activeSentryRoleId, rrcArgs);
    }

    /**
     * Starts a new helper instead of calling super.toStringHelper(), so inherited fields do not
     * appear in the string.
     */
    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("activeSentryRoleId", activeSentryRoleId)
                .add("rrcArgs", rrcArgs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requiring the exact same class means no subclass instance can equal this one, which
        // keeps equals symmetric.
        if (null == o || getClass() != o.getClass()) {
            return false;
        }
        DisableSentryHaCmdArgs that = (DisableSentryHaCmdArgs) o;
        return super.equals(that) && Objects.equal(this.activeSentryRoleId, that.activeSentryRoleId)
                && Objects.equal(this.rrcArgs, that.rrcArgs);
    }
}
