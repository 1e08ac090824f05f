/*
 * Carries the mode and cluster name for a credential deletion command, with value-based equality
 * that also includes whatever the superclass compares.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.DeleteCredentialsMode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Arguments for DeleteCredentials command.
 */
public class DeleteCredentialsCmdArgs extends CmdArgs {

  private DeleteCredentialsMode mode;
  private String clusterName;

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
            .add("mode", mode)
            .add("clusterName", clusterName);
  }

  @Override
  public int hashCode() {
    // Mixes in the superclass hash so it stays consistent with equals, which also requires
    // super.equals.
    return Objects.hashCode(super.hashCode(), mode, clusterName);
  }

  @Override
  public boolean equals(Object obj) {
    // Comparing exact classes means an instance of a subclass never equals this one, even with the
    // same field values.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    final DeleteCredentialsCmdArgs other = (DeleteCredentialsCmdArgs) obj;
    return super.equals(other) &&
            Objects.equal(this.mode, other.getMode()) &&
            Objects.equal(this.clusterName, other.getClusterName());
  }

  /**
   * @return the mode
   */
  public DeleteCredentialsMode getMode() {
    return mode;
  }

  /**
   * @param credsToDelete the mode to set
   */
  public void setMode(DeleteCredentialsMode credsToDelete) {
    this.mode = credsToDelete;
  }

  /**
   * @return the clusterName
   */
  public String getClusterName() {
    return clusterName;
  }

  /**
   * @param cluster the cluster name to set
   */
  public void setClusterName(String cluster) {
    this.clusterName = cluster;
  }
}
