/*
 * Carries three string arguments, a remote repository URL, a Docker registry and a control-plane
 * UUID, bound to the XML element generateCopyDockerArgs. All three are plain mutable strings with
 * no validation here, and all take part in equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "generateCopyDockerArgs")
public class ApiGenerateCopyDockerArgs {
  /**
   * Stored as a raw string; nothing here parses it or checks that it is a URL.
   */
  private String remoteRepoUrl;
  private String dockerRegistry;
  /**
   * Held as a string rather than a java.util.UUID, so any text is accepted.
   */
  private String controlPlaneUuid;

  public ApiGenerateCopyDockerArgs() {
  }

  public String getRemoteRepoUrl() {
    return remoteRepoUrl;
  }

  public void setRemoteRepoUrl(String remoteRepoUrl) {
    this.remoteRepoUrl = remoteRepoUrl;
  }

  public String getDockerRegistry() {
    return dockerRegistry;
  }

  public void setDockerRegistry(String dockerRegistry) {
    this.dockerRegistry = dockerRegistry;
  }

  public String getControlPlaneUuid() {
    return controlPlaneUuid;
  }

  public void setControlPlaneUuid(String controlPlaneUuid) {
    this.controlPlaneUuid = controlPlaneUuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiGenerateCopyDockerArgs that = (ApiGenerateCopyDockerArgs) o;
    // Comparison is exact and case-sensitive, so two registries that differ only in case are
    // unequal.
    return Objects.equal(remoteRepoUrl, that.remoteRepoUrl) &&
        Objects.equal(dockerRegistry, that.dockerRegistry) &&
        Objects.equal(controlPlaneUuid, that.controlPlaneUuid);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal argument sets hash alike.
    return Objects.hashCode(remoteRepoUrl, dockerRegistry, controlPlaneUuid);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("remoteRepoUrl", remoteRepoUrl)
        .add("dockerRegistry", dockerRegistry)
        .add("controlPlaneUuid", controlPlaneUuid)
        .toString();
  }
}
