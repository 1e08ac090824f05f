/*
 * Wraps a list of categories for XML as the element externalAccountCategoryList, keeping the items
 * in the values field inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "externalAccountCategoryList")
public class ApiExternalAccountCategoryList extends ApiListBase<ApiExternalAccountCategory> {
  public ApiExternalAccountCategoryList() {
  }

  public ApiExternalAccountCategoryList(List<ApiExternalAccountCategory> values) {
    super(values);
  }

  /**
   * The items are wrapped in an element named by ApiListBase.ITEMS_ATTR, and the getter returns
   * the inherited list itself.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiExternalAccountCategory> getExternalAccountCategories() {
    return values;
  }

  /**
   * Replaces the inherited list reference without copying it.
   */
  public void setExternalAccountCategories(List<ApiExternalAccountCategory> externalAccountCategories) {
    this.values = externalAccountCategories;
  }
}
