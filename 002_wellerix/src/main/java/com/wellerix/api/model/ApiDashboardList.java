/*
 * Wraps a list of ApiDashboard for XML, exposing the inherited values list as the dashboards
 * property inside the ApiListBase.ITEMS_ATTR wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dashboardList")
public class ApiDashboardList extends ApiListBase<ApiDashboard> {
  public ApiDashboardList() {
  }

  public ApiDashboardList(List<ApiDashboard> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiDashboard> getDashboards() {
    return values;
  }

  public void setDashboards(List<ApiDashboard> dashboards) {
    this.values = dashboards;
  }
}
