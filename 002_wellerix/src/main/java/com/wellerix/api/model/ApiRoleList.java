/*
 * Wraps a list of ApiRole for XML, exposed as roles inside a wrapper element named by
 * ApiListBase.ITEMS_ATTR and backed by the inherited values field.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "roleList")
public class ApiRoleList extends ApiListBase<ApiRole> {
  public ApiRoleList() {
  }

  public ApiRoleList(List<ApiRole> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiRole> getRoles() {
    return values;
  }

  public void setRoles(List<ApiRole> roles) {
    this.values = roles;
  }
}
