/*
 * Wraps a single repository URL string so it can travel as its own JAXB root element,
 * remoteRepoUrl.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "remoteRepoUrl")
public class ApiRemoteRepoUrl {
  /**
   * The URL is kept as plain text with no parsing or validation. Equality is an exact string
   * match, so a trailing slash alone makes two values differ.
   */
  private String remoteRepoUrl;

  public ApiRemoteRepoUrl() {
  }

  public String getRemoteRepoUrl() {
    return remoteRepoUrl;
  }

  public void setRemoteRepoUrl(String remoteRepoUrl) {
    this.remoteRepoUrl = remoteRepoUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRemoteRepoUrl that = (ApiRemoteRepoUrl) o;
    return Objects.equal(remoteRepoUrl, that.remoteRepoUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(remoteRepoUrl);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("remoteRepoUrl", remoteRepoUrl)
        .toString();
  }
}
