/*
 * Wraps a list of ApiReplicationSchedule for XML, exposing the inherited values field as schedules
 * inside a wrapper element named by ApiListBase.ITEMS_ATTR.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "replicationScheduleList")
public class ApiReplicationScheduleList extends ApiListBase<ApiReplicationSchedule> {
  public ApiReplicationScheduleList() {
  }

  public ApiReplicationScheduleList(List<ApiReplicationSchedule> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiReplicationSchedule> getSchedules() {
    return values;
  }

  /**
   * Replaces the inherited list reference, so the getter afterwards returns this very list.
   */
  public void setSchedules(List<ApiReplicationSchedule> schedules) {
    this.values = schedules;
  }
}
