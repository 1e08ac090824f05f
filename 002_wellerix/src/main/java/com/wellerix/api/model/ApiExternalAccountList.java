/*
 * Wraps a list of external accounts for XML as the element externalAccountList, keeping the items
 * in the values field inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "externalAccountList")
public class ApiExternalAccountList extends ApiListBase<ApiExternalAccount> {
  public ApiExternalAccountList() {
  }

  public ApiExternalAccountList(List<ApiExternalAccount> values) {
    super(values);
  }

  /**
   * The items are wrapped under the ApiListBase.ITEMS_ATTR element, and the inherited list is
   * returned as is.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiExternalAccount> getExternalAccounts() {
    return values;
  }

  public void setExternalAccounts(List<ApiExternalAccount> externalAccounts) {
    this.values = externalAccounts;
  }
}
