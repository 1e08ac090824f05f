/*
 * Wraps a list of tenant utilization beans as the yarnTenantUtilizationList root element, keeping
 * them in the values field inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "yarnTenantUtilizationList")
public class ApiYarnTenantUtilizationList extends ApiListBase<ApiYarnTenantUtilization> {
  public ApiYarnTenantUtilizationList() {
  }

  public ApiYarnTenantUtilizationList(List<ApiYarnTenantUtilization> values) {
    super(values);
  }

  /**
   * The getter and setter read and replace the inherited values reference; XML output nests the
   * items under the ApiListBase.ITEMS_ATTR wrapper element.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiYarnTenantUtilization> getYarnTenantUtilizations() {
    return values;
  }

  public void setYarnTenantUtilizations(List<ApiYarnTenantUtilization> yarnTenantUtilizations) {
    this.values = yarnTenantUtilizations;
  }
}
