/*
 * Typed JAXB list of tenant utilization entries built on ApiListBase. The accessor pair below
 * reads and replaces the inherited values list, and the wrapper annotation nests every entry
 * inside an element named by ITEMS_ATTR.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaTenantUtilizationList")
public class ApiImpalaTenantUtilizationList extends ApiListBase<ApiImpalaTenantUtilization> {
  public ApiImpalaTenantUtilizationList() {
  }

  public ApiImpalaTenantUtilizationList(List<ApiImpalaTenantUtilization> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiImpalaTenantUtilization> getImpalaTenantUtilizations() {
    return values;
  }

  /**
   * Stores the given list by reference rather than copying it, and passing null leaves values
   * null.
   */
  public void setImpalaTenantUtilizations(List<ApiImpalaTenantUtilization> impalaTenantUtilizations) {
    this.values = impalaTenantUtilizations;
  }
}
