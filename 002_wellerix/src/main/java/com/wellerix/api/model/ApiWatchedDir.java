/*
 * A JAXB-mapped holder for a single directory path string. Equality, hashing and the string form
 * all use that path.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "watchedDir")
public class ApiWatchedDir {
  private String path;

  public ApiWatchedDir() {
  }

  public ApiWatchedDir(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiWatchedDir that = (ApiWatchedDir) o;
    // Paths compare as plain strings with no normalisation, so "/a/b" and "/a/b/" are different
    // directories here.
    return Objects.equal(path, that.path);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(path);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("path", path)
        .toString();
  }
}
