/*
 * Wraps a list of external account types for XML as the element externalAccountTypeList, keeping
 * the items in the values field inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "externalAccountTypeList")
public class ApiExternalAccountTypeList extends ApiListBase<ApiExternalAccountType> {
  public ApiExternalAccountTypeList() {
  }

  public ApiExternalAccountTypeList(List<ApiExternalAccountType> values) {
    super(values);
  }

  /**
   * The items are wrapped under the ApiListBase.ITEMS_ATTR element, and the inherited list is
   * returned without copying.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiExternalAccountType> getExternalAccountTypes() {
    return values;
  }

  public void setExternalAccountTypes(List<ApiExternalAccountType> externalAccountTypes) {
    this.values = externalAccountTypes;
  }
}
