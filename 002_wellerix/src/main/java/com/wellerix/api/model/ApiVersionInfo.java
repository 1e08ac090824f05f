/*
 * A JAXB-mapped bean of build information: version, build timestamp, build user, git hash and a
 * snapshot flag. It is filled through the setters after the no-argument constructor. All five
 * fields take part in equality, hashing and the string form.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "versionInfo")
public class ApiVersionInfo {
  private String version;
  /**
   * The build timestamp is stored as a String, not a Date, so it is compared and printed exactly
   * as received, with no parsing.
   */
  private String buildTimestamp;
  private String buildUser;
  private String gitHash;
  /**
   * The boxed Boolean allows three states: true, false, and null for unset.
   */
  private Boolean snapshot;

  public ApiVersionInfo() {
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getBuildTimestamp() {
    return buildTimestamp;
  }

  public void setBuildTimestamp(String buildTimestamp) {
    this.buildTimestamp = buildTimestamp;
  }

  public String getBuildUser() {
    return buildUser;
  }

  public void setBuildUser(String buildUser) {
    this.buildUser = buildUser;
  }

  public String getGitHash() {
    return gitHash;
  }

  public void setGitHash(String gitHash) {
    this.gitHash = gitHash;
  }

  public Boolean getSnapshot() {
    return snapshot;
  }

  public void setSnapshot(Boolean snapshot) {
    this.snapshot = snapshot;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiVersionInfo that = (ApiVersionInfo) o;
    // Every field must match. Two infos with the same version but different git hashes are
    // unequal.
    return Objects.equal(version, that.version) &&
        Objects.equal(buildTimestamp, that.buildTimestamp) &&
        Objects.equal(buildUser, that.buildUser) &&
        Objects.equal(gitHash, that.gitHash) &&
        Objects.equal(snapshot, that.snapshot);
  }

  @Override
  public int hashCode() {
    // Lists the same five fields in the same order as equals.
    return Objects.hashCode(version, buildTimestamp, buildUser, gitHash, snapshot);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("version", version)
        .add("buildTimestamp", buildTimestamp)
        .add("buildUser", buildUser)
        .add("gitHash", gitHash)
        .add("snapshot", snapshot)
        .toString();
  }
}
