/*
 * Wraps a list of attribute beans for JAXB under the yarnApplicationAttributeList root, keeping
 * them in the values field inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "yarnApplicationAttributeList")
public class ApiYarnApplicationAttributeList extends ApiListBase<ApiYarnApplicationAttribute> {
  public ApiYarnApplicationAttributeList() {
  }

  public ApiYarnApplicationAttributeList(List<ApiYarnApplicationAttribute> values) {
    super(values);
  }

  /**
   * The getter and setter both work on the inherited values reference, so the setter swaps in the
   * caller's list as given; the items are nested under the ApiListBase.ITEMS_ATTR wrapper element.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiYarnApplicationAttribute> getYarnApplicationAttributes() {
    return values;
  }

  public void setYarnApplicationAttributes(List<ApiYarnApplicationAttribute> yarnApplicationAttributes) {
    this.values = yarnApplicationAttributes;
  }
}
