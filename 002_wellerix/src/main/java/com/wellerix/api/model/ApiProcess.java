/*
 * Carries a process's list of config file names as strings, bound by JAXB to the process root
 * element. Equality and hashing rest on that single list.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "process")
public class ApiProcess {
  /**
   * The list is stored and returned as the caller's own reference. Equality depends on order, so
   * the same files in a different order compare unequal.
   */
  private List<String> configFiles;

  public ApiProcess() {
  }

  public List<String> getConfigFiles() {
    return configFiles;
  }

  public void setConfigFiles(List<String> configFiles) {
    this.configFiles = configFiles;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiProcess that = (ApiProcess) o;
    return Objects.equal(configFiles, that.configFiles);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(configFiles);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("configFiles", configFiles)
        .toString();
  }
}
