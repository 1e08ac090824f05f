/*
 * Wraps activities for XML: the list lives in the inherited values field, which getActivities
 * returns and setActivities replaces with the caller's own list, not a copy.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "activityList")
public class ApiActivityList extends ApiListBase<ApiActivity> {
  public ApiActivityList() {
  }

  public ApiActivityList(List<ApiActivity> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiActivity> getActivities() {
    return values;
  }

  public void setActivities(List<ApiActivity> activities) {
    this.values = activities;
  }
}
