/*
 * Groups an overall status with an ordered list of stages as a mutable JAXB bean with the root
 * element hive3ReplicationMetricsProgress. It sits between a metrics result row and its stage
 * objects. equals and hashCode recurse into each stage's own equals and hashCode.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationMetricsProgress")
public class ApiHive3ReplicationMetricsProgress {
  private ApiHive3ReplicationMetricsStatus status;
  /**
   * The list is held by reference. Its order is significant for equality, and nothing here relates
   * the overall status to the stages' own statuses.
   */
  private List<ApiHive3ReplicationMetricsStage> stages;

  public ApiHive3ReplicationMetricsProgress() {
  }

  public ApiHive3ReplicationMetricsStatus getStatus() {
    return status;
  }

  public void setStatus(ApiHive3ReplicationMetricsStatus status) {
    this.status = status;
  }

  public List<ApiHive3ReplicationMetricsStage> getStages() {
    return stages;
  }

  public void setStages(List<ApiHive3ReplicationMetricsStage> stages) {
    this.stages = stages;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationMetricsProgress that = (ApiHive3ReplicationMetricsProgress) o;
    // Stages compare through List.equals, element by element, so reordered stages make two
    // progress objects unequal.
    return Objects.equal(status, that.status) &&
        Objects.equal(stages, that.stages);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(status, stages);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("status", status)
        .add("stages", stages)
        .toString();
  }
}
