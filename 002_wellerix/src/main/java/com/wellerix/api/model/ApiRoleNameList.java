/*
 * Wraps a list of role name strings for XML, exposed as roleNames under the ApiListBase.ITEMS_ATTR
 * wrapper and backed by the inherited values field.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "roleNameList")
public class ApiRoleNameList extends ApiListBase<String> {
  public ApiRoleNameList() {
  }

  public ApiRoleNameList(List<String> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<String> getRoleNames() {
    return values;
  }

  public void setRoleNames(List<String> roleNames) {
    this.values = roleNames;
  }
}
