/*
 * JAXB-serializable list of auth role metadata. It keeps its entries in the values field inherited
 * from ApiListBase and exposes them under an "items" wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authRolesMetadataList")
public class ApiAuthRoleMetadataList extends ApiListBase<ApiAuthRoleMetadata> {

  public ApiAuthRoleMetadataList() {
  }

  public ApiAuthRoleMetadataList(List<ApiAuthRoleMetadata> authRoles) {
    super(authRoles);
  }

  @XmlElementWrapper(name = "items")
  public List<ApiAuthRoleMetadata> getAuthRolesMetadata() {
    return values;
  }

  /**
   * Replaces the inherited list reference with the given list.
   */
  public void setAuthRolesMetadata(List<ApiAuthRoleMetadata> authRoles) {
    this.values = authRoles;
  }
}
