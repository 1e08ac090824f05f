/*
 * Adds a llama1 host id and role name and a skipRestart flag to the Llama HA arguments;
 * skipRestart defaults to false. None of equals, hashCode or toStringHelper is overridden, so
 * these three fields are ignored by all of them.
 */
package com.wellerix.cmf.command;

public class EnableLlamaRmCmdArgs extends EnableLlamaHaCmdArgs {
    private String llama1HostId;
    private String llama1RoleName;
    private boolean skipRestart;

    public String getLlama1HostId() {
        return llama1HostId;
    }

    public void setLlama1HostId(String llama1HostId) {
        this.llama1HostId = llama1HostId;
    }

    public String getLlama1RoleName() {
        return llama1RoleName;
    }

    public void setLlama1RoleName(String llama1RoleName) {
        this.llama1RoleName = llama1RoleName;
    }

    public boolean getSkipRestart() {
        return skipRestart;
    }

    public void setSkipRestart(boolean skipRestart) {
        this.skipRestart = skipRestart;
    }
}
