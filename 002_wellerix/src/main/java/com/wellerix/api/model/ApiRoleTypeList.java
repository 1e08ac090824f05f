/*
 * Wraps a list of role type name strings for XML, exposed as typeNames under the
 * ApiListBase.ITEMS_ATTR wrapper and backed by the inherited values field.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "roleTypeList")
public class ApiRoleTypeList extends ApiListBase<String> {
  public ApiRoleTypeList() {
  }

  public ApiRoleTypeList(List<String> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<String> getTypeNames() {
    return values;
  }

  public void setTypeNames(List<String> typeNames) {
    this.values = typeNames;
  }
}
