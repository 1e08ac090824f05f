/*
 * Wraps a list of ApiRoleConfigGroup for XML under a wrapper element named by
 * ApiListBase.ITEMS_ATTR, reading and writing the inherited values field as groups.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "roleConfigGroupList")
public class ApiRoleConfigGroupList extends ApiListBase<ApiRoleConfigGroup> {
  public ApiRoleConfigGroupList() {
  }

  public ApiRoleConfigGroupList(List<ApiRoleConfigGroup> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiRoleConfigGroup> getGroups() {
    return values;
  }

  public void setGroups(List<ApiRoleConfigGroup> groups) {
    this.values = groups;
  }
}
