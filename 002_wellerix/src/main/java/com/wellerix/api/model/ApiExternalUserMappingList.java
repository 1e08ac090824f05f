/*
 * Wraps a list of external user mappings for XML as the element externalUserMappingList, keeping
 * the items in the values field inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "externalUserMappingList")
public class ApiExternalUserMappingList extends ApiListBase<ApiExternalUserMapping> {
  public ApiExternalUserMappingList() {
  }

  public ApiExternalUserMappingList(List<ApiExternalUserMapping> values) {
    super(values);
  }

  /**
   * The items are wrapped under the ApiListBase.ITEMS_ATTR element, and the getter returns the
   * inherited list itself.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiExternalUserMapping> getExternalUserMappings() {
    return values;
  }

  public void setExternalUserMappings(List<ApiExternalUserMapping> externalUserMappings) {
    this.values = externalUserMappings;
  }
}
