/*
 * Holds the arguments for enabling Rm high availability: a new host id, a new role name and a
 * zkIdForAutoFailover. All three fields start null and are set through plain setters. equals and
 * hashCode both combine the superclass result with all three fields, so they agree with each
 * other.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class EnableRmHaCmdArgs extends SvcCmdArgs {

    private String newRmHostId;
    private String newRmRoleName;
    private Long zkIdForAutoFailover;

    public String getNewRmHostId() {
        return newRmHostId;
    }

    public void setNewRmHostId(String newRmHostId) {
        this.newRmHostId = newRmHostId;
    }

    public String getNewRmRoleName() {
        return newRmRoleName;
    }

    public void setNewRmRoleName(String newRmRoleName) {
        this.newRmRoleName = newRmRoleName;
    }


    public Long getZkIdForAutoFailover() {
        return zkIdForAutoFailover;
    }

    public void setZkIdForAutoFailover(Long zkIdForAutoFailover) {
        this.zkIdForAutoFailover = zkIdForAutoFailover;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                newRmHostId, newRmRoleName, zkIdForAutoFailover);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // Only these three fields print; super.toStringHelper() is not called, so inherited state
        // is left out.
        return MoreObjects.toStringHelper(this)
        .add("newRmHostId", newRmHostId)
        .add("newRmRoleName", newRmRoleName)
        .add("zkIdForAutoFailover", zkIdForAutoFailover);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Requiring the exact same class keeps equals symmetric against any subclass.
        if (getClass() != o.getClass()) {
            return false;
        }
        EnableRmHaCmdArgs that = (EnableRmHaCmdArgs) o;
        return super.equals(that) &&
                Objects.equal(newRmHostId, that.getNewRmHostId()) &&
                Objects.equal(newRmRoleName, that.getNewRmRoleName()) &&
                Objects.equal(zkIdForAutoFailover, that.getZkIdForAutoFailover());
    }

}
