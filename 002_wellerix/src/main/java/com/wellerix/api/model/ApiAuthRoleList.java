/*
 * Wraps auth roles for XML: getAuthRoles returns the inherited values list under the shared item
 * wrapper name, and setAuthRoles swaps in the caller's list uncopied.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authRoleList")
public class ApiAuthRoleList extends ApiListBase<ApiAuthRole> {
  public ApiAuthRoleList() {
  }

  public ApiAuthRoleList(List<ApiAuthRole> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiAuthRole> getAuthRoles() {
    return values;
  }

  public void setAuthRoles(List<ApiAuthRole> authRoles) {
    this.values = authRoles;
  }
}
