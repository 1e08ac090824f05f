/*
 * Bundles three nullable strings and one list of strings as the XML root element
 * disableNnHaArguments. Setters store the given references as they are and getters return them, so
 * a list passed to setSnnCheckpointDirList can still be changed by the caller afterwards. equals,
 * hashCode and toString each cover all four fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "disableNnHaArguments")
public class ApiDisableNnHaArguments {
  private String activeNnName;
  private String snnHostId;
  /**
   * List equality depends on order, so the same directories in a different order make two
   * instances unequal and usually give them different hashes.
   */
  private List<String> snnCheckpointDirList;
  private String snnName;

  public ApiDisableNnHaArguments() {
  }

  public String getActiveNnName() {
    return activeNnName;
  }

  public void setActiveNnName(String activeNnName) {
    this.activeNnName = activeNnName;
  }

  public String getSnnHostId() {
    return snnHostId;
  }

  public void setSnnHostId(String snnHostId) {
    this.snnHostId = snnHostId;
  }

  public List<String> getSnnCheckpointDirList() {
    return snnCheckpointDirList;
  }

  public void setSnnCheckpointDirList(List<String> snnCheckpointDirList) {
    this.snnCheckpointDirList = snnCheckpointDirList;
  }

  public String getSnnName() {
    return snnName;
  }

  public void setSnnName(String snnName) {
    this.snnName = snnName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiDisableNnHaArguments that = (ApiDisableNnHaArguments) o;
    // Two nulls compare equal through Guava Objects.equal, so a field that was never set matches
    // another unset field, but not an empty string or an empty list.
    return Objects.equal(activeNnName, that.activeNnName) &&
        Objects.equal(snnHostId, that.snnHostId) &&
        Objects.equal(snnCheckpointDirList, that.snnCheckpointDirList) &&
        Objects.equal(snnName, that.snnName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(activeNnName, snnHostId, snnCheckpointDirList, snnName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("activeNnName", activeNnName)
        .add("snnHostId", snnHostId)
        .add("snnCheckpointDirList", snnCheckpointDirList)
        .add("snnName", snnName)
        .toString();
  }
}
