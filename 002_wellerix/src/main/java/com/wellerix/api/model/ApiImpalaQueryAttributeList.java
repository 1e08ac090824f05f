/*
 * A JAXB list wrapper, the impalaQueryAttributeList element, whose impalaQueryAttributes property
 * is backed by the values list inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaQueryAttributeList")
public class ApiImpalaQueryAttributeList extends ApiListBase<ApiImpalaQueryAttribute> {
  public ApiImpalaQueryAttributeList() {
  }

  public ApiImpalaQueryAttributeList(List<ApiImpalaQueryAttribute> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiImpalaQueryAttribute> getImpalaQueryAttributes() {
    return values;
  }

  /**
   * Replaces the whole list with the caller's own, uncopied, so later edits to that list show
   * here.
   */
  public void setImpalaQueryAttributes(List<ApiImpalaQueryAttribute> impalaQueryAttributes) {
    this.values = impalaQueryAttributes;
  }
}
