package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Describes one journal node to create when enabling NameNode high availability: its name, its
 * host and its edits directory.
 */
public class EnableNnHaJnArgs {
  /*
   * The name of the journal node; may be null to let a name be generated.
   */
  private String jnName;

  /*
   * The hostId upon which the journal node should be created
   */
  private String jnHostId;

  /*
   * The edits directory of the journal node; null to use the common base directory
   */
  private String jnEditsDir;

  public String getJnName() {
    return jnName;
  }

  public void setJnName(String jnName) {
    this.jnName = jnName;
  }

  public String getJnHostId() {
    return jnHostId;
  }

  public void setJnHostId(String jnHostId) {
    this.jnHostId = jnHostId;
  }

  public String getJnEditsDir() {
    return jnEditsDir;
  }

  public void setJnEditsDir(String jnEditsDir) {
    this.jnEditsDir = jnEditsDir;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(jnName, jnHostId, jnEditsDir);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EnableNnHaJnArgs)) {
      return false;
    }
    EnableNnHaJnArgs other = (EnableNnHaJnArgs) o;
    return Objects.equal(jnName, other.jnName)
        && Objects.equal(jnHostId, other.jnHostId)
        && Objects.equal(jnEditsDir, other.jnEditsDir);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("jnName", jnName)
        .add("jnHostId", jnHostId)
        .add("jnEditsDir", jnEditsDir)
        .toString();
  }
}
