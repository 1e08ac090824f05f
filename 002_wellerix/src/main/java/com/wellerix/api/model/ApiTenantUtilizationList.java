/*
 * Wraps a list of ApiTenantUtilization as the root element tenantUtilizationList.
 * getTenantUtilizations and its setter share the inherited values field, and the getter's items
 * are nested in an ITEMS_ATTR wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tenantUtilizationList")
public class ApiTenantUtilizationList extends ApiListBase<ApiTenantUtilization> {
  public ApiTenantUtilizationList() {
  }

  public ApiTenantUtilizationList(List<ApiTenantUtilization> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiTenantUtilization> getTenantUtilizations() {
    return values;
  }

  public void setTenantUtilizations(List<ApiTenantUtilization> tenantUtilizations) {
    this.values = tenantUtilizations;
  }
}
