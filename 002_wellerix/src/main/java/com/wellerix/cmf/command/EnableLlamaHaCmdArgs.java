/*
 * Holds the arguments for enabling Llama high availability: a llama2 host id and role name and a
 * zkIdForAutoFailover. Unlike the sibling argument classes, toStringHelper extends the superclass
 * helper, so inherited fields print too. equals and hashCode likewise combine the superclass
 * result with all three fields.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class EnableLlamaHaCmdArgs extends SvcCmdArgs {
    private String llama2HostId;
    private String llama2RoleName;
    private Long zkIdForAutoFailover;

    public String getLlama2HostId() {
        return llama2HostId;
    }

    public void setLlama2HostId(String llama2HostId) {
        this.llama2HostId = llama2HostId;
    }

    public String getLlama2RoleName() {
        return llama2RoleName;
    }

    public void setLlama2RoleName(String llama2RoleName) {
        this.llama2RoleName = llama2RoleName;
    }

    public Long getZkIdForAutoFailover() {
        return zkIdForAutoFailover;
    }

    public void setZkIdForAutoFailover(Long zkIdForAutoFailover) {
        this.zkIdForAutoFailover = zkIdForAutoFailover;
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // Extends the inherited helper instead of starting a new one, so superclass fields print
        // before these three.
        return super.toStringHelper()
                .add("llama2HostId", llama2HostId)
                .add("llama2RoleName", llama2RoleName)
                .add("zkIdForAutoFailover", zkIdForAutoFailover);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                llama2HostId, llama2RoleName, zkIdForAutoFailover);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Requiring the exact same class means an EnableLlamaRmCmdArgs never equals a plain
        // EnableLlamaHaCmdArgs, even when all shared fields match.
        if (getClass() != o.getClass()) {
            return false;
        }
        EnableLlamaHaCmdArgs that = (EnableLlamaHaCmdArgs) o;
        return super.equals(that) &&
                Objects.equal(llama2HostId, that.getLlama2HostId()) &&
                Objects.equal(llama2RoleName, that.getLlama2RoleName()) &&
                Objects.equal(zkIdForAutoFailover, that.getZkIdForAutoFailover());
    }
}
