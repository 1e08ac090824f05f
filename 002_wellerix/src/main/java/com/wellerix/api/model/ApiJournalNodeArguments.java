/*
 * Holds the three arguments for one journal node: a name, a host id and an edits directory,
 * serialized as journalNodeArguments. All three are plain nullable strings, and no constructor
 * sets them, so callers create the object empty and fill it through the setters. equals and
 * hashCode use all three fields, so the object can serve as a set or map key as long as it is not
 * changed afterwards.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "journalNodeArguments")
public class ApiJournalNodeArguments {
  private String jnName;
  /**
   * The host is referenced only by an id string; nothing here resolves it or checks that it
   * exists.
   */
  private String jnHostId;
  private String jnEditsDir;

  public ApiJournalNodeArguments() {
  }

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
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiJournalNodeArguments that = (ApiJournalNodeArguments) o;
    return Objects.equal(jnName, that.jnName) &&
        Objects.equal(jnHostId, that.jnHostId) &&
        Objects.equal(jnEditsDir, that.jnEditsDir);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(jnName, jnHostId, jnEditsDir);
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
